/*
 * Declares an abstract class with no members, usable only as a supertype.
 */
package com.alnovel.android.Expense;

public abstract class ExpenseBase2 {
}
