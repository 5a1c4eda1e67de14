/*
 * Handles the server reply to a friend-names request, made when an expense or settlement
 * notification has no local name for the user who acted. A successful reply with a success flag of
 * 1 has its users written to Realm asynchronously, and the transaction callbacks then post the
 * notification. Every other outcome posts it at once, with the raw user id where the name would
 * go. The fields hold the notification's arguments until one of these paths runs.
 */
package com.alnovel.android;

import com.alnovel.android.Networking.Response.GetExpensesSettl;
import com.alnovel.android.Networking.Response.GetFriendsNames;

import io.realm.Realm;

import java.math.BigDecimal;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class FriendNamesCallback implements Callback<GetFriendsNames> {

    /**
     * These fields are the arguments of the deferred notification. entryMode chooses
     * showEntryNotification, which uses amount, or showSettlNotification, which uses
     * expensesSettl. userId is shown as the name when no name is fetched.
     */
    final boolean entryMode;
    final int updType;
    final BigDecimal amount;
    final String desc;
    final GetExpensesSettl.Expenses_settl expensesSettl;
    final String userId;
    final MyFcmListenerService service;

    FriendNamesCallback(MyFcmListenerService service, boolean entryMode, int updType, BigDecimal amount, String desc, GetExpensesSettl.Expenses_settl expensesSettl, String userId) {
        this.service = service;
        this.entryMode = entryMode;
        this.updType = updType;
        this.amount = amount;
        this.desc = desc;
        this.expensesSettl = expensesSettl;
        this.userId = userId;
    }

    @Override
    public void onFailure(Call<GetFriendsNames> call, Throwable t) {

        // The notification is still posted when the request fails, with the user id standing in
        // for the name.
        if(entryMode){
            service.showEntryNotification(updType, userId, amount, desc);
        } else {
            service.showSettlNotification(updType, expensesSettl, userId, desc);
        }
    }

    @Override
    public void onResponse(Call<GetFriendsNames> call, Response<GetFriendsNames> response) {

        if (response.isSuccessful()) {

            // A success flag other than 1 ends in the same id-named notification as a failed call.
            // body() is read without a null check, so a successful response must carry a body.
            if ((response.body().getSuccess() == 1)) {
                final List userList = (List) response.body().getUserNames();
                // Each Realm.getDefaultInstance reference must be closed. Both wrapped callbacks
                // close it in finally, after the real callback has run, so the instance stays open
                // exactly as long as the async transaction.
                final Realm realm2 = Realm.getDefaultInstance();
                final Realm.Transaction.OnSuccess successCallback = new UserTransactionSuccessCallback(this, userList);
                final Realm.Transaction.OnError errorCallback = new UserTransactionErrorCallback(this);

                realm2.executeTransactionAsync(new InsertUsersTransaction(this, userList),
                        new Realm.Transaction.OnSuccess() {
                            @Override
                            public void onSuccess() {
                                try {
                                    successCallback.onSuccess();
                                } finally {
                                    realm2.close();
                                }
                            }
                        }, new Realm.Transaction.OnError() {
                            @Override
                            public void onError(Throwable error) {
                                try {
                                    errorCallback.onError(error);
                                } finally {
                                    realm2.close();
                                }
                            }
                        });

            } else {
                if(entryMode){
                    service.showEntryNotification(updType, userId, amount, desc);
                } else {
                    service.showSettlNotification(updType, expensesSettl, userId, desc);
                }
            }

        } else {
            if(entryMode){
                service.showEntryNotification(updType, userId, amount, desc);
            } else {
                service.showSettlNotification(updType, expensesSettl, userId, desc);
            }
        }
    }
}
