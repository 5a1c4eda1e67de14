/*
 * Holds one persisted pairing of an integer amount with a currency code as a Realm object. The
 * public getters and setters go through the realmGet$/realmSet$ accessors, so a Realm-managed
 * proxy that overrides them reads and writes the database, while an unmanaged instance just uses
 * the fields.
 */
package com.alnovel.android.ExpenseDataModel;

import io.realm.RealmObject;
import io.realm.com_alnovel_android_ExpenseDataModel_ClosedCurrencyAmountRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class ClosedCurrencyAmount extends RealmObject implements com_alnovel_android_ExpenseDataModel_ClosedCurrencyAmountRealmProxyInterface {

    int amount;

    String currencyCode;

    /**
     * Realm proxies receive their object context here; a plain new instance skips this and stays
     * unmanaged until it is copied into a Realm.
     */
    public ClosedCurrencyAmount() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public int getAmount() {
        return realmGet$amount();
    }

    public String getCurrencyCode() {
        return realmGet$currencyCode();
    }

    public void setAmount(int amount) {
        realmSet$amount(amount);
    }

    public void setCurrencyCode(String currencyCode) {
        realmSet$currencyCode(currencyCode);
    }

    @Override
    public int realmGet$amount() {
        return this.amount;
    }

    @Override
    public String realmGet$currencyCode() {
        return this.currencyCode;
    }

    @Override
    public void realmSet$amount(int value) {
        this.amount = value;
    }

    @Override
    public void realmSet$currencyCode(String value) {
        this.currencyCode = value;
    }
}
