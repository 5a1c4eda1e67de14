/*
 * Finishes a settlement update after the Realm write succeeds, branching on the deletion marker
 * from the server reply. With no marker, it opens the settlement dialog with both flags false.
 * With a marker, it shows the deleted-record snackbar instead of the dialog, even though the write
 * went through.
 */
package com.alnovel.android.Expense;

import android.view.View;

import io.realm.Realm;

class UpdateSettlementSuccess implements Realm.Transaction.OnSuccess {
    private final UpdateSettlementCallback parent;
    private final String deletedBy;

    UpdateSettlementSuccess(UpdateSettlementCallback callback, String deletedBy1) {
        this.parent = callback;
        this.deletedBy = deletedBy1;
    }

    @Override
    public final void onSuccess() {
        // Null and empty are treated alike, so a reply that carries an empty marker still reaches
        // the dialog.
        if (this.deletedBy == null || this.deletedBy.isEmpty()) {
            if (this.parent.expenseActivity.proceedButton != null && this.parent.expenseActivity.progressBar != null) {
                this.parent.expenseActivity.proceedButton.setVisibility(View.VISIBLE);
                this.parent.expenseActivity.progressBar.setVisibility(View.GONE);
                this.parent.expenseActivity.fragmentContainer.setVisibility(View.GONE);
            }

            this.parent.expenseActivity.showSettlementDialog(false, false, this.parent.uid);
        } else {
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
