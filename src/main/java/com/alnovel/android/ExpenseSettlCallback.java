/*
 * Handles the response to the settlement refresh request. Success codes 1 and -1 both store
 * updatedTs as lastExpenseUpdatedTs and set expenseSettl_fetched. Code 1 with a non-empty list
 * also starts an async Realm write built from SettlTransaction, TransactionSuccessCallback and
 * TransactionErrorCallback, which read utils and context back from this object.
 */
package com.alnovel.android;

import android.content.Context;
import android.util.Log;

import com.alnovel.android.Networking.Response.GetExpensesSettl;
import com.alnovel.android.Util.Utils;

import io.realm.Realm;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ExpenseSettlCallback implements Callback<GetExpensesSettl> {

    final RetrofitApisClass retrofitApisClass;
    /**
     * Taken when the request was built, so the next refresh asks for changes from before this
     * request was in flight.
     */
    final String updatedTs;
    final Realm realm;
    final Utils utils;
    final Context context;

    ExpenseSettlCallback(RetrofitApisClass retrofitApisClass,
                         String updatedTs,
                         Realm realm,
                         Utils utils,
                         Context context) {

        this.retrofitApisClass = retrofitApisClass;
        this.updatedTs = updatedTs;
        this.realm = realm;
        this.utils = utils;
        this.context = context;
    }

    @Override
    public void onResponse(Call<GetExpensesSettl> call, Response<GetExpensesSettl> response) {

            if (response.isSuccessful()) {

                if (response.body().getSuccess().intValue() == 1) {

                    // Stored before the Realm write starts, so a later write error does not roll
                    // back the timestamp or the fetched flag.
                    retrofitApisClass.app.prefs.edit().putString("lastExpenseUpdatedTs", updatedTs).apply();

                    retrofitApisClass.app.prefs.edit().putBoolean("expenseSettl_fetched", true).apply();

                    Log.d("SendRequestData", "" + response.body().getExpenses_settl().size());
                    if (response.body().getExpenses_settl().size() != 0) {

                        // Read here on the calling thread and passed into the transaction, which
                        // runs on Realm's background thread.
                        final String mobileNo = (String) retrofitApisClass.app.customPrefs.get("mobile_no", "");

                        realm.executeTransactionAsync(new SettlTransaction(this,
                                        response,
                                        mobileNo),
                                        new TransactionSuccessCallback(this),
                                        new TransactionErrorCallback(this));
                    }
                } else if (response.body().getSuccess().intValue() == -1) {

                    retrofitApisClass.app.prefs.edit().putString("lastExpenseUpdatedTs", updatedTs).apply();

                    retrofitApisClass.app.prefs.edit().putBoolean("expenseSettl_fetched", true).apply();
                }
            }
    }

    /**
     * A transport failure is only logged. Both prefs keep their previous values, so the next
     * refresh resends the earlier timestamp.
     */
    @Override
    public void onFailure(Call<GetExpensesSettl> call, Throwable t) {

        Log.d("SendRequestData", "TransactionsFragment onFailure t.getLocalizedMessage(): " + t.getLocalizedMessage());
    }
}
