/*
 * Applies a server-confirmed settlement change to Realm by passing the application context, the
 * transaction's Realm and the reply's settlement object to utils2.updateSettlement.
 */
package com.alnovel.android.Expense;

import com.alnovel.android.Networking.Response.UpdExpenseSettleObjRes;

import io.realm.Realm;

import retrofit2.Response;

class UpdateSettlementTransaction implements Realm.Transaction {
    private final UpdateSettlementCallback parent;
    private final Response response;

    UpdateSettlementTransaction(UpdateSettlementCallback callback, Response response) {
        this.parent = callback;
        this.response = response;
    }

    @Override
    public final void execute(Realm realm) {
        // Uses the realm handed to execute, which belongs to the background thread running the
        // transaction, and reads the response body only at this point.
        this.parent.expenseActivity.utils2.
                updateSettlement(this.parent.expenseActivity.
                                getApplicationContext(),
                        realm,
                        ((UpdExpenseSettleObjRes) this.response.body()).
                                getExpenseSettleObj());
    }
}
