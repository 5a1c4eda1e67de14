package com.alnovel.android;

import io.realm.k0_2;

import java.util.List;

/**
 * Passes the user list from the friend-names response to realm.h0 unchanged.
 */
class InsertUsersTransaction implements k0_2.b_2 {

    FriendNamesCallback callback;
    final List users;

    InsertUsersTransaction(FriendNamesCallback callback, List users) {
        this.callback = callback;
        this.users = users;
    }

    @Override
    public void a(k0_2 realm) {
        realm.h0(users);
    }
}
