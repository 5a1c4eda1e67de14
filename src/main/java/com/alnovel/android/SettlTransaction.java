/*
 * Realm transaction body for the settlement refresh. On the background Realm, it passes the
 * response's settlement list, the mobile number and the callback's context to the callback's
 * utils.saveSettlements.
 */
package com.alnovel.android;

import com.alnovel.android.Networking.Response.GetExpensesSettl;

import io.realm.Realm;

import retrofit2.Response;

class SettlTransaction implements Realm.Transaction{

    final ExpenseSettlCallback callback;
    final Response<GetExpensesSettl> response;
    final String mobileNo;

    SettlTransaction(ExpenseSettlCallback callback,
                     Response<GetExpensesSettl> response,
                     String mobileNo) {

        this.callback = callback;
        this.response = response;
        this.mobileNo = mobileNo;
    }

    @Override
    public void execute(Realm bgRealm) {

        callback.utils.saveSettlements(callback.context, bgRealm, response.body().getExpenses_settl(), mobileNo);
    }
}
