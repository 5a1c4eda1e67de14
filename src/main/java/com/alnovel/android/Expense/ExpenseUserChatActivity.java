/*
 * Shows the ledger of settlement entries between the current user and one other person, read from
 * Realm and kept live through change listeners. Startup waits for the shared user-name cache.
 * updateHeader fills the header from that cache and, on its first successful pass, starts the
 * async settlements query and the scroll listener. Each settlement change copies the results out
 * of Realm and recomputes per-currency balances in a background transaction. Those balances go
 * through amountsLiveData to the balance labels, and the Realm change set is turned into adapter
 * item notifications. A swipe re-syncs entries from the server through RefreshCallback.
 */
package com.alnovel.android.Expense;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alnovel.android.App;
import com.alnovel.android.BaseActivity;
import com.alnovel.android.ExpenseDataModel.ExpenseSettlementObj;
import com.alnovel.android.ExpenseDataModel.UserObj;
import com.alnovel.android.IndexListener;
import com.alnovel.android.Networking.Response.GetExpensesSettl;
import com.alnovel.android.R;
import com.alnovel.android.ApiClient;
import com.alnovel.android.Util.Utils;
import com.alnovel.android.Fragment.BaseBottomSheetDialogFragment;
import com.alnovel.android.widgets.ChatItemAnimator;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import com.alnovel.android.Expense.CacheEntry;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import json.AnalyticsTracker;

