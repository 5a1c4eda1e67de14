/*
 * Runs after the fetched users are stored and posts the deferred notification named after the
 * first user in the list. A non-empty user name also refreshes the app cache. An empty list or
 * blank name falls back to the raw user id.
 */
package com.alnovel.android;

import com.alnovel.android.ExpenseDataModel.UserObj;

import io.realm.Realm;

import java.util.List;

class UserTransactionSuccessCallback implements Realm.Transaction.OnSuccess {

    FriendNamesCallback callback;
    final List users;

    UserTransactionSuccessCallback(FriendNamesCallback callback, List users) {
        this.callback = callback;
        this.users = users;
    }

    @Override
    public void onSuccess() {
        // Transaction was a success.

        if((users.size() > 0) && (((UserObj)users.get(0)).getUserN()!= null)&&(!((UserObj)users.get(0)).getUserN().isEmpty())){
            callback.service.updateUserCache(((UserObj)users.get(0)));
            if(callback.entryMode){
                callback.service.showEntryNotification(callback.updType, ((UserObj)users.get(0)).getUserN(), callback.amount, callback.desc);
            } else {
                callback.service.showSettlNotification(callback.updType,callback.expensesSettl, ((UserObj)users.get(0)).getUserN(), callback.desc);
            }
        } else {

            if(callback.entryMode){
                callback.service.showEntryNotification(callback.updType, callback.userId, callback.amount, callback.desc);
            } else {
                callback.service.showSettlNotification(callback.updType,callback.expensesSettl, callback.userId, callback.desc);
            }
        }
    }
}
