package com.alnovel.android.Expense;

/**
 * It is abstract with no members, so only subclasses can be instantiated.
 */
public abstract class ExpenseBase {
}
