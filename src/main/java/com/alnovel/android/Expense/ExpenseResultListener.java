/*
 * Callback for returning an expense's name, uid, equal-split flag and untyped split list.
 */
package com.alnovel.android.Expense;

import java.util.ArrayList;

@SuppressWarnings("rawtypes")
public interface ExpenseResultListener {

    public void onExpenseResult(String expenseName,String expenseUid,
                                boolean splitEquallyBool, ArrayList splitList);
}
