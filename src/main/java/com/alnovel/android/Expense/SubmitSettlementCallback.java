/*
 * Handles the reply to a settle-up request. On a success flag of 1, it builds one settlement
 * record from the values captured when the request was made and saves it through Realm.
 * SubmitSettlementSuccess or SubmitSettlementError then updates the screen. Network failures,
 * non-2xx replies and bodies with any other flag restore the proceed button, hide the progress bar
 * and container, and show a snackbar.
 */
package com.alnovel.android.Expense;

import android.view.View;

import com.alnovel.android.ExpenseDataModel.ExpenseSettlementObj;
import com.alnovel.android.R;

import models.success_message;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class SubmitSettlementCallback implements Callback {
    final AddExpenseActivity expenseActivity;
    /**
     * These values are fixed when the callback is created, so later edits to the form do not
     * change them while the call is in flight.
     */
    final String amountText;
    final String fromId;
    final String timeText;
    final String toId;
    final String uid;

    SubmitSettlementCallback(AddExpenseActivity addExpenseActivity, String uid, String fromId, String toId,
                             String amountText, String timeText) {
        this.expenseActivity = addExpenseActivity;
        this.uid = uid;
        this.fromId = fromId;
        this.toId = toId;
        this.amountText = amountText;
        this.timeText = timeText;
    }

    /**
     * The failure text comes from errorSubMessage on the thrown cause.
     */
    public void onFailure(Call call, Throwable t) {
        if (this.expenseActivity.proceedButton != null && this.expenseActivity.progressBar != null) {
            this.expenseActivity.proceedButton.setVisibility(View.VISIBLE);
            this.expenseActivity.progressBar.setVisibility(View.GONE);
            this.expenseActivity.fragmentContainer.setVisibility(View.GONE);
        }
        this.expenseActivity.showSnackbar(
                this.expenseActivity.coordinatorLayout,
                this.expenseActivity.errorSubMessage(t),
                1, -1);
    }

    public void onResponse(Call call, Response response) {
        if (response.isSuccessful()) {
            if (((success_message) response.body()).getSuccess()==1) {
                // Only the description comes from the live form at reply time, and it is trimmed,
                // unlike on the add-expense path; every other field is one of the captured values.
                ExpenseSettlementObj expenseSettlementObj = expenseActivity.utils2.createSettlementObj(uid,
                        expenseActivity.currencyCode,
                        expenseActivity.descEdit.getText().toString().trim(),
                        fromId, toId, amountText,timeText
                );

                expenseActivity.realm2.executeTransactionAsync(
                        new SubmitSettlementTransaction(this, expenseSettlementObj),
                        new SubmitSettlementSuccess(this),
                        new SubmitSettlementError(this));
                // Returning here keeps the save path from reaching the error UI below.
                return;
            }
            // The body was parsed but its success flag is not 1.
            if (expenseActivity.proceedButton != null && expenseActivity.progressBar != null) {
                expenseActivity.proceedButton.setVisibility(View.VISIBLE);
                expenseActivity.progressBar.setVisibility(View.GONE);
                expenseActivity.fragmentContainer.setVisibility(View.GONE);
            }
            expenseActivity.showSnackbar(
                    expenseActivity.coordinatorLayout,
                    expenseActivity.getResources().getString(R.string.errorSubHeading),
                    1, -1);
        } else {
            // Non-2xx status; the body is not read.
            if (expenseActivity.proceedButton != null && expenseActivity.progressBar != null) {
                expenseActivity.proceedButton.setVisibility(View.VISIBLE);
                expenseActivity.progressBar.setVisibility(View.GONE);
                expenseActivity.fragmentContainer.setVisibility(View.GONE);
            }
            expenseActivity.showSnackbar(
                    expenseActivity.coordinatorLayout,
                    expenseActivity.getResources().getString(R.string.errorSubHeading),
                    1, -1);
        }
    }
}