import retrofit2.Call;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpenseUserChatActivity extends BaseActivity implements View.OnClickListener, ChangeListener, ExpenseMarker, IndexListener {

    String className = this.getClass().getName();
    String prefsFileName = "MyPrefsFile";
    SharedPreferences prefs;

    ChangeListener chatListener;

    ExpenseMarker chatCallback;
    LinearLayout errorLayout;
    TextView errorText, errorTitleText;
    ImageView errorImage, noTransactionImage, closeButton, avatarImage;
    ExpenseChatAdapter chatAdapter;
    RecyclerView chatRecyclerView;
    CoordinatorLayout coordinatorLayout;
    Bundle extras;

    ExtendedFloatingActionButton fab;
    RealmResults userQuery;
    LinearLayoutManager layoutManager;
    TextView userNameText, mobileNumberText, newPaymentText;
    RealmResults settlementResults;
    Utils utils;

    TextView positiveAmountText, negativeAmountText, proceedText;

    RelativeLayout proceedButton;

    NameFormatter nameResolver = new NameFormatter();
    TextView initialsText;
    BaseBottomSheetDialogFragment settleBottomSheet;
    View closeExpenseView;
    SwipeRefreshLayout swipeRefresh;

    /**
     * Unmanaged copy of the current settlements, newest first. It is replaced wholesale on each
     * change, and both the adapter and the background uid search read it.
     */
    List settlementList = new ArrayList();

    /**
     * Other party's identifier. It is shown as the mobile number in the header and matched against
     * both "to" and "by" in every settlement query.
     */
    String otherUserId = "";
    /**
     * Uid of an entry to scroll to, taken from the launching intent. It is emptied after the first
     * scroll request so that later changes don't scroll again.
     */
    String targetUid = "";
    /**
     * Maps a currency code to a two-decimal balance string, e.g. "USD" -> "-20.00"; an empty map
     * means there is nothing to show.
     */
    MutableLiveData amountsLiveData = new MutableLiveData<>();
    String myMobileNo = "";
    String positiveAmountStr = "", negativeAmountStr = "";
    /**
     * 1 when the "To take" line is shown, -1 when "To pay" is shown, 0 when neither is; it is
     * passed to the settle sheet.
     */
    int amountSignValue = 0;
    int pendingScrollPosition = -1;
    /**
     * Runs when the async settlements query first delivers and after every later change. The
     * results are sorted newest first, so index 0 decides whether the ledger currently counts as
     * closed.
     */
    private OrderedRealmCollectionChangeListener<RealmResults> settlementListener =
            new OrderedRealmCollectionChangeListener<RealmResults>() {
                @Override
                public void onChange(RealmResults results, OrderedCollectionChangeSet changeSet) {
                    new Utils().hideLoader();
                    if (results.size() > 0) {
                        if (((ExpenseSettlementObj) results.get(0)).getClosed() == 1) {
                            closeExpenseView.setVisibility(View.GONE);
                            isClosed = true;
                        } else {
                            closeExpenseView.setVisibility(View.VISIBLE);
                            isClosed = false;
                        }
                        // Copied out of Realm so the list can be read from the worker thread in
                        // scrollToSelectedUser and is not updated underneath the adapter.
                        List items = realm.copyFromRealm(results);
                        loadBalances(otherUserId, items);
                        applyChangeSet(items, changeSet);
                        // Scrolls only on the first non-empty delivery after launch, because
                        // targetUid is emptied right after the request.
                        if (targetUid != null && !targetUid.isEmpty()) {
                            scrollToSelectedUser();
                            targetUid = "";
                        }
                    } else {
                        // With no entries, the observer is attached and given an empty map. Both
                        // amount strings stay empty and results are empty, so the label falls to
                        // "No Entries Created".
                        observeAmounts();
                        amountsLiveData.postValue(new HashMap());
                        updateListView();
                        closeExpenseView.setVisibility(View.INVISIBLE);
                    }
                }
            };
    /**
     * Mirrors the closed flag of the newest entry and chooses between the two "nothing owed"
     * messages in observeAmounts.
     */
    boolean isClosed = false;
    /**
     * Adapter position of the last update that landed far from the viewport; tapping the banner
     * scrolls there.
     */
    int changedPosition = 0;
    /**
     * Set once an adapter or the empty state has been set up; updateListView uses it to choose
     * between building and refreshing.
     */
    boolean listInitialized = false;
    /**
     * Updated on every scroll and compared with change indices to decide between auto-scrolling
     * and showing the banner.
     */
    int firstVisiblePosition = 0;
    boolean userDataLoaded = false;
    /**
     * Fills the application-wide name cache with every user except the current one, then refreshes
     * the header.
     */
    private OrderedRealmCollectionChangeListener<RealmResults> userListener =
            new OrderedRealmCollectionChangeListener<RealmResults>() {
                @Override
                public void onChange(RealmResults results, OrderedCollectionChangeSet changeSet) {

                    userDataLoaded = true;
                    if (app == null)
                        app = ((App) getApplicationContext());
                    if (app.cache == null)
                        app.cache = new HashMap();

                    // Only fill the cache on the initial load, not on incremental changes
                    if (results.size() > 0 && changeSet.getInsertions().length == 0 && changeSet.getDeletions().length == 0 && changeSet.getChanges().length == 0) {
                        for (int i = 0; i < results.size(); i++) {
                            // Users without an id are skipped because the id is the cache key.
                            if (((UserObj) results.get(i)).getUser_id() != null) {
                                CacheEntry cacheEntry = new CacheEntry();
                                cacheEntry.setNickName(((UserObj) results.get(i)).getNickN());
                                cacheEntry.setUserName(((UserObj) results.get(i)).getUserN());
                                cacheEntry.setInvited(((UserObj) results.get(i)).getInvited());
                                // The pending name is looked up by the id with every "-" removed,
                                // so "12-34" is looked up as "1234".
                                String pendingName = (String) app.pendingParams.get(((UserObj) results.get(i)).getUser_id().replace("-", ""));
                                cacheEntry.setDisplayName(pendingName);
                                app.cache.put(((UserObj) results.get(i)).getUser_id(), cacheEntry);
                            }
                        }
                    }

                    // Called on every delivery; updateHeader starts the settlements query only the
                    // first time it gets past its cache check.
                    updateHeader();
                }
            };

    /**
     * When the cache is null or empty, seeds it with the current user's number mapped to an entry
     * named "You", then starts the user query to add everyone else. Once the cache holds entries,
     * later calls do nothing.
     */
    @Override
    public void onIndexSelected(int index) {
        if (app.cache == null || app.cache.isEmpty()) {
            app.cache = new HashMap();
            myMobileNo = (String) app.customPrefs.getString("mobile_no", "");
            CacheEntry cacheEntry = new CacheEntry();
            cacheEntry.setUserName("You");
            cacheEntry.setDisplayName("You");
            cacheEntry.setNickName("You");
            app.cache.put(myMobileNo, cacheEntry);
            observeUserChanges();
        }
    }

    @Override
    public void onChange() {
        // Posting defers the scroll to position 0, the newest entry, until the code currently
        // running on this thread has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (chatRecyclerView != null) {
                    chatRecyclerView.smoothScrollToPosition(0);
                }
            }
        });

    }

    /**
     * Requests the entries changed since the saved sync mark. The timestamp is taken before the
     * request is sent and handed to RefreshCallback, which stores it as the new mark only after a
     * successful reply. calledBySwipe becomes the callback's silent flag.
     */
    public void fetchSettlements(boolean calledBySwipe) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        String timeAt = utils.getCurrentTimestamp();
        String lastExpense = prefs.getString("lastExpenseUpdatedTs", "");


        Call<GetExpensesSettl> call = ApiClient.createApi(getApplicationContext(), "").post_Refresh_Expenses_Settl(lastExpense);

        call.enqueue(new RefreshCallback(this, timeAt, calledBySwipe));
    }

    /**
     * Needs the shared cache to hold entries; otherwise it returns and waits for the next call
     * from onCreate or the user listener.
     */
    void updateHeader() {
        if (app.cache == null || app.cache.isEmpty())
            return;

        userNameText.setText(nameResolver.resolveDisplayName(app, otherUserId));
        mobileNumberText.setText(otherUserId);
        // The initial is the first character of the resolved name, so the name must be non-empty
        // or charAt throws.
        Character temp = userNameText.getText().toString().charAt(0);
        initialsText.setText(temp + "");

        // A null settlementResults marks a first pass: the query and the scroll listener are set
        // up only once, so repeated header refreshes don't register them twice.
        if (settlementResults == null) {
            observeSettlements();

            attachScrollListener();
        }
    }

    /**
     * Shows the spinner and disables swipe so a second pull cannot start an overlapping request.
     * RefreshCallback and its transaction handlers turn both back.
     */
    public void refreshExpenses(boolean calledBySwipe) {
        swipeRefresh.setRefreshing(true);
        swipeRefresh.setEnabled(false);
        try {
            fetchSettlements(calledBySwipe);
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches at most one observer, bound to this activity's lifecycle, because it is called on
     * every balance recomputation. The observer turns the currency map into the "To take" and "To
     * pay" labels.
     */
    void observeAmounts() {
        if (amountsLiveData != null && !amountsLiveData.hasObservers()) {
            amountsLiveData.observe(ExpenseUserChatActivity.this, new Observer<Map>() {
                @Override
                public void onChanged(Map value) {
                    String posAmount = "", negAmount = "";
                    for (Map.Entry<String, String> entry : ((Map<String, String>) value).entrySet()) {
                        String key = entry.getKey();
                        String val = entry.getValue();

                        // Each value is a decimal string such as "-20.00". Positives go to the "To
                        // take" line and negatives, without their sign, to "To pay"; zeros are
                        // dropped.
                        BigDecimal valDecimal = new BigDecimal(val);

                        // The key must be a code that Currency.getInstance accepts, or it throws
                        // IllegalArgumentException. The symbol it returns depends on the device's
                        // default locale.
                        String currencySymbol = Currency.getInstance(key).getSymbol();
                        if (valDecimal.compareTo(BigDecimal.ZERO) > 0) {
                            // Several currencies are joined with " + " in the map's iteration
                            // order. For example, {"EUR":"5.00","USD":"12.50"} gives the EUR
                            // symbol, a space and formatted 5.00, then " + " and the USD part.
                            if (!posAmount.isEmpty()) {
                                posAmount = posAmount + " + ";
                            }
                            posAmount = posAmount + currencySymbol + " " + utils.formatAmount(valDecimal.abs().toString());
                        } else if (valDecimal.compareTo(BigDecimal.ZERO) < 0) {
                            if (!negAmount.isEmpty()) {
                                negAmount = negAmount + " + ";
                            }
                            negAmount = negAmount + currencySymbol + " " + utils.formatAmount(valDecimal.abs().toString());
                        }

                    }
                    positiveAmountStr = posAmount;
                    negativeAmountStr = negAmount;

                    // With both lines empty, one of three messages is chosen: entries exist and
                    // the newest is closed; entries exist but no currency has a non-zero balance;
                    // or there are no entries at all.
                    if (positiveAmountStr.isEmpty() && negativeAmountStr.isEmpty()) {
                        if (settlementResults.size() > 0) {
                            if (isClosed)
                                positiveAmountText.setText("All Payment Entries are Clear");
                            else
                                positiveAmountText.setText("Nothing to Pay or Take");
                        } else {
                            positiveAmountText.setText("No Entries Created");
                        }
                        negativeAmountText.setVisibility(View.GONE);
                        positiveAmountText.setVisibility(View.VISIBLE);

                        positiveAmountText.setTextColor(getResources().getColor(R.color.colorPrimaryText));

                        positiveAmountText.setTypeface(typeface);
                        amountSignValue = 0;
                    } else {


                        if (!positiveAmountStr.isEmpty()) {
                            positiveAmountText.setTextColor(getResources().getColor(R.color.colorPrimaryText));
                            // "To take:  " is ten characters long, so start index 9 is the second
                            // space before the amounts, and the range passed to styleText runs
                            // from there to the end.
                            String text = "To take:  " + positiveAmountStr;

                            amountSignValue = 1;
                            positiveAmountText.setText(utils.styleText(text, 9, text.length(), getResources().getColor(R.color.colorPrimaryText), typeface, 4));

                            positiveAmountText.setVisibility(View.VISIBLE);
                        } else {
                            positiveAmountText.setVisibility(View.GONE);
                        }

                        if (!negativeAmountStr.isEmpty()) {
                            negativeAmountText.setTextColor(getResources().getColor(R.color.colorPrimaryText));
                            String text = "To pay:  " + negativeAmountStr;
                            // When both sides are non-empty this runs after the positive branch,
                            // so amountSignValue ends as -1.
                            amountSignValue = -1;

                            negativeAmountText.setText(utils.styleText(text, 8, text.length(), getResources().getColor(R.color.colorPrimaryText), typeface, 4));

                            negativeAmountText.setVisibility(View.VISIBLE);
                        } else {
                            negativeAmountText.setVisibility(View.GONE);
                        }

                        closeExpenseView.setVisibility(View.VISIBLE);
                    }

                }
            });
        }
    }

    void observeUserChanges() {
        // Async query of every stored user except the current user's own number; its results
        // arrive in userListener.
        userQuery = realm.where(UserObj.class).not().equalTo("user_id", myMobileNo).findAllAsync();
        userQuery.addChangeListener(userListener);
    }

    /**
     * Installs the new list in the adapter and turns Realm's change set into item-level
     * RecyclerView notifications. The first call builds the adapter and the layout manager; later
     * calls only swap the items.
     */
    void applyChangeSet(List items, OrderedCollectionChangeSet changeSet) {

        settlementList = items;

        if (chatAdapter == null) {
            //new adapter
            chatAdapter = new ExpenseChatAdapter(this, typeface, regularTypeface, this, otherUserId);
            layoutManager = new LinearLayoutManager(this);
            chatRecyclerView.setItemAnimator(new ChatItemAnimator());
            chatRecyclerView.setLayoutManager(layoutManager);
            chatRecyclerView.setAdapter(chatAdapter);
            errorLayout.setVisibility(View.GONE);
            chatAdapter.setItems(settlementList);

            listInitialized = true;
        } else {
            chatAdapter.setItems(items);
        }


        // Skip item notifications when the change set is empty
        if (changeSet.getInsertions() == null || changeSet.getInsertions().length != 0 || changeSet.getDeletions() == null || changeSet.getDeletions().length != 0 || (changeSet.getChanges() == null || changeSet.getChanges().length != 0)) {
            // Removals are notified from the last index down so that each removal does not shift
            // positions still to be notified. For deletions [2,5], 5 is notified first, then 2.
            if (changeSet.getDeletions() != null && changeSet.getDeletions().length != 0) {
                for (int i = changeSet.getDeletions().length - 1; i >= 0; i--) {
                    chatAdapter.notifyItemRemoved(changeSet.getDeletions()[i]);
                }
            }
            // If the reader is past position 1, a "New Entry" banner appears instead of moving the
            // list. At the top, an entry inserted at 0 is scrolled into view. At position 1
            // nothing happens.
            if (changeSet.getInsertions() != null && changeSet.getInsertions().length != 0) {
                for (int i = 0; i < changeSet.getInsertions().length; i++) {
                    chatAdapter.notifyItemInserted(changeSet.getInsertions()[i]);
                    if (firstVisiblePosition > 1) {
                        newPaymentText.setVisibility(View.VISIBLE);
                        newPaymentText.setText("New Entry");
                    } else if (firstVisiblePosition == 0) {
                        newPaymentText.setVisibility(View.GONE);
                        if (changeSet.getInsertions()[i] == 0) {
                            chatRecyclerView.smoothScrollToPosition(0);
                        }
                    }
                }
            }

            if (changeSet.getChanges() != null && changeSet.getChanges().length != 0) {
                for (int i = 0; i < changeSet.getChanges().length; i++) {
                    List payloads = new ArrayList();
                    // Payload 1 marks a row whose delBy is set and payload 2 a row whose updatedAt
                    // is set; both go to the adapter's payload bind. Any other change does a full
                    // rebind.
                    if (((ExpenseSettlementObj) items.get(changeSet.getChanges()[i])).getDelBy() != null && !((ExpenseSettlementObj) items.get(changeSet.getChanges()[i])).getDelBy().isEmpty()) {
                        payloads.add(0, 1);
                        chatAdapter.notifyItemChanged(changeSet.getChanges()[i], payloads);
                    } else if (((ExpenseSettlementObj) items.get(changeSet.getChanges()[i])).getUpdatedAt() != null) {
                        payloads.add(0, 2);
                        chatAdapter.notifyItemChanged(changeSet.getChanges()[i], payloads);
                    } else {
                        chatAdapter.notifyItemChanged(changeSet.getChanges()[i]);
                    }
                    // A change more than four rows from the first visible row shows the banner and
                    // remembers that row. With the first visible row at 10 and a change at 3, the
                    // gap is 7, so the banner appears and tapping it scrolls to 3.
                    if (firstVisiblePosition - (changeSet.getChanges()[i]) > 4 || firstVisiblePosition - (changeSet.getChanges()[i]) < -4) {
                        newPaymentText.setVisibility(View.VISIBLE);
                        newPaymentText.setText("Entry Updated");
                        changedPosition = changeSet.getChanges()[i];
                    } else {
                        if (firstVisiblePosition == 0) {
                            newPaymentText.setVisibility(View.GONE);
                            if (changeSet.getChanges()[i] == 0) {
                                chatRecyclerView.smoothScrollToPosition(0);
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Recomputes this user's per-currency balances in a background transaction, counting only
     * non-deleted entries newer than the latest closed one. balanceMap is filled in execute and
     * read in onSuccess, which Realm calls on the calling thread after execute finishes.
     */
    void loadBalances(String otherUser, List settlementList) {

        Map balanceMap = new HashMap();
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Latest closed settlement with this user; balances are summed from after it
                ExpenseSettlementObj latestClosedSettl = realm.where(ExpenseSettlementObj.class).beginGroup().equalTo("to", otherUser).or().equalTo("by", otherUser).endGroup().equalTo("closed", 1).sort("timeAt", Sort.DESCENDING).findFirst();

                // Returns one row per currency that still has live entries after the cut-off; each
                // of those codes is then summed separately.
                RealmResults<ExpenseSettlementObj> topN = querySettlements(realm, otherUser, latestClosedSettl);

                for (int idx = 0; idx < topN.size(); idx++) {
                    String currencyCode = topN.get(idx).getCurrencyCode();

                    long sum = 0;
                    // greaterThan is strict, so the closed entry itself is left out of the sum.
                    // When there is no closed entry, every live entry counts.
                    if (latestClosedSettl != null && latestClosedSettl.getTimeAt() != null)
                        sum = realm.where(ExpenseSettlementObj.class).beginGroup().equalTo("to", otherUser).or().equalTo("by", otherUser).endGroup().equalTo("currencyCode", currencyCode).greaterThan("timeAt", latestClosedSettl.getTimeAt()).isNull("delBy").sum("amount").longValue();
                    else
                        sum = realm.where(ExpenseSettlementObj.class).beginGroup().equalTo("to", otherUser).or().equalTo("by", otherUser).endGroup().equalTo("currencyCode", currencyCode).isNull("delBy").sum("amount").longValue();

                    // Sums are whole longs of the stored amounts: entries of 1500 and -250 give
                    // 1250.
                    balanceMap.put(currencyCode, sum);
                }

            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                Map amounts = new HashMap();


                for (Map.Entry<String, Long> entry : ((Map<String, Long>) balanceMap).entrySet()) {
                    String key = entry.getKey();
                    long val = entry.getValue();
                    BigDecimal valDecimal = new BigDecimal(val);
                    // Divides by 100 to two places, so 1250 becomes "12.50" and -250 becomes
                    // "-2.50". A long divided by 100 is exact at scale 2, so ROUND_UP never
                    // changes the digits.
                    valDecimal = valDecimal.divide(new BigDecimal(100), 2, BigDecimal.ROUND_UP);
                    amounts.put(key, valDecimal.toString());
                }

                // Makes sure an observer exists before posting; postValue delivers the map on the
                // main thread.
                observeAmounts();

                if (amountsLiveData != null) {
                    amountsLiveData.postValue(amounts);
                }
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {

            }
        });
    }

    /**
     * Async and newest first, so adapter position 0 is the latest entry and an insertion at 0 is a
     * new entry. The listener attached here is removed in onDestroy.
     */
    void observeSettlements() {
        settlementResults = realm.where(ExpenseSettlementObj.class).beginGroup().equalTo("to", otherUserId).or().equalTo("by", otherUserId).endGroup().sort("timeAt", Sort.DESCENDING).findAllAsync();
        settlementResults.addChangeListener(settlementListener);
    }

    /**
     * Searches on a worker thread for the entry whose uid matches and passes its position to
     * scrollHandler. If no entry matches, position 0 is used.
     */
    void scrollToSelectedUser() {
        // Captured before the thread starts because callers empty targetUid right after this
        // method returns.
        final String uidToFind = targetUid;
        new Thread(new Runnable() {
            public void run() {
                int pos = 0;
                if (settlementList != null && settlementList.size() > 0) {
                    for (int i = 0; i < settlementList.size(); i++) {
                        // Every entry needs a non-null uid here, or the equals call throws.
                        if (((ExpenseSettlementObj) settlementList.get(i)).getUid().equals(uidToFind)) {
                            pos = i;
                            break;
                        }
                    }
                }
                // Scroll to position
                Message uiMessage = scrollHandler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putInt("uid_pos", pos);
                uiMessage.setData(bundle);
                scrollHandler.sendMessage(uiMessage);
            }
        }).start();
    }

    /**
     * Created along with the activity on the main thread, so handleMessage runs there and may
     * touch views. Its pending messages are dropped in onDestroy.
     */
    public Handler scrollHandler = new Handler() {
        public void handleMessage(Message msg) {
            int pos = msg.getData().getInt("uid_pos");
            smoothScrollTo(pos);
        }
    };

    /**
     * Called from the settlements listener when the results are empty. On the first call it builds
     * the adapter if settlementList still holds entries, or shows the empty state otherwise. Later
     * calls refresh the existing adapter with a full data-set change.
     */
    void updateListView() {

        if (!listInitialized) {

            if (settlementList != null && settlementList.size() > 0) {
                errorLayout.setVisibility(View.GONE);
                chatAdapter = new ExpenseChatAdapter(this, typeface, regularTypeface, this, otherUserId);
                chatAdapter.setItems(settlementList);
                layoutManager = new LinearLayoutManager(this);
                chatRecyclerView.setItemAnimator(new ChatItemAnimator());
                chatRecyclerView.setLayoutManager(layoutManager);
                chatRecyclerView.setAdapter(chatAdapter);
                if (targetUid != null && !targetUid.isEmpty()) {
                    //scroll to user
                    scrollToSelectedUser();
                    targetUid = "";
                }

            } else {
                errorLayout.setVisibility(View.VISIBLE);
                noTransactionImage.setVisibility(View.VISIBLE);
                errorImage.setVisibility(View.GONE);

                errorText.setText("Payment Entries will be shown here");
                errorTitleText.setText("No Entries Created");
            }

            listInitialized = true;

        } else {

            if (settlementList != null && settlementList.size() > 0) {
                errorLayout.setVisibility(View.GONE);
                chatAdapter.setItems(settlementList);

                chatRecyclerView.setAdapter(chatAdapter);
                chatAdapter.notifyDataSetChanged();

                if (targetUid != null && !targetUid.isEmpty()) {
                    //scroll to user
                    scrollToSelectedUser();
                    targetUid = "";
                }
            } else {
                errorLayout.setVisibility(View.VISIBLE);
                noTransactionImage.setVisibility(View.VISIBLE);
                errorImage.setVisibility(View.GONE);

                errorText.setText("Payment Entries will be shown here");
                errorTitleText.setText("No Entries Created");
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fab:
                Intent intent = new Intent(getBaseContext(), AddExpenseActivity.class);
                Bundle bundle = new Bundle();
                // The add screen gets the other party's number, plus first_trans 2 when entries
                // already exist and 1 otherwise.
                bundle.putString("other_mob_no", otherUserId);
                if (settlementResults != null && settlementResults.size() > 0) {
                    bundle.putInt("first_trans", 2);
                } else {
                    bundle.putInt("first_trans", 1);
                }
                bundle.putString("lastAct", "ExpenseUserChat");
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.close:
                onBackPressed();
                break;
            case R.id.new_payment:
                newPaymentText.setVisibility(View.GONE);
                // Scrolls to the row stored by the last far-away update. Insertions don't set it,
                // so it stays 0 until an update does.
                smoothScrollTo(changedPosition);
                break;
            case R.id.close_expense:
                Bundle bundleSettle = new Bundle();
                bundleSettle.putInt("from", 44);
                if (settlementResults != null && settlementResults.size() > 0) {
                    bundleSettle.putInt("first_trans", 2);
                } else {
                    bundleSettle.putInt("first_trans", 1);
                }
                // The current balance map is sent as JSON together with both label strings. Before
                // any balance has been computed, "0" is sent instead.
                if (amountsLiveData.getValue() != null) {
                    AnalyticsTracker tracker = new AnalyticsTracker();
                    String valueJson = tracker.toJson(amountsLiveData.getValue());
                    bundleSettle.putString("amount", valueJson);
                    bundleSettle.putString("posAmountStr", positiveAmountStr);
                    bundleSettle.putString("negAmountStr", negativeAmountStr);
                } else {
                    bundleSettle.putString("amount", "0");
                }
                bundleSettle.putString("user_id", otherUserId);
                bundleSettle.putBoolean("is_close", true);
                bundleSettle.putInt("amountSigned", amountSignValue);
                settleBottomSheet = new BaseBottomSheetDialogFragment();
                settleBottomSheet.setArguments(bundleSettle);
                settleBottomSheet.setCancelable(true);
                settleBottomSheet.show(getSupportFragmentManager(), "baseBottomsheetDialogFragment");
                break;
            default:
                break;
        }
    }


    /**
     * Order matters here: realm, utils and prefs must exist before bindViews and updateHeader use
     * them, and app must be set before updateHeader reads its cache.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense_user_chat);

        if (realm == null) {
            realm = Realm.getDefaultInstance();
        }
        utils = new Utils();
        prefs = getSharedPreferences(prefsFileName, 0);
        getWindow().setStatusBarColor(Color.parseColor("#ffe0d2"));

        chatListener = this;
        chatCallback = this;

        settleBottomSheet = new BaseBottomSheetDialogFragment();

        app = ((App) getApplicationContext());

        bindViews();

        extras = getIntent().getExtras();

        setContactsListener(this);

        if (extras != null && extras.containsKey("other_user_id")) {
            otherUserId = extras.getString("other_user_id");
            // Optional uid of the entry to scroll to once the list loads.
            targetUid = extras.getString("uid");

            // Does nothing until the shared cache holds entries.
            updateHeader();
        }

    }

    /**
     * Detaches the settlements listener and drops queued scroll messages so neither reaches a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (settlementResults != null)
            settlementResults.removeAllChangeListeners();
        try {
            scrollHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            //Nothing
        }
        super.onDestroy();
    }

    /**
     * Stores the new intent for getIntent; the header and the queries keep the values read in
     * onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }


    /**
     * Finds the views, wires the clicks and swipe-to-refresh, and styles the header and the
     * button. It relies on utils being created before it runs.
     */
    void bindViews() {
        coordinatorLayout = findViewById(R.id.coordinatorlayout);
        initialsText = (TextView) findViewById(R.id.initials);
        mobileNumberText = (TextView) findViewById(R.id.mobilenumber);
        closeButton = (ImageView) findViewById(R.id.close);
        userNameText = findViewById(R.id.user_name);
        errorLayout = findViewById(R.id.error_layout);
        noTransactionImage = (ImageView) findViewById(R.id.no_transaction);
        errorImage = (ImageView) findViewById(R.id.error_img);
        errorText = findViewById(R.id.error_text);
        errorTitleText = findViewById(R.id.error_title);
        chatRecyclerView = findViewById(R.id.chatrecyclerview);

        fab = findViewById(R.id.fab);
        closeExpenseView = findViewById(R.id.close_expense);
        newPaymentText = findViewById(R.id.new_payment);
        swipeRefresh = findViewById(R.id.swipeToRefresh);
        avatarImage = findViewById(R.id.img);
        positiveAmountText = findViewById(R.id.positiveAmount);
        negativeAmountText = findViewById(R.id.negativeAmount);
        // The proceed button and its label sit inside the close-expense view, so they are looked
        // up there.
        proceedButton = closeExpenseView.findViewById(R.id.proceed_button);
        proceedText = closeExpenseView.findViewById(R.id.proceed_tv);

        fab.setOnClickListener(this);
        closeExpenseView.setOnClickListener(this);
        newPaymentText.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        errorTitleText.setTypeface(typeface);
        userNameText.setTypeface(typeface);
        newPaymentText.setTypeface(typeface);

        swipeRefresh.setColorSchemeResources(R.color.colorAccent);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                                              @Override
                                              public void onRefresh() {
                                                  // Swipe refreshes pass true, which RefreshCallback
                                                  // treats as silent, so the "Entries Refreshed"
                                                  // message is skipped.
                                                  refreshExpenses(true);
                                              }
                                          }

        );
        utils.setGradientBackground(this, proceedButton, "#ffa075", "#ffa075", 10, 1);
        utils.setGradientBackground(this, avatarImage, "#ffa075", "#ffa075", 100, 1);

        proceedText.setTextColor(getResources().getColor(R.color.white));
        proceedText.setText("Clear Up");
    }


    /**
     * Returns one non-deleted entry per currency code. When the closed entry has a timeAt, only
     * entries after it are considered. The given realm must belong to the current thread; here it
     * is the transaction's realm.
     */
    public RealmResults querySettlements(Realm realm, String otherUser, ExpenseSettlementObj latestClosedSettl) {
        RealmResults<ExpenseSettlementObj> topN;
        if (latestClosedSettl != null && latestClosedSettl.getTimeAt() != null)
            topN = realm.where(ExpenseSettlementObj.class).beginGroup().equalTo("to", otherUser).or().equalTo("by", otherUser).endGroup().greaterThan("timeAt", latestClosedSettl.getTimeAt()).isNull("delBy").distinct("currencyCode").findAll();
        else
            topN = realm.where(ExpenseSettlementObj.class).beginGroup().equalTo("to", otherUser).or().equalTo("by", otherUser).endGroup().isNull("delBy").distinct("currencyCode").findAll();

        return topN;
    }

    /**
     * Keeps firstVisiblePosition in step with the list so applyChangeSet can tell whether the
     * reader is at the top.
     */
    public void attachScrollListener() {
        chatRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                firstVisiblePosition = pastVisiblesItems;

                if (firstVisiblePosition == settlementList.size()) {
                    if (newPaymentText != null) {
                        newPaymentText.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * SNAP_TO_START puts the target row at the top of the list rather than at the nearest edge. It
     * needs layoutManager, which exists only after an adapter has been built.
     */
    void smoothScrollTo(int position) {
        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(this) {
            @Override
            protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };

        smoothScroller.setTargetPosition(position);
        layoutManager.startSmoothScroll(smoothScroller);
    }


}
