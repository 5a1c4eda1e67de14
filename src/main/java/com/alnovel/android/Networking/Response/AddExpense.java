/*
 * Holds a server reply to adding an expense: a message, a nullable Integer success code and a list
 * of GetExpensesSettl.Expenses entries.
 */
package com.alnovel.android.Networking.Response;

import java.util.ArrayList;
import java.util.List;

public class AddExpense {
    private String message;
    private Integer success;
    /**
     * Starts as an empty list, so getExpenses is not null unless setExpenses is given null.
     */
    private List<GetExpensesSettl.Expenses> expenses = new ArrayList<>();

    /**
     * Returns the held list itself, so changes the caller makes show up in this object.
     */
    public List<GetExpensesSettl.Expenses> getExpenses() {
        return expenses;
    }

    public String getMessage() {
        return message;
    }

    public Integer getSuccess() {
        return success;
    }

    public void setExpenses(List<GetExpensesSettl.Expenses> expenses) {
        this.expenses = expenses;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSuccess(Integer success) {
        this.success = success;
    }
}
