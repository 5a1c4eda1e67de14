/*
 * Error handler for the settlement Realm write. It only logs the message; the stored timestamp and
 * fetched flag are not rolled back.
 */
package com.alnovel.android;

import android.util.Log;

import io.realm.Realm;

class TransactionErrorCallback implements Realm.Transaction.OnError {

    final ExpenseSettlCallback callback;

    TransactionErrorCallback(ExpenseSettlCallback callback){

        this.callback = callback;
    }

    @Override
    public void onError(Throwable error) {

        Log.d("SendRequestData", "executeTransactionAsync onError() error.getMessage(): " + error.getMessage());
    }
}
