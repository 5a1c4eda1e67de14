/*
 * Persists a user_id paired with two double amounts, splitAm and paidAm. Accessors delegate to
 * realmGet$/realmSet$, so a Realm-managed proxy can serve them from storage, while an unmanaged
 * instance reads and writes the fields.
 */
package com.alnovel.android.ExpenseDataModel;

import io.realm.RealmObject;
import io.realm.com_alnovel_android_ExpenseDataModel_UserPaidSplitObjRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class UserPaidSplitObj extends RealmObject implements com_alnovel_android_ExpenseDataModel_UserPaidSplitObjRealmProxyInterface {

    String user_id;
    /**
     * These are doubles, while ExpenseSettlementObj keeps its amount as an int, so values moving
     * between the two need explicit conversion.
     */
    double splitAm;
    double paidAm;

    public double getPaidAm() {
        return realmGet$paidAm();
    }

    public void setPaidAm(double paidAm) {
        realmSet$paidAm(paidAm);
    }

    public double getSplitAm() {
        return realmGet$splitAm();
    }

    public void setSplitAm(double splitAm) {
        realmSet$splitAm(splitAm);
    }

    public String getUser_id() { return realmGet$user_id(); }

    public void setUser_id(String user_id) { realmSet$user_id(user_id); }

    /**
     * A Realm proxy gets its object context here; plain new instances remain unmanaged.
     */
    public UserPaidSplitObj() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public double realmGet$paidAm() {
        return this.paidAm;
    }

    @Override
    public double realmGet$splitAm() {
        return this.splitAm;
    }


    @Override
    public String realmGet$user_id() {
        return this.user_id;
    }

    @Override
    public void realmSet$paidAm(double value) {
        this.paidAm = value;
    }

    @Override
    public void realmSet$splitAm(double value) {
        this.splitAm = value;
    }

    @Override
    public void realmSet$user_id(String value) {
        this.user_id = value;
    }
}
