/*
 * Handles a failed Realm write of the single settlement from SubmitSettlementCallback by resetting
 * the controls and showing the generic error heading; the exception's message is not shown to the
 * user.
 */
package com.alnovel.android.Expense;

import android.view.View;

import com.alnovel.android.R;

import io.realm.Realm;

class SubmitSettlementError implements Realm.Transaction.OnError {
    private final SubmitSettlementCallback parent;

    SubmitSettlementError(SubmitSettlementCallback callback) {
        this.parent = callback;
    }

    @Override
    public final void onError(Throwable error) {
        StringBuilder out = new StringBuilder();
        out.append("executeTransactionAsync onError() error.getMessage(): ");
        out.append(error.getMessage());
        // Views change only if the button and progress bar both exist, and the snackbar is shown
        // in either case.
        if (this.parent.expenseActivity.proceedButton != null && this.parent.expenseActivity.progressBar != null) {
            this.parent.expenseActivity.proceedButton.setVisibility(View.VISIBLE);
            this.parent.expenseActivity.progressBar.setVisibility(View.GONE);
            this.parent.expenseActivity.fragmentContainer.setVisibility(View.GONE);
        }

        this.parent.expenseActivity.showSnackbar(
                this.parent.expenseActivity.coordinatorLayout,
                this.parent.expenseActivity.getResources().getString(R.string.errorSubHeading),
                1, -1);

    }
}
