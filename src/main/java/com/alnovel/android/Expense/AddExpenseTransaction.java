/*
 * Writes the whole settlement list prepared by AddExpenseCallback in one Realm transaction, on the
 * background thread that executeTransactionAsync supplies.
 */
package com.alnovel.android.Expense;

import io.realm.Realm;

import java.util.List;

class AddExpenseTransaction implements Realm.Transaction {
    private final AddExpenseCallback parent;
    private final List settlements;

    AddExpenseTransaction(AddExpenseCallback callback, List list) {
        this.parent = callback;
        this.settlements = list;
    }

    @Override
    public final void execute(Realm realm) {
        realm.insertOrUpdate(this.settlements);
    }
}
