/*
 * Background write of a sync reply. Realm runs execute on a worker thread with its own bgRealm,
 * and the response body's entries are saved through the activity's utils along with the current
 * user's mobile number. An exception thrown here goes to the RefreshError handler.
 */
package com.alnovel.android.Expense;

import com.alnovel.android.Networking.Response.GetExpensesSettl;

import io.realm.Realm;

import retrofit2.Response;

class SaveSettlementsTransaction implements Realm.Transaction {
    private final RefreshCallback refreshCallback;
    private final Response response;
    private final String myMobileNo;

    SaveSettlementsTransaction(RefreshCallback refreshCallback, Response response, String myMobileNo) {
        this.refreshCallback = refreshCallback;
        this.response = response;
        this.myMobileNo = myMobileNo;
    }

    @Override
    public void execute(Realm bgRealm) {
        refreshCallback.expenseActivity.utils.saveSettlements(refreshCallback.expenseActivity.getApplicationContext(), bgRealm, ((GetExpensesSettl) response.body()).getExpenses_settl(), myMobileNo);
    }
}
