/*
 * Handles the reply to a settlement update. When the success flag is 1, it hands the returned
 * settlement object to UpdateSettlementTransaction for a Realm write. It also passes the server's
 * deletion marker to the success and error handlers, so either one can report a deleted record
 * instead of the normal outcome. Any other outcome restores the proceed button, hides the progress
 * bar and container, and shows a snackbar.
 */
package com.alnovel.android.Expense;

import android.view.View;

import com.alnovel.android.Networking.Response.UpdExpenseSettleObjRes;
import com.alnovel.android.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class UpdateSettlementCallback implements Callback {
    final AddExpenseActivity expenseActivity;
    final String uid;

    UpdateSettlementCallback(AddExpenseActivity addExpenseActivity, String uid) {
        this.expenseActivity = addExpenseActivity;
        this.uid = uid;
    }

    /**
     * The failure text comes from errorSubMessage on the cause.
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
            if (((UpdExpenseSettleObjRes) response.body()).getSuccess() == 1) {
                // The marker is read here and passed as a plain string to both handlers. Null or
                // empty means the record is live; any other value makes both handlers report it as
                // deleted.
                String deletedBy = (((UpdExpenseSettleObjRes) response.body()).getExpenseSettleObj()).getDelBy();
                // This uses the activity's realm, not the realm2 used by the add and submit
                // callbacks. The whole Response is passed, so the body is read inside the
                // transaction. The write runs whether or not a deletion marker is present.
                this.expenseActivity.realm.executeTransactionAsync(
                        new UpdateSettlementTransaction(this, response),
                        new UpdateSettlementSuccess(this, deletedBy),
                        new UpdateSettlementError(this, deletedBy));

            } else {
                // The body was parsed but its success flag is not 1.
                if (this.expenseActivity.proceedButton != null && this.expenseActivity.progressBar != null) {
                    this.expenseActivity.proceedButton.setVisibility(View.VISIBLE);
                    this.expenseActivity.progressBar.setVisibility(View.GONE);
                    this.expenseActivity.fragmentContainer.setVisibility(View.GONE);
                }

                this.expenseActivity.showSnackbar(
                        this.expenseActivity.coordinatorLayout,
                        this.expenseActivity.getResources().getString(R.string.errorSubHeading),
                        1, -1);
            }
        } else {
            if (this.expenseActivity.proceedButton != null && this.expenseActivity.progressBar != null) {
                this.expenseActivity.proceedButton.setVisibility(View.VISIBLE);
                this.expenseActivity.progressBar.setVisibility(View.GONE);
                this.expenseActivity.fragmentContainer.setVisibility(View.GONE);
            }
            this.expenseActivity.showSnackbar(
                    this.expenseActivity.coordinatorLayout,
                    this.expenseActivity.getResources().getString(R.string.errorSubHeading),
                    1, -1);
        }
    }
}
