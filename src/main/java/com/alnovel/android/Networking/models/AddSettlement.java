/*
 * Holds the values of one add-settlement request. Amounts, parties, timestamps and the description
 * are plain strings, and closed, first_trans and the counters are ints. Every accessor reads or
 * writes its field directly with no checks or conversion, so callers must fill in every value and
 * keep related values consistent.
 */
package com.alnovel.android.Networking.models;

import java.util.HashMap;
import java.util.Map;

/***********************************************************************************
 * Model class for add settlement request
 ************************************************************************************/
public class AddSettlement {
    private String amount;
    private String by;
    private int closed;
    /**
     * Unlike the other fields this one has no private modifier, so code in the same package can
     * read or replace the map directly without going through the getter or setter.
     */
    Map<String, String> closedCurrencyAmount;
    private String currencyCode;
    private String desc;
    private int first_trans;
    /**
     * Declared as HashMap with String values rather than as a map of IdsAfterRefreshTs objects, so
     * each entry is one string key paired with one string value.
     */
    private HashMap<String, String> idsAfterRefreshTs;
    private String lastUpdatedTs;
    private String to;
    /**
     * Nothing here ties this count to the size of idsAfterRefreshTs; whoever fills the map must
     * also set this number.
     */
    private int totIdsAfterRefreshTs;
    private String uid;
    private int userExpProgFirstRec;

    public String getAmount() {
        return amount;
    }

    public String getBy() {
        return by;
    }

    public int getClosed() {
        return closed;
    }

    public Map<String, String> getClosedCurrencyAmount() {
        return closedCurrencyAmount;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getDesc() {
        return desc;
    }

    public int getFirst_trans() {
        return first_trans;
    }

    /**
     * Returns the stored map itself rather than a copy, so changes a caller makes to it also
     * change this request.
     */
    public HashMap<String, String> getIdsAfterRefreshTs() {
        return idsAfterRefreshTs;
    }

    public String getLastUpdatedTs() {
        return lastUpdatedTs;
    }

    public String getTo() {
        return to;
    }

    public int getTotIdsAfterRefreshTs() {
        return totIdsAfterRefreshTs;
    }

    public String getUid() {
        return uid;
    }

    public int getUserExpProgFirstRec() {
        return userExpProgFirstRec;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setBy(String by) {
        this.by = by;
    }

    public void setClosed(int closed) {
        this.closed = closed;
    }

    public void setClosedCurrencyAmount(Map<String, String> closedCurrencyAmount) {
        this.closedCurrencyAmount = closedCurrencyAmount;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setFirst_trans(int first_trans) {
        this.first_trans = first_trans;
    }

    public void setIdsAfterRefreshTs(HashMap<String, String> idsAfterRefreshTs) {
        this.idsAfterRefreshTs = idsAfterRefreshTs;
    }

    public void setLastUpdatedTs(String lastUpdatedTs) {
        this.lastUpdatedTs = lastUpdatedTs;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setTotIdsAfterRefreshTs(int totIdsAfterRefreshTs) {
        this.totIdsAfterRefreshTs = totIdsAfterRefreshTs;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUserExpProgFirstRec(int userExpProgFirstRec) {
        this.userExpProgFirstRec = userExpProgFirstRec;
    }

    /**
     * A non-static inner class, so creating one needs an existing AddSettlement instance; it pairs
     * a uid with an updatedAt string.
     */
    public class IdsAfterRefreshTs {
        private String uid;
        private String updatedAt;

        public String getUid() {
            return uid;
        }

        public String getUpdatedAt() {
            return updatedAt;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public void setUpdatedAt(String updatedAt) {
            this.updatedAt = updatedAt;
        }
    }
}
