/*
 * Handles the server reply to a new-entry request and, only on confirmed success, copies the entry
 * into the local Realm database. The fields keep exactly the values that were sent, including the
 * uid generated on the device, so the local record matches what the server stored. A successful
 * body with success equal to 1 starts an async InsertExpenseTransaction, and AddSuccessHandler or
 * AddErrorHandler then unlocks the form. Every other outcome unlocks the form here and shows an
 * error snackbar.
 */
package com.alnovel.android.Expense.PersonalExpense;

import android.view.View;

import com.alnovel.android.PersonalExpenseDataModel.PersExpenseModel;
import com.alnovel.android.R;

import models.success_message;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class AddExpenseCallback implements Callback {
    final AddPersonalExpenseActivity activity;
    final String uid, currencyCode, desc, amount, cat, catName, catUrl, dateAt;
    AddExpenseCallback(AddPersonalExpenseActivity activity, String uid, String currencyCode,
                       String desc, String amount, String cat, String catName, String catUrl, String dateAt) {
        this.activity = activity;
        this.uid = uid;
        this.currencyCode = currencyCode;
        this.desc = desc;
        this.amount = amount;
        this.cat = cat;
        this.catName = catName;
        this.catUrl = catUrl;
        this.dateAt = dateAt;
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        // The isFinishing guard keeps a late reply from touching the views of an activity that is
        // already closing.
        if (!activity.isFinishing()) {
            activity.progressBar.setVisibility(View.GONE);
            activity.fragmentContainer.setVisibility(View.GONE);
            activity.proceedButton.setVisibility(View.VISIBLE);
            activity.showSnackbar(activity.coordinatorLayout,
                    activity.errorSubMessage(t), 1, -1);
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        // A non-2xx HTTP status lands here; a transport error goes to onFailure instead.
        if (!response.isSuccessful()) {
            if (!activity.isFinishing()) {
                activity.progressBar.setVisibility(View.GONE);
                activity.fragmentContainer.setVisibility(View.GONE);
                activity.proceedButton.setVisibility(View.VISIBLE);
                activity.showSnackbar(activity.coordinatorLayout, activity.getResources().getString(R.string.errorSubHeading), 1, -1);
            }
        } else {
            // The body is cast to success_message. A 2xx reply whose success flag is not 1 still
            // takes the error branch below.
            if (((success_message) response.body()).getSuccess() == 1) {
                // The progress UI is deliberately left visible here; the Realm success or error
                // handler resets it once the transaction ends.
                final PersExpenseModel persExpModel = activity.utils6.createPersExpenseModel(uid, currencyCode,
                        desc, amount, cat, catName, catUrl, dateAt);
                activity.realmInstance.executeTransactionAsync(
                        new InsertExpenseTransaction(this, persExpModel),
                        new AddSuccessHandler(this),
                        new AddErrorHandler(this));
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
