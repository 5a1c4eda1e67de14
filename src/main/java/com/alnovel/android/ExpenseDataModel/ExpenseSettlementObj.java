/*
 * Persists one settlement record: an integer amount and currency code, by and to strings, a
 * description, uid, two timestamps, an int type and an int closed value, plus the creator, updater
 * and deleter strings. It links to one SplitObj and to a list holding closed-currency amounts.
 * Each public getter and setter delegates to a realmGet$/realmSet$ accessor, so a Realm-managed
 * proxy can redirect the access to storage while an unmanaged instance just uses the fields. Only
 * clicked bypasses this and lives in memory alone.
 */
package com.alnovel.android.ExpenseDataModel;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.com_alnovel_android_ExpenseDataModel_ExpenseSettlementObjRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

public class ExpenseSettlementObj extends RealmObject implements com_alnovel_android_ExpenseDataModel_ExpenseSettlementObjRealmProxyInterface {

    /**
     * Declared without an element type, and getClosedCurrencyAmount hands it back as is, so
     * callers cast each element themselves.
     */
    private RealmList closedCurrencyAmount;

    private int closed;
    int amount;

    String by;
    String to;
    String desc;
    String uid;
    Date timeAt;
    Date updatedAt;
    int type;

    String currencyCode;

    String settlCreatedBy;
    String settlUpdBy;
    String delBy;

    @Ignore
    int clicked = 0;

    public String getCurrencyCode() {
        return realmGet$currencyCode();
    }

    public void setCurrencyCode(String currencyCode) {
        realmSet$currencyCode(currencyCode);
    }

    public int getClicked() {
        return clicked;
    }

    public void setClicked(int clicked) {
        this.clicked = clicked;
    }

    public int getType() {
        return realmGet$type();
    }

    public void setType(int type) {
        realmSet$type(type);
    }

    public String getUid() {
        return realmGet$uid();
    }

    public void setUid(String uid) {
        realmSet$uid(uid);
    }

    public String getSettlUpdBy() {
        return realmGet$settlUpdBy();
    }

    public void setSettlUpdBy(String settlUpdBy) {
        realmSet$settlUpdBy(settlUpdBy);
    }

    public String getSettlCreatedBy() {
        return realmGet$settlCreatedBy();
    }

    public void setSettlCreatedBy(String settlCreatedBy) {
        realmSet$settlCreatedBy(settlCreatedBy);
    }

    public String getDelBy() {
        return realmGet$delBy();
    }

    public void setDelBy(String delBy) {
        realmSet$delBy(delBy);
    }

    public RealmList getClosedCurrencyAmount() {
        return realmGet$closedCurrencyAmount();
    }

    public void setClosedCurrencyAmount(RealmList closedCurrencyAmount) {
        realmSet$closedCurrencyAmount(closedCurrencyAmount);
    }

    /**
     * When the instance is a Realm proxy, its object context is injected here; constructing with
     * new yields an unmanaged object whose accessors simply use the fields.
     */
    public ExpenseSettlementObj() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Returns the linked SplitObj through its accessor; the field is declared further down but is
     * persisted like the others.
     */
    public SplitObj getSplitObj() {
        return realmGet$splitObj();
    }

    public void setSplitObj(SplitObj splitObj) {
        realmSet$splitObj(splitObj);
    }

    SplitObj splitObj;

    /**
     * closed is stored as a plain int with no range check here, so what each value means is
     * decided by the callers.
     */
    public int getClosed() {
        return realmGet$closed();
    }

    public void setClosed(int closed) {
        realmSet$closed(closed);
    }

    /**
     * Kept as an int, while UserPaidSplitObj holds its amounts as doubles, so any conversion
     * between the two happens in the callers.
     */
    public int getAmount() {
        return realmGet$amount();
    }

    public void setAmount(int amount) {
        realmSet$amount(amount);
    }

    public String getBy() {
        return realmGet$by();
    }

    public void setBy(String by) {
        realmSet$by(by);
    }

    public String getTo() {
        return realmGet$to();
    }

    public void setTo(String to) {
        realmSet$to(to);
    }

    public String getDesc() {
        return realmGet$desc();
    }

    public void setDesc(String desc) {
        realmSet$desc(desc);
    }

    /**
     * Nothing in this class fills the dates in, so on an unmanaged instance timeAt and updatedAt
     * stay null until a caller sets them.
     */
    public Date getTimeAt() {
        return realmGet$timeAt();
    }

    public void setTimeAt(Date timeAt) {
        realmSet$timeAt(timeAt);
    }

    public Date getUpdatedAt() {
        return realmGet$updatedAt();
    }

    public void setUpdatedAt(Date updatedAt) {
        realmSet$updatedAt(updatedAt);
    }


    /**
     * The realmGet$/realmSet$ pairs below are the storage hooks for an unmanaged instance and are
     * overridden by a Realm proxy; a new persisted field needs its own pair, with its getter and
     * setter routed through them.
     */
    @Override
    public int realmGet$closed() {
        return this.closed;
    }

    @Override
    public RealmList realmGet$closedCurrencyAmount() {
        return this.closedCurrencyAmount;
    }

    @Override
    public void realmSet$closed(int value) {
        this.closed = value;
    }

    @Override
    public void realmSet$closedCurrencyAmount(RealmList value) {
        this.closedCurrencyAmount = value;
    }

    @Override
    public String realmGet$delBy() {
        return this.delBy;
    }

    @Override
    public void realmSet$delBy(String value) {
        this.delBy = value;
    }

    @Override
    public SplitObj realmGet$splitObj() {
        return this.splitObj;
    }

    @Override
    public void realmSet$splitObj(SplitObj value) {
        this.splitObj = value;
    }

    @Override
    public String realmGet$settlCreatedBy() {
        return this.settlCreatedBy;
    }

    @Override
    public void realmSet$settlCreatedBy(String value) {
        this.settlCreatedBy = value;
    }

    @Override
    public String realmGet$settlUpdBy() {
        return this.settlUpdBy;
    }

    @Override
    public void realmSet$settlUpdBy(String value) {
        this.settlUpdBy = value;
    }

    @Override
    public String realmGet$uid() {
        return uid;
    }

    @Override
    public void realmSet$uid(String value) {
        this.uid = value;
    }

    @Override
    public int realmGet$type() {
        return this.type;
    }

    @Override
    public void realmSet$type(int value) {
        this.type = value;
    }

    @Override
    public int realmGet$amount() {
        return this.amount;
    }

    @Override
    public String realmGet$by() {
        return this.by;
    }

    @Override
    public String realmGet$to() {
        return this.to;
    }

    @Override
    public String realmGet$desc() {
        return this.desc;
    }

    @Override
    public Date realmGet$timeAt() {
        return this.timeAt;
    }

    @Override
    public Date realmGet$updatedAt() {
        return this.updatedAt;
    }

    @Override
    public void realmSet$amount(int value) {
        this.amount = value;
    }

    @Override
    public void realmSet$by(String value) {
        this.by = value;
    }

    @Override
    public void realmSet$to(String value) {
        this.to = value;
    }

    @Override
    public void realmSet$desc(String value) {
        this.desc = value;
    }

    @Override
    public void realmSet$timeAt(Date value) {
        this.timeAt = value;
    }

    @Override
    public void realmSet$updatedAt(Date value) {
        this.updatedAt = value;
    }

    @Override
    public String realmGet$currencyCode() {
        return this.currencyCode;
    }

    @Override
    public void realmSet$currencyCode(String value) {
        this.currencyCode = value;
    }
}
