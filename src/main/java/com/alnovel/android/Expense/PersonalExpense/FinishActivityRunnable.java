/*
 * Closes the edit screen, reaching the activity through the success handler and its callback;
 * EditSuccessHandler posts it 1500 ms after a successful update.
 */
package com.alnovel.android.Expense.PersonalExpense;

class FinishActivityRunnable implements Runnable {
    final EditSuccessHandler successHandler;
    FinishActivityRunnable(EditSuccessHandler successHandler) {
        this.successHandler = successHandler;
    }

    @Override
    public void run() {
        successHandler.callback.activity.finish();
    }
}
