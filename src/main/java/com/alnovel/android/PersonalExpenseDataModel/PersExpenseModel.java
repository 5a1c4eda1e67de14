/*
 * A personal expense kept in the local Realm database. As a RealmObject subclass, its non-ignored
 * fields are what Realm stores. It mirrors Pers_Expenses field by field, but amount is an int and
 * dateAt, timeAt and updatedAt are Date objects rather than strings, so callers convert between
 * the two forms. itemType is extra state held only in memory.
 */
package com.alnovel.android.PersonalExpenseDataModel;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;

import java.util.Date;

/*****************************************************************
 * Model class for personal expense, stored in the local database
 ******************************************************************/
public class PersExpenseModel extends RealmObject{

    /**
     * Whole numbers only; a String amount from Pers_Expenses must be parsed into an int by the
     * caller before it is stored.
     */
    int amount;
    String cat;
    String catName;
    String catUrl;
    String currencyCode;
    Date dateAt;
    int deleted;
    String desc;
    Date timeAt;
    String uid;
    Date updatedAt;
    /**
     * Realm does not store fields marked with Ignore, so a value set here is not saved with the
     * record and lives only on this Java object.
     */
    @Ignore
    int itemType = 0;

    /**
     * Realm requires model classes to have a public no-argument constructor; this one also repeats
     * the itemType default of 0.
     */
    public PersExpenseModel() {
        itemType = 0;
    }
    public int getAmount() {
        return amount;
    }

    public String getCat() {
        return cat;
    }

    public String getCatName() {
        return catName;
    }

    public String getCatUrl() {
        return catUrl;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public Date getDateAt() {
        return dateAt;
    }

    public int getDeleted() {
        return deleted;
    }

    public String getDesc() {
        return desc;
    }

    public int getItemType() {
        return itemType;
    }

    public Date getTimeAt() {
        return timeAt;
    }

    public String getUid() {
        return uid;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setCat(String cat) {
        this.cat = cat;
    }

    public void setCatName(String catName) {
        this.catName = catName;
    }

    public void setCatUrl(String catUrl) {
        this.catUrl = catUrl;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setDateAt(Date dateAt) {
        this.dateAt = dateAt;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public void setTimeAt(Date timeAt) {
        this.timeAt = timeAt;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
}
