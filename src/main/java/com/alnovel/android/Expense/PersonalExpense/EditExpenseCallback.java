/*
 * Handles the server reply to an edit request and, only on confirmed success, patches the local
 * Realm copy the same way. It carries each field's change flag with the value that was sent, where
 * unchanged fields are empty strings. UpdateExpenseTransaction reads these fields, and
 * EditSuccessHandler or EditErrorHandler then finishes the flow. A transport failure, a non-2xx
 * status or a success flag other than 1 unlocks the form here and shows a snackbar.
 */
package com.alnovel.android.Expense.PersonalExpense;

import android.view.View;

import com.alnovel.android.R;

import models.success_message;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class EditExpenseCallback implements Callback {
    final AddPersonalExpenseActivity activity;
    final String uid, cat, catName, catUrl, desc, currencyCode, dateAt, amount;
    /**
     * The flags mirror what hasChanges computed when the request was sent. They are copied here so
     * later edits on the screen cannot alter what gets applied locally.
     */
    final boolean categoryChanged, descChanged, amountChanged, dateChanged, currencyChanged;
    EditExpenseCallback(AddPersonalExpenseActivity activity, String uid, boolean categoryChanged,
                        String cat, String catName, String catUrl, boolean descChanged, String desc,
                        boolean currencyChanged, String currencyCode, boolean amountChanged, String amount,
                        boolean dateChanged, String dateAt) {
        this.activity = activity;
        this.uid = uid;
        this.categoryChanged = categoryChanged;
        this.cat = cat;
        this.catName = catName;
        this.catUrl = catUrl;
        this.descChanged = descChanged;
        this.desc = desc;
        this.currencyChanged = currencyChanged;
        this.currencyCode = currencyCode;
        this.amountChanged = amountChanged;
        this.amount = amount;
        this.dateChanged = dateChanged;
        this.dateAt = dateAt;
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        // The isFinishing guard keeps a late reply from touching views of a closing activity.
        if (!activity.isFinishing()) {
            activity.progressBar.setVisibility(View.GONE);
            activity.fragmentContainer.setVisibility(View.GONE);
            activity.proceedButton.setVisibility(View.VISIBLE);
            // errorSubMessage turns the transport error into the snackbar text; the HTTP and flag
            // failures below use the generic error string.
            activity.showSnackbar(activity.coordinatorLayout, activity.errorSubMessage(t), 1, -1);
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (!response.isSuccessful()) {
            if (!activity.isFinishing()) {
                activity.progressBar.setVisibility(View.GONE);
                activity.fragmentContainer.setVisibility(View.GONE);
                activity.proceedButton.setVisibility(View.VISIBLE);
                activity.showSnackbar(activity.coordinatorLayout, activity.getResources().getString(R.string.errorSubHeading), 1, -1);
            }
        } else {
            // A 2xx reply still counts as failure unless the success_message body reports 1.
            if (((success_message) response.body()).getSuccess() == 1) {
                // The progress UI stays locked while the async transaction runs; its handlers
                // release it.
                activity.realmInstance.executeTransactionAsync(
                        new UpdateExpenseTransaction(this),
                        new EditSuccessHandler(this),
                        new EditErrorHandler(this));
            } else {
                if (!activity.isFinishing()) {
                    activity.progressBar.setVisibility(View.GONE);
                    activity.fragmentContainer.setVisibility(View.GONE);
                    activity.proceedButton.setVisibility(View.VISIBLE);
                    activity.showSnackbar(activity.coordinatorLayout, activity.getResources().getString(R.string.errorSubHeading), 1, -1);
                }
            }
        }
    }
}
