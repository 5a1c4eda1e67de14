/*
 * Runs after the settlement list is saved to Realm: it resets the controls and opens the
 * settlement dialog with both flags true and the uid taken from AddExpenseCallback.
 */
package com.alnovel.android.Expense;

import android.view.View;

import io.realm.Realm;

class AddExpenseSuccess implements Realm.Transaction.OnSuccess {
    private final AddExpenseCallback parent;

    AddExpenseSuccess(AddExpenseCallback callback) {
        this.parent = callback;
    }

    @Override
    public final void onSuccess() {
        if (this.parent.expenseActivity.proceedButton != null && this.parent.expenseActivity.progressBar != null) {
            this.parent.expenseActivity.proceedButton.setVisibility(View.VISIBLE);
            this.parent.expenseActivity.progressBar.setVisibility(View.GONE);
            this.parent.expenseActivity.fragmentContainer.setVisibility(View.GONE);
        }

        // This flag pair differs from the submit path (true, false) and the update path (false,
        // false).
        this.parent.expenseActivity.showSettlementDialog(true, true, this.parent.uid);
    }
}
