/*
 * Reports a failed Realm write for a settlement update and picks the message from the deletion
 * marker captured from the server reply. Both branches reset the controls the same way; only the
 * snackbar text differs.
 */
package com.alnovel.android.Expense;

import android.view.View;

import io.realm.Realm;

class UpdateSettlementError implements Realm.Transaction.OnError {
    private final UpdateSettlementCallback parent;
    private final String deletedBy;

    UpdateSettlementError(UpdateSettlementCallback callback, String deletedBy) {
        super();
        this.parent = callback;
        this.deletedBy = deletedBy;
    }

    @Override
    public final void onError(Throwable error) {
        StringBuilder out = new StringBuilder();
        out.append("executeTransactionAsync onError() error.getMessage(): ");
        out.append(error.getMessage());
        // With a null or empty marker, the exception's own message is shown, not the generic
        // heading that the other error handlers use.
        if (this.deletedBy == null || this.deletedBy.isEmpty()) {
            if (this.parent.expenseActivity.proceedButton != null && this.parent.expenseActivity.progressBar != null) {
                this.parent.expenseActivity.proceedButton.setVisibility(View.VISIBLE);
                this.parent.expenseActivity.progressBar.setVisibility(View.GONE);
                this.parent.expenseActivity.fragmentContainer.setVisibility(View.GONE);
            }
            this.parent.expenseActivity.showSnackbar(
                    this.parent.expenseActivity.coordinatorLayout,
                    error.getMessage(),
                    1, -1);
        } else {
            // With a marker present, the write error is not shown. The user sees the fixed
            // deleted-record message instead, the same text UpdateSettlementSuccess shows.
            if (this.parent.expenseActivity.proceedButton != null && this.parent.expenseActivity.progressBar != null) {
                this.parent.expenseActivity.proceedButton.setVisibility(View.VISIBLE);
                this.parent.expenseActivity.progressBar.setVisibility(View.GONE);
                this.parent.expenseActivity.fragmentContainer.setVisibility(View.GONE);
            }
            this.parent.expenseActivity.showSnackbar(
                    this.parent.expenseActivity.coordinatorLayout,
                    "This record has been deleted.",
                    1, -1);
        }
    }
}
