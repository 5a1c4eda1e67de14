/*
 * Declares one callback, onChange, taking no arguments and returning nothing.
 */
package com.alnovel.android.Expense;

public interface ChangeListener {

    void onChange();
}
