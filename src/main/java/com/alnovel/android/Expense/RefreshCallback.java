/*
 * Handles the reply to the settlements sync request. A successful reply saves the sync timestamp,
 * then either just stops the spinner or writes the returned entries to Realm in a background
 * transaction. That transaction's success and error handlers finish the refresh. Each path that
 * updates the UI stops the spinner and re-enables swipe, and failures show an error snackbar.
 * silent suppresses only the "Entries Refreshed" message.
 */
package com.alnovel.android.Expense;

import com.alnovel.android.Networking.Response.GetExpensesSettl;
import com.alnovel.android.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class RefreshCallback implements Callback<GetExpensesSettl> {

    final ExpenseUserChatActivity expenseActivity;
    final String timestamp;
    /**
     * True for swipe refreshes.
     */
    final boolean silent;

    RefreshCallback(ExpenseUserChatActivity expenseActivity, String timestamp, boolean silent) {
        this.expenseActivity = expenseActivity;
        this.timestamp = timestamp;
        this.silent = silent;
    }

    @Override
    public void onFailure(Call<GetExpensesSettl> call, Throwable error) {
        if (!expenseActivity.isFinishing()) {
            expenseActivity.swipeRefresh.setRefreshing(false);
            expenseActivity.swipeRefresh.setEnabled(true);

            expenseActivity.showSnackbar(expenseActivity.coordinatorLayout, expenseActivity.errorSubMessage(error), 1, -1);
        }
    }

    @Override
    public void onResponse(Call<GetExpensesSettl> call, Response<GetExpensesSettl> response) {
        if (response.isSuccessful()) {

            // 1 means the sync worked: the timestamp captured before the request becomes the
            // starting point of the next request.
            if (response.body().getSuccess() == 1) {
                // Save Last Sync Timestamp
                expenseActivity.prefs.edit().putString("lastExpenseUpdatedTs", timestamp).apply();
                expenseActivity.prefs.edit().putBoolean("expenseSettl_fetched", true).apply();

                if (response.body().getExpenses_settl().size() == 0) {
                    expenseActivity.swipeRefresh.setRefreshing(false);
                    expenseActivity.swipeRefresh.setEnabled(true);
                    if (!silent)
                        expenseActivity.showSnackbar(expenseActivity.coordinatorLayout, "Entries Refreshed", 2, -1);
                } else {
                    // Save Sync data in db
                    String myMobileNo = (String) expenseActivity.app.customPrefs.getString("mobile_no", "");
                    expenseActivity.realm.executeTransactionAsync(new SaveSettlementsTransaction(this, response, myMobileNo), new RefreshSuccess(this), new RefreshError(this));
                }
            } else if (!expenseActivity.isFinishing()) {
                // -1 is handled like a sync that returned nothing: the mark advances and only the
                // success message can show.
                if (response.body().getSuccess() == -1) {
                    expenseActivity.prefs.edit().putString("lastExpenseUpdatedTs", timestamp).apply();
                    expenseActivity.prefs.edit().putBoolean("expenseSettl_fetched", true).apply();
                    if (!silent)
                        expenseActivity.showSnackbar(expenseActivity.coordinatorLayout, "Entries Refreshed", 2, -1);
                } else
                    expenseActivity.showSnackbar(expenseActivity.coordinatorLayout, expenseActivity.getResources().getString(R.string.errorSubHeading), 1, -1);

                expenseActivity.swipeRefresh.setRefreshing(false);
                expenseActivity.swipeRefresh.setEnabled(true);
            }
        } else if (!expenseActivity.isFinishing()) {
            expenseActivity.swipeRefresh.setRefreshing(false);
            expenseActivity.swipeRefresh.setEnabled(true);
            expenseActivity.showSnackbar(expenseActivity.coordinatorLayout, expenseActivity.getResources().getString(R.string.errorSubHeading), 1, -1);
        }
    }
}
