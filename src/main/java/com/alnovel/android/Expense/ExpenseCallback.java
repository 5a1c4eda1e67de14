/*
 * Declares one callback that receives a gid, an action string and a display position.
 */
package com.alnovel.android.Expense;

public interface ExpenseCallback {
    void onExpenseResult(String gid, String action, int displayPosition);
}
