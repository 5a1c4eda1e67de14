/*
 * After the settle-up record is saved, resets the controls and opens the settlement dialog with
 * flags true and false plus the captured uid.
 */
package com.alnovel.android.Expense;

import android.view.View;

import io.realm.Realm;

class SubmitSettlementSuccess implements Realm.Transaction.OnSuccess {
    private final SubmitSettlementCallback parent;

    SubmitSettlementSuccess(SubmitSettlementCallback callback) {
        this.parent = callback;
    }

    @Override
    public final void onSuccess() {
        if (this.parent.expenseActivity.proceedButton != null &&
                this.parent.expenseActivity.progressBar != null) {
            this.parent.expenseActivity.proceedButton.setVisibility(View.VISIBLE);
            this.parent.expenseActivity.progressBar.setVisibility(View.GONE);
            this.parent.expenseActivity.fragmentContainer.setVisibility(View.GONE);
        }

        // The second argument is false here and true on the add-expense path, so the two saves
        // reach showSettlementDialog with different flags.
        this.parent.expenseActivity.showSettlementDialog(true, false, this.parent.uid);
    }
}
