/*
 * Error handler for the sync's Realm write. Unless the activity is finishing, it stops the
 * spinner, re-enables swipe and shows the error's message.
 */
package com.alnovel.android.Expense;

import io.realm.Realm;

class RefreshError implements Realm.Transaction.OnError {

    private final RefreshCallback refreshCallback;

    RefreshError(RefreshCallback refreshCallback) {
        this.refreshCallback = refreshCallback;
    }

    @Override
    public void onError(Throwable error) {
        if (!refreshCallback.expenseActivity.isFinishing()) {
            refreshCallback.expenseActivity.swipeRefresh.setRefreshing(false);
            refreshCallback.expenseActivity.swipeRefresh.setEnabled(true);
            refreshCallback.expenseActivity.showSnackbar(refreshCallback.expenseActivity.coordinatorLayout, error.getMessage(), 1, -1);
        }
    }
}
