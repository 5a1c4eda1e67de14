/*
 * Holds a reply carrying a list of Expenses_settl records and defines the nested types those
 * records are built from. Each Expenses_settl owns a list of Expenses (an amount from by to to), a
 * list of UserPaidSplitObjRes (paidAm and splitAm per user_id) and an optional list of
 * ClosedCurrencyAmountRes (an amount per currencyCode). Expenses is also the entry type of
 * AddExpense's list, and Expenses_settl is the payload of UpdExpenseSettleObjRes. All amounts are
 * strings, so parsing them is left to callers.
 */
package com.alnovel.android.Networking.Response;

import java.util.ArrayList;
import java.util.List;

public class GetExpensesSettl {
    private String message;
    /**
     * Primitive int, unlike the Integer success in most sibling replies, so it is 0 when never set
     * and can never hold null.
     */
    private int success;
    private List<Expenses_settl> expenses_settl = new ArrayList<>();

    public List<Expenses_settl> getExpenses_settl() {
        return expenses_settl;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Autoboxes the stored int, so the result is never null.
     */
    public Integer getSuccess() {
        return success;
    }

    public void setExpenses_settl(List<Expenses_settl> expenses_settl) {
        this.expenses_settl = expenses_settl;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Unboxes its argument, so passing null throws NullPointerException instead of storing null.
     */
    public void setSuccess(Integer integer) {
        success = integer;
    }

    /**
     * Non-static inner class, like the other nested types here, so building one needs an enclosing
     * GetExpensesSettl instance. Its fields are package-private, so code in the same package can
     * reach them without the accessors.
     */
    public class UserPaidSplitObjRes {
        String user_id;
        String paidAm;
        String splitAm;

        public String getPaidAm() {
            return paidAm;
        }

        public String getSplitAm() {
            return splitAm;
        }

        public String getUser_id() {
            return user_id;
        }

        public void setPaidAm(String paidAm) {
            this.paidAm = paidAm;
        }

        public void setSplitAm(String splitAm) {
            this.splitAm = splitAm;
        }

        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }
    }

    /**
     * One amount moving from by to to, with all three values stored as strings.
     */
    public class Expenses {
        private String amount;
        private String by;
        private String to;

        public String getAmount() {
            return amount;
        }

        public String getBy() {
            return by;
        }

        public String getTo() {
            return to;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public void setBy(String by) {
            this.by = by;
        }

        public void setTo(String to) {
            this.to = to;
        }
    }



    /**
     * Pairs an amount string with a currencyCode. Both fields are package-private.
     */
    public class ClosedCurrencyAmountRes {
        String currencyCode;
        String amount;

        public String getAmount() {
            return amount;
        }

        public String getCurrencyCode() {
            return currencyCode;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public void setCurrencyCode(String currencyCode) {
            this.currencyCode = currencyCode;
        }
    }

    /**
     * Its list fields act differently when they are never set: expenses and paidSplits start as
     * empty lists, while closedCurrencyAmount has no initializer.
     */
    public class Expenses_settl {
        private String by;
        private String to;
        private String amount;
        private String uid;
        private String timeAt;
        private String currencyCode;
        private List<Expenses> expenses = new ArrayList<>();
        private List<UserPaidSplitObjRes> paidSplits = new ArrayList<>();
        private String delBy;
        private String createdBy;
        private String updatedAt;
        /**
         * closed and the type field below are primitive ints, so each reads 0 when never set.
         */
        private int closed;
        private int type;
        private String updBy;
        private String desc;
        /**
         * Has no initializer and is package-private, so it stays null until
         * setClosedCurrencyAmount runs.
         */
        List<ClosedCurrencyAmountRes> closedCurrencyAmount;

        public String getAmount() {
            return amount;
        }

        public String getBy() {
            return by;
        }

        public int getClosed() {
            return closed;
        }

        /**
         * May return null, unlike getExpenses and getPaidSplits, whose lists start empty.
         */
        public List<ClosedCurrencyAmountRes> getClosedCurrencyAmount() {
            return closedCurrencyAmount;
        }

        public String getCreatedBy() {
            return createdBy;
        }

        public String getCurrencyCode() {
            return currencyCode;
        }

        public String getDelBy() {
            return delBy;
        }

        public String getDesc() {
            return desc;
        }

        /**
         * Returns the held list itself, so edits the caller makes change this record.
         */
        public List<Expenses> getExpenses() {
            return expenses;
        }

        public List<UserPaidSplitObjRes> getPaidSplits() {
            return paidSplits;
        }

        public String getTimeAt() {
            return timeAt;
        }

        public String getTo() {
            return to;
        }

        public int getType() {
            return type;
        }

        public String getUid() {
            return uid;
        }

        public String getUpdBy() {
            return updBy;
        }

        public String getUpdatedAt() {
            return updatedAt;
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

        public void setClosedCurrencyAmount(List<ClosedCurrencyAmountRes> closedCurrencyAmount) {
            this.closedCurrencyAmount = closedCurrencyAmount;
        }

        public void setCreatedBy(String createdBy) {
            this.createdBy = createdBy;
        }

        public void setCurrencyCode(String currencyCode) {
            this.currencyCode = currencyCode;
        }

        public void setDelBy(String delBy) {
            this.delBy = delBy;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public void setExpenses(List<Expenses> expenses) {
            this.expenses = expenses;
        }

        public void setPaidSplits(List<UserPaidSplitObjRes> paidSplits) {
            this.paidSplits = paidSplits;
        }

        public void setTimeAt(String timeAt) {
            this.timeAt = timeAt;
        }

        public void setTo(String to) {
            this.to = to;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public void setUpdBy(String updBy) {
            this.updBy = updBy;
        }

        public void setUpdatedAt(String updatedAt) {
            this.updatedAt = updatedAt;
        }
    }
}
