/*
 * Persists one user entry keyed by user_id, with two name strings and an int invited value. All
 * access goes through realmGet$/realmSet$, so a Realm-managed proxy can read and write storage,
 * while an unmanaged instance uses the fields directly.
 */
package com.alnovel.android.ExpenseDataModel;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_alnovel_android_ExpenseDataModel_UserObjRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class UserObj extends RealmObject implements com_alnovel_android_ExpenseDataModel_UserObjRealmProxyInterface {

    int invited;
    String userN;
    String nickN;
    /**
     * Realm treats user_id as the primary key, so it is unique per table. Inserting a second
     * object with an existing id fails unless an update-style copy is used, and the key of a
     * managed object cannot be changed afterwards.
     */
    @PrimaryKey
    String user_id;

    public String getUser_id() { return realmGet$user_id(); }

    public void setUser_id(String user_id) { realmSet$user_id(user_id); }

    public int getInvited() {
        return realmGet$invited();
    }

    /**
     * The parameter name differs from the field, but the value is stored unchanged as invited.
     */
    public void setInvited(int isAdded) {
        realmSet$invited(isAdded);
    }

    /**
     * Realm proxies get their object context here; a plain new instance remains unmanaged.
     */
    public UserObj() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getUserN() {
        return realmGet$userN();
    }

    public void setUserN(String userN) {
        realmSet$userN(userN);
    }

    public String getNickN() {
        return realmGet$nickN();
    }

    public void setNickN(String nickN) {
        realmSet$nickN(nickN);
    }

    @Override
    public int realmGet$invited() {
        return this.invited;
    }

    @Override
    public String realmGet$nickN() {
        return this.nickN;
    }

    @Override
    public String realmGet$userN() {
        return this.userN;
    }

    @Override
    public String realmGet$user_id() {
        return this.user_id;
    }

    @Override
    public void realmSet$invited(int value) {
        this.invited = value;
    }

    @Override
    public void realmSet$nickN(String value) {
        this.nickN = value;
    }

    @Override
    public void realmSet$userN(String value) {
        this.userN = value;
    }

    @Override
    public void realmSet$user_id(String value) {
        this.user_id = value;
    }
}
