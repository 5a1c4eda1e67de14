/*
 * Undoes the busy state of the add-entry form when the local Realm insert fails. It hides the
 * progress bar and overlay container, shows the proceed button again and shows the generic error
 * snackbar.
 */
package com.alnovel.android.Expense.PersonalExpense;

import android.view.View;

import com.alnovel.android.R;

import io.realm.Realm;

class AddErrorHandler implements Realm.Transaction.OnError {
    final AddExpenseCallback callback;
    AddErrorHandler(AddExpenseCallback callback) {
        this.callback = callback;
    }
    @Override
    public void onError(Throwable error) {
        // Skipped once the activity is finishing, because the async transaction can complete after
        // the user has left the screen.
        if (!callback.activity.isFinishing()) {
            callback.activity.progressBar.setVisibility(View.GONE);
            callback.activity.fragmentContainer.setVisibility(View.GONE);
            callback.activity.proceedButton.setVisibility(View.VISIBLE);
            callback.activity.showSnackbar(callback.activity.coordinatorLayout, callback.activity.getResources().getString(R.string.errorSubHeading), 1, -1);
        }
    }
}
