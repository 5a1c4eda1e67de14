/*
 * Holds one personal expense record and is the base that AddPersExpenseReq extends. Every field is
 * a string except deleted, unlike PersExpenseModel, which keeps amount as an int and the times as
 * Date. Moving a record between the two therefore needs parsing and formatting that this class
 * does not do.
 */
package com.alnovel.android.Networking.models;

public class Pers_Expenses {
    /**
     * Kept as text, so this class never parses or validates the number.
     */
    private String amount;
    private String cat;
    private String catName;
    private String catUrl;
    private String currencyCode;
    /**
     * Date and time are kept in two separate strings, and nothing here checks their format or
     * joins them.
     */
    private String dateAt;
    /**
     * An int flag that defaults to 0 when never set.
     */
    private int deleted;
    private String desc;
    private String timeAt;
    private String uid;
    private String updatedAt;

    public String getAmount() {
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

    public String getDateAt() {
        return dateAt;
    }

    public int getDeleted() {
        return deleted;
    }

    public String getDesc() {
        return desc;
    }

    public String getTimeAt() {
        return timeAt;
    }

    public String getUid() {
        return uid;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setAmount(String amount) {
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

    public void setDateAt(String dateAt) {
        this.dateAt = dateAt;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setTimeAt(String timeAt) {
        this.timeAt = timeAt;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }
}
