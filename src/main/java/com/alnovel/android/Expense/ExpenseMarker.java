/*
 * Declares an interface with no methods, so any class can implement it.
 */
package com.alnovel.android.Expense;

public interface ExpenseMarker {
}
