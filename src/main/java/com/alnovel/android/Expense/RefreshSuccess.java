/*
 * Success handler for the sync's Realm write. Unless the activity is finishing, it stops the
 * spinner and re-enables swipe, and it shows "Entries Refreshed" only for non-silent refreshes.
 */
package com.alnovel.android.Expense;

import io.realm.Realm;

class RefreshSuccess implements Realm.Transaction.OnSuccess {
    private final RefreshCallback refreshCallback;

    RefreshSuccess(RefreshCallback refreshCallback) {
        this.refreshCallback = refreshCallback;
    }

    @Override
    public void onSuccess() {
        // Transaction was a success.
        if (!refreshCallback.expenseActivity.isFinishing()) {
            refreshCallback.expenseActivity.swipeRefresh.setRefreshing(false);
            refreshCallback.expenseActivity.swipeRefresh.setEnabled(true);
            if (!refreshCallback.silent)
                refreshCallback.expenseActivity.showSnackbar(refreshCallback.expenseActivity.coordinatorLayout, "Entries Refreshed", 2, -1);
        }
    }
}
