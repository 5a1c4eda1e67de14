package com.alnovel.android;

import io.realm.Realm;

import java.util.List;

/**
 * Passes the user list from the friend-names response to realm.insertOrUpdate unchanged.
 */
class InsertUsersTransaction implements Realm.Transaction {

    FriendNamesCallback callback;
    final List users;

    InsertUsersTransaction(FriendNamesCallback callback, List users) {
        this.callback = callback;
        this.users = users;
    }

    @Override
    public void execute(Realm realm) {
        realm.insertOrUpdate(users);
    }
}
