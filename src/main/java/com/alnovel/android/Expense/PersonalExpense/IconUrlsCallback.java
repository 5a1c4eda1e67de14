/*
 * Callback contract that delivers fetched personal expense icon URLs to a listener.
 */
package com.alnovel.android.Expense.PersonalExpense;

import com.alnovel.android.PersonalExpenseDataModel.PersExpIconUrls;

public interface IconUrlsCallback {

    public void onIconUrlsReceived(PersExpIconUrls expIconUrls);

}
