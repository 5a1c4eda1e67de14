/*
 * Holds a reply carrying one GetExpensesSettl.Expenses_settl record, together with a message and a
 * nullable Integer success code.
 */
package com.alnovel.android.Networking.Response;

public class UpdExpenseSettleObjRes {
    private String message;
    private Integer success;
    /**
     * Package-private and without an initializer, so getExpenseSettleObj returns null until
     * setExpenseSettleObj runs.
     */
    GetExpensesSettl.Expenses_settl expenseSettleObj;

    public GetExpensesSettl.Expenses_settl getExpenseSettleObj() {
        return expenseSettleObj;
    }

    public String getMessage() {
        return message;
    }

    public Integer getSuccess() {
        return success;
    }

    public void setExpenseSettleObj(GetExpensesSettl.Expenses_settl expenseSettleObj) {
        this.expenseSettleObj = expenseSettleObj;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSuccess(Integer success) {
        this.success = success;
    }
}
