/*
 * Persists a split record holding a paidSplits list plus the ids of whoever created and last
 * updated it. Getters and setters route through realmGet$/realmSet$, so a Realm-managed proxy can
 * serve them from storage, while an unmanaged instance just uses the fields.
 */
package com.alnovel.android.ExpenseDataModel;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.com_alnovel_android_ExpenseDataModel_SplitObjRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class SplitObj extends RealmObject implements com_alnovel_android_ExpenseDataModel_SplitObjRealmProxyInterface {

    /**
     * Declared without an element type; getPaidSplits returns it unchanged, so callers cast each
     * element to the type they stored.
     */
    RealmList paidSplits;
    private String createdBy;
    String updBy;

    public String getUpdBy() {
        return realmGet$updBy();
    }

    public void setUpdBy(String updBy) {
        realmSet$updBy(updBy);
    }

    public String getCreatedBy() {
        return realmGet$createdBy();
    }

    public void setCreatedBy(String createdBy) {
        realmSet$createdBy(createdBy);
    }

    /**
     * Realm proxies get their object context injected here, while instances made with new stay
     * unmanaged.
     */
    public SplitObj() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public RealmList getPaidSplits() {
        return realmGet$paidSplits();
    }

    public void setPaidSplits(RealmList paidSplits) {
        realmSet$paidSplits(paidSplits);
    }

    @Override
    public RealmList realmGet$paidSplits() {
        return this.paidSplits;
    }

    @Override
    public String realmGet$createdBy() {
        return this.createdBy;
    }

    @Override
    public String realmGet$updBy() {
        return this.updBy;
    }

    @Override
    public void realmSet$paidSplits(RealmList value) {
        this.paidSplits = value;
    }

    @Override
    public void realmSet$createdBy(String value) {
        this.createdBy = value;
    }

    @Override
    public void realmSet$updBy(String value) {
        this.updBy = value;
    }
}
