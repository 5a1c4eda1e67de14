/*
 * Success handler for the settlement Realm write; it keeps the callback but does nothing on
 * completion.
 */
package com.alnovel.android;

import io.realm.Realm;

class TransactionSuccessCallback implements Realm.Transaction.OnSuccess {

    final ExpenseSettlCallback callback;

    TransactionSuccessCallback(ExpenseSettlCallback callback){

        this.callback = callback;
    }

    @Override
    public void onSuccess() {

    }
}
