/*
 * Runs after the local edit has been applied to Realm. Unless the activity is finishing, it
 * confirms with a snackbar and closes the screen 1500 ms later through FinishActivityRunnable.
 */
package com.alnovel.android.Expense.PersonalExpense;

import android.os.Handler;
import android.view.View;

import io.realm.Realm;

class EditSuccessHandler implements Realm.Transaction.OnSuccess {
    final EditExpenseCallback callback;
    EditSuccessHandler(EditExpenseCallback callback) {
        this.callback = callback;
    }
    @Override
    public void onSuccess() {
        if (!callback.activity.isFinishing()) {
            callback.activity.progressBar.setVisibility(View.GONE);
            // The overlay stays shown and the proceed button is hidden, so the form cannot be
            // submitted again before the activity finishes.
            callback.activity.fragmentContainer.setVisibility(View.VISIBLE);
            callback.activity.proceedButton.setVisibility(View.GONE);
            callback.activity.showSnackbar(callback.activity.coordinatorLayout, "Successfully Edited...", 2, -1);
            // The 1500 ms delay leaves the success snackbar on screen before the activity closes.
            new Handler().postDelayed(new FinishActivityRunnable(this), 1500);
        }
    }
}
