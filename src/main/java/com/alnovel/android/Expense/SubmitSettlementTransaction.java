/*
 * Saves the single ExpenseSettlementObj built by SubmitSettlementCallback with insertOrUpdate,
 * inside the background transaction that executeTransactionAsync runs.
 */
package com.alnovel.android.Expense;

import com.alnovel.android.ExpenseDataModel.ExpenseSettlementObj;

import io.realm.Realm;

class SubmitSettlementTransaction implements Realm.Transaction {
    private final SubmitSettlementCallback parent;
    private final ExpenseSettlementObj settlement;

    SubmitSettlementTransaction(SubmitSettlementCallback callback, ExpenseSettlementObj expenseSettlementObj) {
        this.parent = callback;
        this.settlement = expenseSettlementObj;
    }

    @Override
    public final void execute(Realm realm) {
        realm.insertOrUpdate(this.settlement);
    }
}
