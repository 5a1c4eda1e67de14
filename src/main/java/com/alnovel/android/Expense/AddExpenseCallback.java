/*
 * Handles the server reply to an add-expense request. When the body's success flag is 1, it turns
 * each returned expense row into a settlement record. Every record shares one split built from the
 * first two paid users, and the records are saved through AddExpenseTransaction. AddExpenseSuccess
 * or AddExpenseError then updates the screen, reading the activity and uid back from this
 * callback. A failed call, a non-2xx reply or any other flag instead restores the proceed button,
 * hides the progress bar and container, and shows a snackbar.
 */
package com.alnovel.android.Expense;

import android.view.View;

import com.alnovel.android.ExpenseDataModel.ExpenseSettlementObj;
import com.alnovel.android.ExpenseDataModel.SplitObj;
import com.alnovel.android.ExpenseDataModel.UserPaidSplitObj;
import com.alnovel.android.Networking.Response.AddExpense;
import com.alnovel.android.Networking.Response.GetExpensesSettl;
import com.alnovel.android.R;

import model.SplitUser;

import io.realm.RealmList;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class AddExpenseCallback implements Callback {
    final AddExpenseActivity expenseActivity;
    /**
     * Stamped on every settlement built here and handed to the settlement dialog after the write.
     */
    final String uid;

    AddExpenseCallback(AddExpenseActivity addExpenseActivity, String uid) {
        this.expenseActivity = addExpenseActivity;
        this.uid = uid;
    }

    /**
     * Network or conversion failure: the text comes from errorSubMessage on the cause, not from
     * the fixed heading used below.
     */
    public void onFailure(Call call, Throwable t) {
        // Views change only when the button and the progress bar both exist; the snackbar is shown
        // either way.
        if (this.expenseActivity.proceedButton != null && this.expenseActivity.progressBar != null) {
            this.expenseActivity.proceedButton.setVisibility(View.VISIBLE);
            this.expenseActivity.progressBar.setVisibility(View.GONE);
            this.expenseActivity.fragmentContainer.setVisibility(View.GONE);
        }
        this.expenseActivity.showSnackbar(
                this.expenseActivity.coordinatorLayout,
                this.expenseActivity.errorSubMessage(t),
                1, -1);
    }

    public void onResponse(Call call, Response response) {
        if (response.isSuccessful()) {
            if (((AddExpense) response.body()).getSuccess() == 1) {
                // One SplitObj is built before the loop and shared by every settlement in the
                // list.
                ArrayList list = new ArrayList();
                SplitObj splitObj = new SplitObj();
                RealmList splits = new RealmList();
                // Reads entries 0 and 1 of paidList, so it must hold at least two users; any later
                // entries are ignored. Amounts pass through BigDecimal before being stored as
                // doubles.
                UserPaidSplitObj userPaidSplitObj1 = new UserPaidSplitObj();
                userPaidSplitObj1.setPaidAm(new BigDecimal(((SplitUser) expenseActivity.paidList.get(0)).getPaidAmount()).doubleValue());
                userPaidSplitObj1.setSplitAm(new BigDecimal(((SplitUser) expenseActivity.paidList.get(0)).getSplitAmount()).doubleValue());
                userPaidSplitObj1.setUser_id(((SplitUser) expenseActivity.paidList.get(0)).getUserId());
                splits.add(userPaidSplitObj1);
                UserPaidSplitObj userPaidSplitObj2 = new UserPaidSplitObj();
                userPaidSplitObj2.setPaidAm(new BigDecimal(((SplitUser) expenseActivity.paidList.get(1)).getPaidAmount()).doubleValue());
                userPaidSplitObj2.setSplitAm(new BigDecimal(((SplitUser) expenseActivity.paidList.get(1)).getSplitAmount()).doubleValue());
                userPaidSplitObj2.setUser_id(((SplitUser) expenseActivity.paidList.get(1)).getUserId());
                splits.add(userPaidSplitObj2);
                splitObj.setPaidSplits(splits);
                splitObj.setCreatedBy(((SplitUser) expenseActivity.paidList.get(0)).getUserId());
                List expenses = ((AddExpense) response.body()).getExpenses();
                for (int i = 0; i < expenses.size(); i++) {
                    ExpenseSettlementObj expenseSettlementObj = new ExpenseSettlementObj();
                    expenseSettlementObj.setType(0);
                    expenseSettlementObj.setCurrencyCode(expenseActivity.currencyCode);
                    // The description is taken from the live field when the reply arrives, not
                    // when the request was sent, and it is not trimmed.
                    expenseSettlementObj.setDesc(expenseActivity.descEdit.getText().toString());
                    String mobile_no = (String) expenseActivity.app3.customPrefs.get("mobile_no", "");
                    int amount = expenseActivity.utils2.parseAmount(((GetExpensesSettl.Expenses) expenses.get(i)).getAmount());
                    // The sign depends on the stored mobile number: a parsed amount of 150 stays
                    // 150 when the row's to equals that number and becomes -150 otherwise.
                    if (mobile_no.equals(((GetExpensesSettl.Expenses) expenses.get(i)).getTo())) {
                        expenseSettlementObj.setAmount(amount);
                    } else {
                        expenseSettlementObj.setAmount(-amount);
                    }
                    expenseSettlementObj.setTimeAt(new Date());
                    expenseSettlementObj.setUid(this.uid);
                    expenseSettlementObj.setTo(((GetExpensesSettl.Expenses) expenses.get(i)).getTo());
                    expenseSettlementObj.setBy(((GetExpensesSettl.Expenses) expenses.get(i)).getBy());
                    expenseSettlementObj.setSplitObj(splitObj);
                    list.add(expenseSettlementObj);
                }
                // Realm runs the write on a background thread, then calls the success or error
                // handler.
                expenseActivity.realm2.executeTransactionAsync(
                        new AddExpenseTransaction(this, list),
                        new AddExpenseSuccess(this),
                        new AddExpenseError(this));
                // Returning here keeps the success path out of the error handling below.
                return;
            }
            // The body was parsed but its success flag is not 1, so the generic heading is shown.
            if (expenseActivity.proceedButton != null && expenseActivity.progressBar != null) {
                expenseActivity.proceedButton.setVisibility(View.VISIBLE);
                expenseActivity.progressBar.setVisibility(View.GONE);
                expenseActivity.fragmentContainer.setVisibility(View.GONE);
            }
            expenseActivity.showSnackbar(expenseActivity.coordinatorLayout,
                    expenseActivity.getResources().getString(R.string.errorSubHeading),
                    1,
                    -1);
        } else {
            // Non-2xx status: the body is not read.
            if (expenseActivity.proceedButton != null && expenseActivity.progressBar != null) {
                expenseActivity.proceedButton.setVisibility(View.VISIBLE);
                expenseActivity.progressBar.setVisibility(View.GONE);
                expenseActivity.fragmentContainer.setVisibility(View.GONE);
            }
            expenseActivity.showSnackbar(
                    expenseActivity.coordinatorLayout,
                    expenseActivity.getResources().getString(R.string.errorSubHeading),
                    1,
                    -1);
        }
    }
}
