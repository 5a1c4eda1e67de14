/*
 * Runs after the new entry has been written to Realm. Unless the activity is finishing, it unlocks
 * the form and opens the result sheet with the uid the server accepted.
 */
package com.alnovel.android.Expense.PersonalExpense;

import android.view.View;

import io.realm.Realm;

class AddSuccessHandler implements Realm.Transaction.OnSuccess {
    final AddExpenseCallback callback;
    AddSuccessHandler(AddExpenseCallback callback) {
        this.callback = callback;
    }
    @Override
    public void onSuccess() {
        if (!callback.activity.isFinishing()) {
            callback.activity.progressBar.setVisibility(View.GONE);
            callback.activity.fragmentContainer.setVisibility(View.GONE);
            callback.activity.proceedButton.setVisibility(View.VISIBLE);
            callback.activity.showSaveResult(true, callback.uid);
        }
    }
}
