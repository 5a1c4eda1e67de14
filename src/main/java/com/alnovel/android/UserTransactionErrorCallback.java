/*
 * Posts the deferred entry or settlement notification when the Realm write of fetched users fails,
 * using the raw user id as the name, as FriendNamesCallback does for a failed request.
 */
package com.alnovel.android;

import io.realm.Realm;

class UserTransactionErrorCallback implements Realm.Transaction.OnError {

    FriendNamesCallback callback;

    UserTransactionErrorCallback(FriendNamesCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onError(Throwable error) {
        // Transaction failed and was automatically canceled.
        if(callback.entryMode){
            callback.service.showEntryNotification(callback.updType, callback.userId, callback.amount, callback.desc);
        } else {
            callback.service.showSettlNotification(callback.updType,callback.expensesSettl, callback.userId, callback.desc);
        }
    }
}
