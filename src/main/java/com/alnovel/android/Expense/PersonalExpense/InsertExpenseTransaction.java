/*
 * Realm transaction that stores the model built from a confirmed create request.
 * executeTransactionAsync runs it on a background thread, then calls AddSuccessHandler or
 * AddErrorHandler.
 */
package com.alnovel.android.Expense.PersonalExpense;

import com.alnovel.android.PersonalExpenseDataModel.PersExpenseModel;

import io.realm.Realm;

class InsertExpenseTransaction implements Realm.Transaction {
    final AddExpenseCallback callback;
    final PersExpenseModel expense;
    InsertExpenseTransaction(AddExpenseCallback callback, PersExpenseModel expense) {
        this.callback = callback;
        this.expense = expense;
    }
    @Override
    public void execute(Realm realm) {
        // insertOrUpdate replaces an existing object with the same primary key instead of failing.
        realm.insertOrUpdate(expense);
    }
}
