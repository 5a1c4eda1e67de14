/*
 * Drives the main expense screen. It lists one row for each other user with that user's balance in
 * each currency, and it shows the summed amounts the current user has to pay and to take.
 * Settlements come from the server into Realm, and four async Realm queries (users, settlements
 * grouped by receiver, settlements grouped by payer, and all settlements) feed change listeners.
 * Those listeners fill a shared name cache, the settlementMap of the latest settlement per
 * counterpart, and the expenses map of rows. The list is drawn only after the user query and both
 * counterpart queries have delivered. Amounts are then worked out per change set through
 * computeAmounts, accumulateAmounts and computeTotals, and two LiveData observers render the
 * totals. The screen also manages the search and profile overlays, double back to exit, the
 * notification-permission bar, and a broadcast that resumes a postponed contacts sync.
 */
package com.alnovel.android.Expense;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alnovel.android.ApiClient;
import com.alnovel.android.App;
import com.alnovel.android.BaseActivity;
import com.alnovel.android.Currency2;
import com.alnovel.android.ExpenseDataModel.ExpenseSettlementObj;
import com.alnovel.android.ExpenseDataModel.UserObj;
import com.alnovel.android.Fragment.BaseBottomSheetDialogFragment;
import com.alnovel.android.Fragment.ProfileFragment;
import com.alnovel.android.Fragment.TransactionSearchFragment;
import com.alnovel.android.IndexListener;
import com.alnovel.android.Networking.Response.GetExpensesSettl;
import com.alnovel.android.Networking.Response.GetFriendsNames;
import com.alnovel.android.R;
import com.alnovel.android.RetrofitApisClass;
import com.alnovel.android.Util.Utils;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.net.ConnectException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.alnovel.android.Expense.CacheEntry;
import model.ExpenseItem;
import models.Login;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Also receives clicks on its own views and IndexListener callbacks. onIndexSelected ignores the
 * position it is given and starts loadCurrentUser.
 */
public class ExpenseMainActivity extends BaseActivity implements View.OnClickListener, IndexListener {

    /**
     * Name of the SharedPreferences file opened in onCreate. It holds the fetch flags, the last
     * update timestamp, the notification-permission flag, the login flag and the currency data
     * version read below.
     */
    String prefsFileName = "MyPrefsFile";
    /**
     * Realm instance of the main thread, opened in onCreate. Every query, async transaction and
     * copyFromRealm call here goes through it, so the change listeners attached to its results are
     * called on this thread.
     */
    Realm realm3;
    InputMethodManager inputMethodManager;
    ImageView closeIcon, searchIcon, activityIcon, profileIcon;
    CoordinatorLayout coordinatorLayout;
    /**
     * Maps a counterpart user id to the ExpenseSettlementObj kept as that user's latest
     * settlement. mergeResults and onSettlementChanged fill it. buildItems reads it to set each
     * row's type, description, creator, updater, closed flag, parties and time.
     */
    LinkedHashMap settlementMap = new LinkedHashMap();
    RecyclerView recyclerView;
    TextView amountUserGet, amountUserPay, youPayLabel, youTakeLabel;
    String tag = "ExpenseMainActivity";
    RelativeLayout mainLayout2, searchLayout, proceedButton;
    FrameLayout frameLayout;
    ProgressBar progressBar;
    /**
     * The current user's id, read from customPrefs in loadCurrentUser and empty until then. Every
     * Realm query that excludes the current user is built after that assignment.
     */
    String myMobileNo = "";
    String productId, packageName2, purchasedToken;
    LinearLayoutManager layoutManager;
    SwipeRefreshLayout swipeRefresh;
    SharedPreferences prefs3;
    /**
     * The live results of the async queries. toExpenseResults and byExpenseResults are replaced by
     * their listeners with each new delivery, and mergeResults walks them. generalResults covers
     * every settlement and is used for change tracking.
     */
    RealmResults<ExpenseSettlementObj> toExpenseResults, byExpenseResults, generalResults;
    RealmResults<UserObj> userResults;
    ExtendedFloatingActionButton fab;
    ExpenseAllUserAdapter adapter;
    /**
     * True when the first settlement download is left to the app-wide sync (nothing fetched yet
     * and retryDelay == 1). In that case onSyncStatus registers the listeners or draws an error
     * header, instead of only stopping the refresh spinner.
     */
    boolean loadingFromCache;
    Utils utils4;
    /**
     * Provides compareDates, which picks the latest settlement per counterpart, and
     * resolveDisplayName, which breaks time ties in sortEntries.
     */
    NameFormatter timeComparator;
    Bundle extras;
    TransactionSearchFragment expenseSearchFragment;
    ProfileFragment profileFragment;
    App app5;
    /**
     * notifPermissionAsked mirrors the "notif_permission_asked" pref: it is 1 once a permission
     * answer has been recorded and 0 otherwise.
     */
    int counter = 0, notifPermissionAsked = 0;
    RelativeLayout allowNotifContainer;
    LinearLayout mainScreenPart;
    TextView allowNotifTitle, allowNotifText, proceedText;
    /**
     * A single sheet instance reused by showErrorDialog; its arguments are replaced on each show.
     */
    BaseBottomSheetDialogFragment errorSheet = new BaseBottomSheetDialogFragment();
    String productDesc;
    /**
     * Filled by loadCurrencies with Currency2 entries (code, name, symbol) and written to Realm by
     * saveCurrencies.
     */
    ArrayList currencies = new ArrayList();
    /**
     * Token details parsed from the app prefs as JSON in onCreate. The default "[]" gives an empty
     * list.
     */
    public ArrayList<Login.googleBillingTokenDetls> googleBillingTokens = new ArrayList<>();
    /**
     * Set by the first back press on the main list. A second press while it is still true leaves
     * through the default back handling.
     */
    boolean backPressedOnce = false;

    /**
     * Main-thread handler that clears backPressedOnce 2000 ms after the first back press.
     * onDestroy removes any runnable still pending.
     */
    private Handler handler  = new Handler();

    /**
     * Posted by handleBack after the first back press. When it runs, the double-press window
     * closes.
     */
    private final Runnable exitResetRunnable = new Runnable() {
        @Override
        public void run() {
            backPressedOnce = false;
        }
    };

    /**
     * elapsedRealtime of the last click that onClick accepted. It is used to drop clicks that come
     * less than 1000 ms apart.
     */
    private long lastClickTime = 0;

    /**
     * User ids of the last user delivery, in result order, used to resolve deletion indices.
     */
    private List<String> previousUserIds = new ArrayList<>();

    /**
     * Copy of the last settlement delivery, used to resolve deletion indices.
     */
    private List<ExpenseSettlementObj> previousGeneralObjs = new ArrayList<>();

    /**
     * Keeps app5.cache, which maps a user id to a CacheEntry of names, in step with the UserObj
     * query. On the first, all-empty change set it fills the cache for every user and hands over
     * to maybeFetchMore. On later change sets it applies deletions, insertions and changes, adds a
     * placeholder row for each cached user that has no row yet, and redraws with type 0.
     */
    private OrderedRealmCollectionChangeListener<RealmResults<UserObj>> usersChangeListener = new OrderedRealmCollectionChangeListener<RealmResults<UserObj>>() {
        @Override
        public void onChange(RealmResults<UserObj> results, OrderedCollectionChangeSet changeSet) {
            Log.d(tag, "userChangeListener results.size(): " + results.size());
            // Set even when the query returns no users, so an empty user table does not hold
            // maybeFetchMore back.
            userLoaded = true;
            // Falls back to the application context when app5 is still null.
            if (app5 == null) {
                app5 = (App) getApplicationContext();
            }
            if (app5.cache == null) {
                app5.cache = new HashMap<>();
            }
            if (results.size() > 0) {
                // An all-empty change set comes with the first result delivery. In later sets,
                // insertion and change indices refer to this results list, while deletion indices
                // refer to the previous one.
                if (changeSet.getInsertions().length == 0 && changeSet.getDeletions().length == 0 && changeSet.getChanges().length == 0) {

                    for (int i = 0; i < results.size(); i++) {

                        // Users with a null id get no cache entry.
                        if (results.get(i).getUser_id() != null) {
                            CacheEntry cacheEntry = new CacheEntry();
                            cacheEntry.setNickName(results.get(i).getNickN());
                            cacheEntry.setUserName(results.get(i).getUserN());
                            cacheEntry.setInvited(results.get(i).getInvited());
                            // pendingParams is keyed by the id with every "-" removed. For
                            // example, the id "12-34" looks up "1234" for the contact name.
                            String id = results.get(i).getUser_id().replace("-", "");
                            String contactName = (String) app5.pendingParams.get(id);
                            cacheEntry.setContactName(contactName);
                            // The cache key keeps the original id with its dashes; only the
                            // pendingParams lookup uses the stripped form.
                            app5.cache.put(results.get(i).getUser_id(), cacheEntry);
                        }
                    }

                    // Null arguments send maybeFetchMore to mergeResults. That happens only once
                    // both settlement queries have also delivered, and mergeResults then builds
                    // the rows and redraws.
                    maybeFetchMore(null,null,-1);
                } else {
                    if (changeSet.getDeletions().length > 0) {
                        for (int k = 0; k < changeSet.getDeletions().length; k++) {
                            // Deletion indices point into the list as it was before this change.
                            // They are therefore resolved against previousUserIds, the ids saved
                            // at the end of the previous call.
                            if(app5.cache.containsKey(previousUserIds.get(changeSet.getDeletions()[k]))) {
                                app5.cache.remove(previousUserIds.get(changeSet.getDeletions()[k]));
                            }
                        }
                    }

                    if (changeSet.getInsertions().length > 0) {
                        for (int j = 0; j < changeSet.getInsertions().length; j++) {

                            // Inserted and changed users get a freshly built entry. It replaces
                            // any null-name placeholder entry that the settlement code may have
                            // stored under the same id.
                            CacheEntry cacheEntry = new CacheEntry();
                            cacheEntry.setNickName(results.get(changeSet.getInsertions()[j]).getNickN());
                            cacheEntry.setUserName(results.get(changeSet.getInsertions()[j]).getUserN());
                            cacheEntry.setInvited(results.get(changeSet.getInsertions()[j]).getInvited());
                            String id = results.get(changeSet.getInsertions()[j]).getUser_id().replace("-", "");
                            String contactName = (String) app5.pendingParams.get(id);
                            cacheEntry.setContactName(contactName);
                            app5.cache.put(results.get(changeSet.getInsertions()[j]).getUser_id(), cacheEntry);
                        }
                    }

                    if (changeSet.getChanges().length > 0) {
                        for (int l = 0; l < changeSet.getChanges().length; l++) {

                            CacheEntry cacheEntry = new CacheEntry();
                            cacheEntry.setNickName(results.get(changeSet.getChanges()[l]).getNickN());
                            cacheEntry.setUserName(results.get(changeSet.getChanges()[l]).getUserN());
                            cacheEntry.setInvited(results.get(changeSet.getChanges()[l]).getInvited());
                            String id = results.get(changeSet.getChanges()[l]).getUser_id().replace("-", "");
                            String contactName = (String) app5.pendingParams.get(id);
                            cacheEntry.setContactName(contactName);
                            app5.cache.put(results.get(changeSet.getChanges()[l]).getUser_id(), cacheEntry);
                        }
                    }

                    // Adds a placeholder row for every cached user who still has none, so users
                    // without any settlement also appear in the list.
                    if (app5.cache != null) {
                        Iterator<String> keys = app5.cache.keySet().iterator();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (key != null) {
                                // Rows exist only for other users. The current user's id is
                                // skipped even though its "You" entry sits in the cache.
                                if (!expenses.containsKey(key) && !key.equals(myMobileNo)) {
                                    ExpenseItem expenseItem = new ExpenseItem();
                                    expenseItem.setUserId(key);
                                    SimpleDateFormat format
                                            = new SimpleDateFormat(
                                            "yyyy-MM-dd'T'HH:mm:ss.SSS",
                                            Locale.ENGLISH);
                                    try {
                                        // All placeholder rows share this fixed date. sortEntries
                                        // therefore puts them after any row with a later
                                        // settlement time and orders them by display name among
                                        // themselves.
                                        Date date = format.parse("1992-08-29T01:00:00.000");
                                        expenseItem.setTimeAt(date);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    // Empty keys are kept out of expenses; sortEntries would drop
                                    // them in any case.
                                    if (!key.isEmpty()) {
                                        Log.d(tag, "first->>>" + key);
                                        expenses.put(key, expenseItem);
                                    }

                                }
                            }
                        }
                        Log.d(tag, "");
                        // Type 0 matches none of the header types 2 to 5, so the list is rebuilt
                        // and sorted but no status header is added.
                        updateList(null,null,0);
                    }
                }

            }
            // Saved after processing, so the next delivery can resolve its deletion indices
            // against this order.
            previousUserIds.clear();
            for (UserObj userObj : results) {
                previousUserIds.add(userObj.getUser_id());
            }
        }
    };

    /**
     * Watches every settlement. A delivery with real changes goes through onSettlementChanged. An
     * empty table after a completed server fetch resets both totals to zero in the default
     * currency and redraws with the type 2 header.
     */
    private OrderedRealmCollectionChangeListener<RealmResults<ExpenseSettlementObj>> generalChangeListener = new OrderedRealmCollectionChangeListener<RealmResults<ExpenseSettlementObj>>() {

        @Override
        public void onChange(RealmResults<ExpenseSettlementObj> results, OrderedCollectionChangeSet changeSet) {
            Log.d(tag, "generalChangeListener: results.size():->" + results.size());
            // The empty-table case is handled only after the first fetch has completed, so a table
            // that is still empty during loading does not draw the type 2 header early.
            if(results.size() > 0) {
                // A delivery with no changes, such as the first one, is left to the counterpart
                // listeners and maybeFetchMore.
                if (changeSet.getInsertions().length != 0 || changeSet.getDeletions().length != 0 || changeSet.getChanges().length != 0) {
                    Log.d(tag, "");
                    // copyFromRealm returns detached copies in the same order as results, so the
                    // change-set indices apply to the list unchanged.
                    List<ExpenseSettlementObj> expenseSettlementObjs = realm3.copyFromRealm(results);
                    onSettlementChanged(expenseSettlementObjs, changeSet);
                }
            }else{

                if(prefs3.getBoolean("expenseSettl_fetched",false)){
                    // Sets both labels to 0 in the default currency before the redraw.
                    setCurrencyTotals();
                    Log.d(tag, "");
                    // maybeFetchMore acts only once all three queries have delivered. It then
                    // merges the counterpart results and redraws.
                    maybeFetchMore(null,null,-1);
                    updateList(null,null,2);
                }
            }
            // Updated only after onSettlementChanged has run. buildItems, computeAmounts and
            // computeTotals run synchronously inside that call and read the previous snapshot to
            // resolve deletion indices, so updating this field first would make them read the
            // wrong objects.
            previousGeneralObjs = realm3.copyFromRealm(results);

        }
    };

    /**
     * Each flag becomes true on the first delivery of its query and stays true. maybeFetchMore
     * waits for all three; onSettlementChanged and mergeResults wait for the two settlement flags.
     */
    boolean toExpenseLoaded = false,byExpenseLoaded = false,userLoaded = false;

    /**
     * Receives one settlement for each other user who appears as a receiver, sorted newest first.
     * It stores the delivery and passes a detached copy to maybeFetchMore. When both counterpart
     * queries are empty, nothing further happens here.
     */
    private OrderedRealmCollectionChangeListener<RealmResults<ExpenseSettlementObj>> toExpenseChangeListener = new OrderedRealmCollectionChangeListener<RealmResults<ExpenseSettlementObj>>() {

        @Override
        public void onChange(RealmResults<ExpenseSettlementObj> results, OrderedCollectionChangeSet changeSet) {
            Log.d(tag, "toExpenseChangeListener results.size(): " + results.size());
            Utils utils = new Utils();
            utils.prepare();
            toExpenseLoaded = true;
            // byExpenseResults is assigned in registerRealmListeners before any callback can run,
            // so it is not null here, though it may still be loading.
            if(results.size() > 0 || byExpenseResults.size() > 0) {
                // The stored results are what mergeResults walks on the next merge.
                toExpenseResults = results;
                List<ExpenseSettlementObj> expenseSettlementObjs = realm3.copyFromRealm(results);
                maybeFetchMore(expenseSettlementObjs,changeSet,1);
            }
        }
    };

    /**
     * Same as the receiver listener, but for other users who appear as the payer.
     */
    private OrderedRealmCollectionChangeListener<RealmResults<ExpenseSettlementObj>> byExpenseChangeListener = new OrderedRealmCollectionChangeListener<RealmResults<ExpenseSettlementObj>>() {

        @Override
        public void onChange(RealmResults<ExpenseSettlementObj> results, OrderedCollectionChangeSet changeSet) {
            Log.d(tag, "byExpenseChangeListener results.size(): " + results.size());
            Utils utils = new Utils();
            utils.prepare();
            byExpenseLoaded = true;
            // toExpenseResults is assigned in registerRealmListeners before this can run, so it is
            // not null here.
            if(results.size() > 0 || toExpenseResults.size() > 0) {
                byExpenseResults = results;
                List<ExpenseSettlementObj> expenseSettlementObjs = realm3.copyFromRealm(results);
                maybeFetchMore(expenseSettlementObjs,changeSet,2);
            }
        }
    };

    /**
     * Maps a row key to its ExpenseItem, in display order. Keys are user ids, "HEADER" for the
     * section header and "HEADER_NO_TRANS" for the status header. The values are copied into items
     * each time the list is redrawn.
     */
    LinkedHashMap expenses = new LinkedHashMap();
    int itemCount = 0;
    /**
     * Maps a currency code to a summed signed balance. paidTotals takes the negative balances and
     * receivedTotals the rest, both in the stored amount units that the observers divide by 100.
     */
    Map<String, Long> receivedTotals = new HashMap<String, Long>();
    Map<String, Long> paidTotals = new HashMap<String, Long>();

    /**
     * False until the first adapter is created and attached. The first draw creates the adapter;
     * later draws only refill items and notify.
     */
    boolean adapterReady = false;
    ArrayList extraItems = new ArrayList();
    /**
     * The single list handed to the adapter. It is cleared and refilled from expenses rather than
     * replaced, so the adapter and the search fragment receive the same instance each time.
     */
    ArrayList items = new ArrayList();
    /**
     * Carry paidTotals and receivedTotals to the observers registered in observeTotals.
     */
    MutableLiveData payTotalsLiveData = new MutableLiveData();
    MutableLiveData receivedTotalsLiveData = new MutableLiveData();
    /**
     * Maps a user id to a map of currency code to amount, as last computed by computeTotals.
     * accumulateAmounts reads it as each user's previous balance.
     */
    LinkedHashMap previousSettlements = new LinkedHashMap();

    /**
     * Guards observeSyncState so that app5.userLiveData gets only one observer from this activity.
     */
    boolean syncObserved = false;
    /**
     * syncSkipped and pendingSync are set together in onCreate when the purchase state is not 1.
     * loadCurrentUser then skips its own type 4 redraw, and the broadcast receiver later runs the
     * postponed contacts fetch.
     */
    boolean syncSkipped = false;
    boolean pendingSync = false;


    /**
     * Handles the local "update_memvalidity_ui" broadcast. It refreshes the membership status in
     * the adapter and starts the contacts fetch that onCreate postponed, asking for the permission
     * first when it is missing.
     */
    private BroadcastReceiver updateReceiver=new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if(adapter!=null) {
                adapter.updateMembershipStatus(getBaseContext());
            }
            if (pendingSync) {
                // Cleared before fetching, so a later broadcast does not start the fetch again.
                pendingSync = false;
                if (hasContactsPermission()) {
                    fetchContacts(0);
                } else {
                    requestContactsPermission();
                }
            }
        }
    };

    /**
     * Flags shared between the two total observers. payFallbackPending is set by the received
     * observer when it has nothing to show, and asks the pay observer to fill the received label
     * with 0 in its own symbol. receivedFallbackPending works the other way round.
     */
    boolean payFallbackPending = false;
    boolean receivedFallbackPending = false;
    /**
     * Symbol of the first non-zero currency shown on each side. applyChanges clears both before
     * posting new totals, and the observers fill them again.
     */
    String payCurrencySymbol = "";
    String receivedCurrencySymbol = "";

    /**
     * Redraws the list. Type 1 means settlement data changed: it goes through buildItems and
     * applyChanges, and applyChanges redraws later. Any other type redraws at once and adds a
     * "HEADER_NO_TRANS" row for types 2 to 5. Callers pass 2 when the server reports nothing or
     * the table is empty after a fetch, 3 on an error, 5 on a ConnectException or sync status 4, 4
     * from onCreate and loadCurrentUser, and 0 from the user listener.
     */
    void updateList(List<ExpenseSettlementObj> expenseSettlementObjs, OrderedCollectionChangeSet changeSet, int type) {
        Log.d(tag, "type:::::" + type + "::::::::" + adapterReady);

        // First draw: the section header is added and the adapter is created here, unless type 1
        // leaves that to applyChanges.
        if(!adapterReady) {
            // Called on every draw until the adapter exists. Putting an existing key into a
            // LinkedHashMap keeps its first position, so the section header stays where it was
            // first inserted.
            addSectionHeader();
            if (type == 1) {
                buildItems(expenseSettlementObjs, changeSet);
                applyChanges(expenseSettlementObjs, changeSet, type);
            } else {
                if (type == 2 || type == 3 || type == 4 || type == 5) {
                    addHeader(type);
                }
                // Runs after addHeader, so a freshly added status header is dropped at once when
                // user rows already exist.
                removeNoTransHeader();
                adapter = new ExpenseAllUserAdapter(ExpenseMainActivity.this, typeface, regularTypeface, this);

                if (items != null) {
                    items.clear();
                    // items is rebuilt from expenses in key order, so a row's adapter position
                    // equals its index among the keys of expenses. onActivityResult relies on
                    // this.
                    items.addAll(new ArrayList(expenses.values()));
                }
                adapter.setItems(items);
                updateSearchFragment(items);

                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(adapter);

                // Set only after the adapter is attached, so later calls take the refresh branch
                // and notify this adapter.
                adapterReady = true;
                progressBar.setVisibility(View.GONE);
            }
        }else {
            if (type == 1) {
                buildItems(expenseSettlementObjs, changeSet);
                applyChanges(expenseSettlementObjs, changeSet, type);

            } else {
                if (type == 2 || type == 3 || type == 4 || type == 5) {
                    addHeader(type);
                }
                removeNoTransHeader();
                // Sorted before copying, so the new header and any reordered rows reach the
                // adapter in display order.
                sortEntries();

                if (items != null) {
                    items.clear();
                    items.addAll(new ArrayList(expenses.values()));
                }
                adapter.setItems(items);
                updateSearchFragment(items);
                // A full notify is used because items was refilled from scratch.
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Drops the "no transactions" header once any real user entry exists
    void removeNoTransHeader(){

        // A single key that passes utils4.isUserId is enough to drop the status header; the loop
        // stops at the first such key.
        if (expenses.containsKey("HEADER_NO_TRANS")) {
            boolean allRemovable = false;
            Iterator<String> keys = expenses.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                if(utils4.isUserId(key)){
                    allRemovable = true;
                    break;
                }
            }
            if(allRemovable){
                expenses.remove("HEADER_NO_TRANS");
            }
        }
    }

    /**
     * Binds the main-screen views and their listeners. It must run after onCreate has assigned
     * fab, because it starts by setting fab's click listener.
     */
    void initViews(){

        Log.d(tag, "initview start: " + System.currentTimeMillis());

        closeIcon = (ImageView) findViewById(R.id.close);
        profileIcon = (ImageView) findViewById(R.id.profile);
        frameLayout = (FrameLayout) findViewById(R.id.framelayout);
        searchLayout = (RelativeLayout) findViewById(R.id.searchlayout);
        searchIcon = (ImageView) findViewById(R.id.search);
        activityIcon = (ImageView) findViewById(R.id.activity);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorlayout);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        amountUserGet = (TextView) findViewById(R.id.amount_user_get);
        amountUserPay = (TextView) findViewById(R.id.amount_user_pay);
        youPayLabel = (TextView) findViewById(R.id.t1);
        youTakeLabel = (TextView) findViewById(R.id.t2);
        mainLayout2 = (RelativeLayout) findViewById(R.id.alayout);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeToRefresh);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens AddExpenseActivity with "lastAct" set to this screen's name.
                Intent addExpenseIntent = new Intent(getBaseContext(), AddExpenseActivity.class);
                Bundle bundle = new Bundle();
                bundle .putString("lastAct","ExpenseMainActivity");
                addExpenseIntent.putExtras(bundle);
                startActivity(addExpenseIntent);
            }
        });

        swipeRefresh.setColorSchemeResources(R.color.colorAccent);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // show the loading view.
                swipeRefresh.setRefreshing(true);

                // refreshExpenses stops the spinner itself in its response and failure callbacks.
                try {
                    refreshExpenses();
                } catch (CertificateException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (KeyStoreException e) {
                    e.printStackTrace();
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        // The search, activity, frame and profile views share onClick, which also applies the 1000
        // ms click debounce.
        searchIcon.setOnClickListener(this);
        activityIcon.setOnClickListener(this);

        amountUserPay.setTypeface(typeface);
        amountUserGet.setTypeface(typeface);
        youPayLabel.setText("You've to Pay:");
        youTakeLabel.setText("You've to Take:");

        // The overlay frame gets a click listener, so it takes clicks. onClick has no case for its
        // id, so those clicks do nothing and do not reach the list below.
        frameLayout.setOnClickListener(this);
        profileIcon.setOnClickListener(this);

        Log.d(tag, "initview end: " + System.currentTimeMillis());

    }

    /**
     * Attaches this activity once to app5.userLiveData, creating the LiveData when it is null, and
     * sends each posted status to onSyncStatus. onDestroy sets the field back to null, so a new
     * activity instance creates and observes a fresh one.
     */
    public void observeSyncState() {
        if(app5.userLiveData == null){
            app5.userLiveData = new MutableLiveData();
            // The value is cast to Integer and then unboxed for onSyncStatus, so a null value
            // would fail at the unboxing.
            app5.userLiveData.observe(ExpenseMainActivity.this, status -> ExpenseMainActivity.this.onSyncStatus((Integer) status));
            syncObserved = true;
        } else {
            if (!syncObserved) {
                app5.userLiveData.observe(ExpenseMainActivity.this, status -> ExpenseMainActivity.this.onSyncStatus((Integer) status));
                syncObserved = true;
            }
        }

    }

    /**
     * Returns one settlement for each distinct currency code among the non-deleted settlements
     * between the current user and userId. When the given closed settlement has a time, only
     * settlements after that time count. Callers use the result only to learn which currencies to
     * sum.
     */
    public RealmResults buildSettlementQuery(Realm realm, String userId, ExpenseSettlementObj settlementObj) {
        if (settlementObj != null && settlementObj.getTimeAt() != null) {
            // Settlements with delBy set are never counted.
            return realm.where(ExpenseSettlementObj.class).beginGroup().equalTo("to", userId)
                    .or().equalTo("by", userId).endGroup().greaterThan("timeAt", settlementObj.getTimeAt()).isNull("delBy").distinct("currencyCode").findAll();
        } else {

            return realm.where(ExpenseSettlementObj.class).beginGroup().equalTo("to", userId)
                    .or().equalTo("by", userId).endGroup().isNull("delBy").distinct("currencyCode").findAll();

        }

    }

    /**
     * Closes the topmost overlay fragment, checked in the order search, billing result, profile,
     * then restores the main status bar colour and shows the fab again. With no overlay it applies
     * double back to exit: the first press shows a snackbar and arms backPressedOnce for 2000 ms,
     * and a second press within that time calls the default back handling.
     */
    public void handleBack(){

        Fragment expenseSearchFrag = getSupportFragmentManager().findFragmentByTag("expenseSearchFragment");
        Fragment billingFrag = getSupportFragmentManager().findFragmentByTag("billing_result_fragment");
        Fragment profileFrag = getSupportFragmentManager().findFragmentByTag("profileFragment");

        if (expenseSearchFrag != null) {
            getSupportFragmentManager().beginTransaction().remove(expenseSearchFrag).commit();
            frameLayout.setVisibility(View.GONE);
            getWindow().setStatusBarColor(Color.parseColor("#ffedbf"));
            fab.setVisibility(View.VISIBLE);
            // Closing any overlay disarms the exit window, so the next back press on the list only
            // shows the snackbar again.
            backPressedOnce = false;
        } else if (billingFrag != null) {
            getSupportFragmentManager().beginTransaction().remove(billingFrag).commit();
            frameLayout.setVisibility(View.GONE);
            getWindow().setStatusBarColor(Color.parseColor("#ffedbf"));
            fab.setVisibility(View.VISIBLE);
            backPressedOnce = false;
        } else if (profileFrag != null) {
            getSupportFragmentManager().beginTransaction().remove(profileFrag).commit();
            frameLayout.setVisibility(View.GONE);
            fab.setVisibility(View.VISIBLE);
            getWindow().setStatusBarColor(Color.parseColor("#ffedbf"));
            backPressedOnce = false;
        } else {
            if (!backPressedOnce) {
                showSnackbar(coordinatorLayout, "Press again to Exit", R.color.colorPrimaryText, -1);

                backPressedOnce = true;
                // exitResetRunnable clears the flag after 2000 ms, and a press after that starts
                // the sequence over.
                handler.postDelayed(exitResetRunnable, 2000);
            } else if(backPressedOnce){
                // A second press within the window runs the default back handling of the activity.
                super.onBackPressed();
            }
        }
    }

    /**
     * Smooth-scrolls so that the row at position snaps to the top. Speed is 50 ms per inch divided
     * by the screen density, which gives ms per pixel. For example, at 480 dpi that is 50 / 480,
     * about 0.104 ms per pixel, so 1000 px take about 104 ms.
     */
    void scrollToPosition(final int position) {

        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(ExpenseMainActivity.this) {
            //This controls the direction in which smoothScroll looks
            //for your view
            @Override
            protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                //This adjusts the smoothScroller's speed.
                final float MILLISECONDS_PER_INCH = 50f;
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }

        };
        smoothScroller.setTargetPosition(position);
        layoutManager.startSmoothScroll(smoothScroller);
    }

    /**
     * Shows 0 on both total labels in the currency from utils4.getCurrencyCode, and records that
     * symbol for both sides so the observers' fallbacks can reuse it.
     */
    void setCurrencyTotals() {

        // Currency.getInstance throws IllegalArgumentException for a code the runtime does not
        // know.
        Currency currency = Currency.getInstance(utils4.getCurrencyCode(app5));
        String symbol = currency.getSymbol();

        payCurrencySymbol = symbol;
        receivedCurrencySymbol = symbol;

        amountUserPay.setText(symbol + " " + 0);
        amountUserGet.setText(symbol + " " + 0);

    }

    /**
     * Pushes the row list to the search fragment only while it is added. When the search fragment
     * opens, showFragment delivers the list on commit.
     */
    void updateSearchFragment(ArrayList items) {
        Fragment expenseSearchFrag = getSupportFragmentManager().findFragmentByTag("expenseSearchFragment");

        if (expenseSearchFrag != null) {

            final TransactionSearchFragment expenseSearchFragment2 = (TransactionSearchFragment) expenseSearchFrag;

            expenseSearchFragment2.setContacts(items);
        }

    }

    /**
     * Shows errorSheet with msg unless a bottom sheet is already up, reusing the same sheet
     * instance with new arguments each time.
     */
    public void showErrorDialog(String msg, int loadingFrom) {
        if (errorSheet != null && !isBottomSheetShown()) {
            Bundle bundle = new Bundle();
            bundle.putInt("from", 129);//err msg dialog
            bundle.putString("Err_msg", msg);
            errorSheet.setArguments(bundle);
            errorSheet.setCancelable(true);
            errorSheet.show(getSupportFragmentManager(), errorSheet.getTag());
        }
    }

    /**
     * Reorders expenses in place: rows without a time first, then newest timeAt first, with equal
     * times ordered A to Z by display name, ignoring case. A LinkedHashMap cannot be sorted
     * directly, so its entries are copied out, sorted and put back.
     */
    void sortEntries() {

        if (expenses != null) {
            // Get a list of entries
            List<Map.Entry<String, ExpenseItem>> entryList = new ArrayList<>(expenses.entrySet());

            Collections.sort(entryList, new Comparator<Map.Entry<String, ExpenseItem>>() {
                @Override
                public int compare(Map.Entry<String, ExpenseItem> lhs, Map.Entry<String, ExpenseItem> rhs) {
                    // Header entries may have no time
                    if (rhs.getValue().getTimeAt() != null && lhs.getValue().getTimeAt() != null) {
                        // Reversing the operands gives newest first: when lhs has the later time,
                        // rhs.compareTo(lhs) is negative and lhs goes first.
                        int comp = rhs.getValue().getTimeAt().compareTo(lhs.getValue().getTimeAt());
                        Log.d(tag, "comp::" + comp + "--rhs--" + rhs.getValue().getTimeAt() + "--lhs--" + lhs.getValue().getTimeAt());
                        if (comp == 0) {
                            // If times are same, then compare based on the names
                            String name1 = timeComparator.resolveDisplayName(app5, rhs.getValue().getUserId());
                            String name2 = timeComparator.resolveDisplayName(app5, lhs.getValue().getUserId());

                            // name2 belongs to lhs, so an lhs name earlier in the alphabet returns
                            // a negative value and comes first, giving ascending order.
                            return name2.compareToIgnoreCase(name1);
                        }
                        return comp;
                    } else {
                        // Rows without a time, such as headers, sort before timed rows and keep
                        // their order among themselves.
                        if (lhs.getValue().getTimeAt() == null && rhs.getValue().getTimeAt() == null) {
                            return 0;
                        }
                        // For example, a header with no time as lhs against a dated row returns
                        // -1, so the header goes above.
                        return lhs.getValue().getTimeAt() == null ? -1 : 1;
                    }
                }
            });
            // Erase the map and refill
            expenses.clear();
            for (Map.Entry<String, ExpenseItem> entry : entryList) {
                // Skip null or empty keys
                if (entry.getKey() != null && !entry.getKey().isEmpty()) {
                    Log.d(tag, "eleventh-->>" + entry.getKey());
                    expenses.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Updates settlementMap from one change set of the all-settlements query, then redraws with
     * type 1. For each inserted or changed settlement, the counterpart is the payer when the
     * current user is the receiver, and the receiver otherwise. The stored settlement for that
     * counterpart is replaced when it has no time or when compareDates(stored, new) returns less
     * than 1.
     */
    void onSettlementChanged(List<ExpenseSettlementObj> expenseSettlementObjs, OrderedCollectionChangeSet changeSet) {
        // Before both counterpart queries have delivered, the change is dropped. mergeResults
        // later builds from the full results.
        if(toExpenseLoaded && byExpenseLoaded) {
            if(changeSet !=null) {
                if (changeSet.getDeletions() != null) {
                    int length = changeSet.getDeletions().length;
                }

                if (changeSet.getInsertions() != null && changeSet.getInsertions().length > 0) {
                    for (int k = 0; k < changeSet.getInsertions().length; k++) {
                        // Each settlement here must have a non-null receiver, because getTo() is
                        // called on it directly.
                        if (expenseSettlementObjs.get(changeSet.getInsertions()[k]).getTo().equals(myMobileNo)) {
                            if (settlementMap.containsKey(expenseSettlementObjs.get(changeSet.getInsertions()[k]).getBy())) {
                                ExpenseSettlementObj expenseSettlementObj = (ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get(changeSet.getInsertions()[k]).getBy());
                                ExpenseSettlementObj expenseSettlementObj2 = expenseSettlementObjs.get(changeSet.getInsertions()[k]);
                                // The value stays -1 when the stored settlement has no time, so
                                // the new one wins. Otherwise any result below 1 lets the new
                                // settlement replace the stored one.
                                int value = -1;
                                if (expenseSettlementObj != null && expenseSettlementObj.getTimeAt() != null) {
                                    value = timeComparator.compareDates(expenseSettlementObj.getTimeAt(), expenseSettlementObj2.getTimeAt());
                                }
                                if (value < 1) {
                                    settlementMap.put(expenseSettlementObjs.get(changeSet.getInsertions()[k]).getBy(), expenseSettlementObjs.get(changeSet.getInsertions()[k]));
                                }
                            } else {
                                settlementMap.put(expenseSettlementObjs.get(changeSet.getInsertions()[k]).getBy(), expenseSettlementObjs.get(changeSet.getInsertions()[k]));
                            }
                        } else {
                            // Same rule, keyed by the receiver, when the current user is not the
                            // receiver.
                            if (settlementMap.containsKey(expenseSettlementObjs.get(changeSet.getInsertions()[k]).getTo())) {
                                ExpenseSettlementObj expenseSettlementObj = (ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get(changeSet.getInsertions()[k]).getTo());
                                ExpenseSettlementObj expenseSettlementObj2 = expenseSettlementObjs.get(changeSet.getInsertions()[k]);
                                int value = -1;
                                if (expenseSettlementObj != null && expenseSettlementObj.getTimeAt() != null) {
                                    value = timeComparator.compareDates(expenseSettlementObj.getTimeAt(), expenseSettlementObj2.getTimeAt());
                                }
                                if (value < 1) {
                                    settlementMap.put(expenseSettlementObjs.get(changeSet.getInsertions()[k]).getTo(), expenseSettlementObjs.get(changeSet.getInsertions()[k]));
                                }
                            } else {
                                settlementMap.put(expenseSettlementObjs.get(changeSet.getInsertions()[k]).getTo(), expenseSettlementObjs.get(changeSet.getInsertions()[k]));
                            }
                        }
                    }
                }
                // Changed settlements follow the same rule as insertions, so an edited settlement
                // can become the counterpart's latest.
                if (changeSet.getChanges() != null && changeSet.getChanges().length > 0) {
                    for (int k = 0; k < changeSet.getChanges().length; k++) {
                        if (expenseSettlementObjs.get(changeSet.getChanges()[k]).getTo().equals(myMobileNo)) {
                            if (settlementMap.containsKey(expenseSettlementObjs.get(changeSet.getChanges()[k]).getBy())) {
                                ExpenseSettlementObj expenseSettlementObj = (ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get(changeSet.getChanges()[k]).getBy());
                                ExpenseSettlementObj expenseSettlementObj2 = expenseSettlementObjs.get(changeSet.getChanges()[k]);
                                int value = -1;
                                if (expenseSettlementObj != null && expenseSettlementObj.getTimeAt() != null) {
                                    value = timeComparator.compareDates(expenseSettlementObj.getTimeAt(), expenseSettlementObj2.getTimeAt());
                                }
                                if (value < 1) {
                                    settlementMap.put(expenseSettlementObjs.get(changeSet.getChanges()[k]).getBy(), expenseSettlementObjs.get(changeSet.getChanges()[k]));
                                }
                            } else {
                                settlementMap.put(expenseSettlementObjs.get(changeSet.getChanges()[k]).getBy(), expenseSettlementObjs.get(changeSet.getChanges()[k]));
                            }
                        } else {
                            if (settlementMap.containsKey(expenseSettlementObjs.get(changeSet.getChanges()[k]).getTo())) {
                                ExpenseSettlementObj expenseSettlementObj = (ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get(changeSet.getChanges()[k]).getTo());
                                ExpenseSettlementObj expenseSettlementObj2 = expenseSettlementObjs.get(changeSet.getChanges()[k]);
                                int value = -1;
                                if (expenseSettlementObj != null && expenseSettlementObj.getTimeAt() != null) {
                                    value = timeComparator.compareDates(expenseSettlementObj.getTimeAt(), expenseSettlementObj2.getTimeAt());
                                }
                                if (value < 1) {
                                    settlementMap.put(expenseSettlementObjs.get(changeSet.getChanges()[k]).getTo(), expenseSettlementObjs.get(changeSet.getChanges()[k]));
                                }
                            } else {
                                settlementMap.put(expenseSettlementObjs.get(changeSet.getChanges()[k]).getTo(), expenseSettlementObjs.get(changeSet.getChanges()[k]));
                            }
                        }
                    }
                }
            }
            // Redraws with type 1 for every change set that arrives once both counterpart queries
            // are loaded.
            updateList(expenseSettlementObjs,changeSet,1);
        }
    }

    /**
     * The position is not used. Each call shows the progress bar and runs the whole
     * loadCurrentUser start-up sequence again.
     */
    @Override
    public void onIndexSelected(int position) {
        progressBar.setVisibility(View.VISIBLE);
        loadCurrentUser();
    }

    /**
     * First full download of settlements. The timestamp is taken before the request, so the next
     * refresh asks for changes from the moment this one started. Every outcome registers the Realm
     * listeners unless the activity is finishing. When no data can come, a status header is drawn:
     * 2 for success -1 or an empty list, 3 for other errors, and 5 for a ConnectException.
     */
    public void fetchExpenses() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        String timestamp = utils4.getTimestamp();

        Call<GetExpensesSettl> call = ApiClient.createApi(getApplicationContext(),"").post_Get_Expenses_Settl();
        call.enqueue(new Callback<GetExpensesSettl>() {
            @Override
            public void onResponse(Call<GetExpensesSettl> call, Response<GetExpensesSettl> response) {
                // Retrofit delivers these callbacks on the main thread, so the views and realm3
                // are used directly.
                if (response.isSuccessful()) {
                    if (response.body().getSuccess() == 1) {
                        // Storing the timestamp and the fetched flag makes loadCurrentUser take
                        // its already-fetched branch on later starts.
                        prefs3.edit().putString("lastExpenseUpdatedTs", timestamp).apply();
                        prefs3.edit().putBoolean("expenseSettl_fetched",true).apply();

                        // Skipped when the user query has already delivered.
                        if(!userLoaded){
                            registerUserListener();
                        }
                        Log.d(tag, response.body().getExpenses_settl().size() + "");

                        // An empty list still counts as a completed fetch: the listeners are
                        // registered and the type 2 header is shown.
                        if (response.body().getExpenses_settl().size() == 0) {
                            Log.d(tag, "");
                            if (!isFinishing()) {

                                registerRealmListeners();
                                updateList(null,null,2);
                            }
                        } else {

                            // Read on the main thread and captured as a final local for the
                            // background transaction.
                            final String mobile_no = (String) app5.customPrefs.get("mobile_no", "");
                            // Settlements are written on a background thread. The listeners are
                            // registered only after the write ends, whether it succeeded or not,
                            // so their first delivery already includes whatever was saved.
                            realm3.executeTransactionAsync(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {

                                    // The transaction's own realm is used, because realm3 is
                                    // confined to the main thread and cannot be used inside this
                                    // background block.
                                    utils4.saveSettlements(getApplicationContext(), realm, response.body().getExpenses_settl(), mobile_no);

                                }
                            }, new Realm.Transaction.OnSuccess() {
                                @Override
                                public void onSuccess() {
                                    Log.d(tag, "");
                                    if (!isFinishing()) {
                                        registerRealmListeners();
                                    }
                                }
                            }, new Realm.Transaction.OnError() {
                                @Override
                                public void onError(Throwable error) {
                                    // Transaction failed and was automatically canceled.
                                    Log.d(tag, "executeTransactionAsync onError() error.getMessage(): " + error.getMessage());

                                    if (!isFinishing()) {
                                        registerRealmListeners();
                                    }
                                }
                            });
                        }

                    } else {
                        // Any other success value still registers the listeners, so data already
                        // stored locally is shown.
                        if (!isFinishing()) {
                            registerRealmListeners();
                        }

                        // Success -1 is handled like an empty result: the fetch counts as done and
                        // the type 2 header is shown.
                        if(response.body().getSuccess() == -1){
                            prefs3.edit().putString("lastExpenseUpdatedTs", timestamp).apply();
                            prefs3.edit().putBoolean("expenseSettl_fetched",true).apply();
                            Log.d(tag, "");
                            if (!isFinishing()) {
                                if(!userLoaded){
                                    registerUserListener();
                                }
                                updateList(null,null,2);
                            }
                        }else{
                            Log.d(tag, "");
                            if (!isFinishing()) {
                                // Any other success value shows the type 3 header.
                                updateList(null,null,3);
                            }
                        }


                    }
                } else {
                    // An HTTP error response registers the listeners and shows the type 3 header.
                    if (!isFinishing()) {
                        registerRealmListeners();
                    }
                    Log.d(tag, "");
                    if (!isFinishing()) {
                        updateList(null,null,3);
                    }
                }
            }

            @Override
            public void onFailure(Call<GetExpensesSettl> call, Throwable t) {
                Log.d(tag, "TransactionsFragment onFailure t.getLocalizedMessage(): " + t.getLocalizedMessage());

                if (!isFinishing()) {
                    registerRealmListeners();
                    Log.d(tag, "");
                    // A ConnectException gives type 5; any other failure gives type 3.
                    if(t instanceof ConnectException){
                        updateList(null,null,5);
                    }else{
                        updateList(null,null,3);
                    }

                }
            }
        });
    }

    /**
     * Asks the server for the names of the given user ids and writes the returned list with
     * insertOrUpdate in a background transaction. A failed call or a failed write is only logged,
     * so those users keep their null-name cache entries.
     */
    public void fetchFriendNames(ArrayList userIds) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        Call<GetFriendsNames> call = ApiClient.createApi(getApplicationContext(),"").post_Get_Friends_Names(userIds);
        call.enqueue(new Callback<GetFriendsNames>() {
            @Override
            public void onResponse(Call<GetFriendsNames> call, Response<GetFriendsNames> response) {

                if (response.isSuccessful()) {
                    if (response.body().getSuccess() == 1) {
                        // The list is written as it comes back, so its elements must be Realm
                        // model objects for insertOrUpdate to accept them.
                        List names = response.body().getUserNames();
                        realm3.executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                Log.d(tag, "");

                                realm.insertOrUpdate(names);

                            }
                        }, new Realm.Transaction.OnSuccess() {
                            @Override
                            public void onSuccess() {
                                Log.d(tag, "");
                            }
                        }, new Realm.Transaction.OnError() {
                            @Override
                            public void onError(Throwable error) {
                                // Transaction failed and was automatically canceled.
                                Log.d(tag, "executeTransactionAsync onError() error.getMessage(): " + error.getMessage());

                            }
                        });
                    }
                }


            }

            @Override
            public void onFailure(Call<GetFriendsNames> call, Throwable t) {
            }
        });

    }

    /**
     * Incremental refresh behind pull-to-refresh. It requests the changes since
     * lastExpenseUpdatedTs and saves them into Realm, where the listeners already registered pick
     * them up. Unlike fetchExpenses, it registers no settlement listeners and reports errors
     * through a snackbar instead of a header.
     */
    public void refreshExpenses() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        String timestamp = utils4.getTimestamp();

        // The empty default is sent when no fetch has completed yet.
        String lastUpdatedTs = prefs3.getString("lastExpenseUpdatedTs","");
        Call<GetExpensesSettl> call = ApiClient.createApi(getApplicationContext(),"").post_Refresh_Expenses_Settl(lastUpdatedTs);

        call.enqueue(new Callback<GetExpensesSettl>() {
            @Override
            public void onResponse(Call<GetExpensesSettl> call, Response<GetExpensesSettl> response) {

                if (response.isSuccessful()) {
                    if (response.body().getSuccess() == 1) {
                        prefs3.edit().putString("lastExpenseUpdatedTs", timestamp).apply();
                        prefs3.edit().putBoolean("expenseSettl_fetched",true).apply();
                        Log.d(tag, response.body().getExpenses_settl().size() + "");

                        // An empty delta is still a success: the user listener is registered if
                        // needed and the list is redrawn with type 2.
                        if (response.body().getExpenses_settl().size() == 0) {

                            if (!isFinishing()) {
                                if(!userLoaded){
                                    registerUserListener();
                                }
                                updateList(null,null,2);
                                swipeRefresh.setRefreshing(false);
                            }
                        } else {

                            final String mobile_no = (String) app5.customPrefs.get("mobile_no", "");
                            realm3.executeTransactionAsync(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    Log.d(tag, "");
                                    // The saved settlements reach the list through generalResults
                                    // and the counterpart listeners, not through this callback.
                                    utils4.saveSettlements(getApplicationContext(), realm, response.body().getExpenses_settl(), mobile_no);

                                }
                            }, new Realm.Transaction.OnSuccess() {
                                @Override
                                public void onSuccess() {
                                    Log.d(tag, "");
                                    // Only the spinner stops here; the list redraw comes from the
                                    // Realm listeners.
                                    swipeRefresh.setRefreshing(false);
                                }
                            }, new Realm.Transaction.OnError() {
                                @Override
                                public void onError(Throwable error) {
                                    // Transaction failed and was automatically canceled.
                                    Log.d(tag, "executeTransactionAsync onError() error.getMessage(): " + error.getMessage());

                                    if (!isFinishing()) {
                                        swipeRefresh.setRefreshing(false);
                                        showSnackbar(coordinatorLayout, error.getMessage(), 1, -1);
                                    }
                                }
                            });
                        }

                    } else {
                        if (!isFinishing()) {
                            swipeRefresh.setRefreshing(false);

                            // -1 counts as an up-to-date result, as in fetchExpenses.
                            if(response.body().getSuccess() == -1){
                                prefs3.edit().putString("lastExpenseUpdatedTs", timestamp).apply();
                                prefs3.edit().putBoolean("expenseSettl_fetched",true).apply();
                                if(!userLoaded){
                                    registerUserListener();
                                }
                                updateList(null,null,2);
                            }else{
                                // Other success codes show the generic error text and leave the
                                // stored timestamp unchanged.
                                showSnackbar(coordinatorLayout, getResources().getString(R.string.errorSubHeading), 1, -1);
                            }
                        }
                    }
                } else {
                    if (!isFinishing()) {
                        swipeRefresh.setRefreshing(false);
                        // An HTTP error response also leaves the timestamp unchanged, so the next
                        // refresh asks from the same point.
                        showSnackbar(coordinatorLayout, getResources().getString(R.string.errorSubHeading), 1, -1);
                    }
                }
            }

            @Override
            public void onFailure(Call<GetExpensesSettl> call, Throwable t) {
                Log.d(tag, "TransactionsFragment onFailure t.getLocalizedMessage(): " + t.getLocalizedMessage());

                if (!isFinishing()) {
                    swipeRefresh.setRefreshing(false);
                    showSnackbar(coordinatorLayout, errorSubMessage(t), 1, -1);
                }
            }
        });
    }

    /**
     * Stores the status header under the single key "HEADER_NO_TRANS". A later call replaces its
     * mode but keeps its position in the map.
     */
    public void addHeader(int mode) {
        if (expenses != null) {
            ExpenseItem expenseItem = new ExpenseItem();
            expenseItem.setHeaderType(mode);
            expenseItem.setUserId("HEADER_NO_TRANS");
            expenses.put("HEADER_NO_TRANS", expenseItem);
        }

    }

    /**
     * Shows fragment in the overlay frame and hides the fab; handleBack undoes both. The commit
     * allows state loss, so it is not rejected after the activity state has been saved.
     */
    public void showFragment(Fragment fragment, String tag) {
        frameLayout.setVisibility(View.VISIBLE);
        fab.setVisibility(View.GONE);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.framelayout, fragment, tag);
        // The == test is true when the caller passes the literal "expenseSearchFragment", because
        // equal string literals are the same interned object. The search fragment then gets the
        // current rows once the transaction has been committed.
        if(tag == "expenseSearchFragment") {

            ft.runOnCommit(
                    new Runnable() {
                        @Override
                        public void run() {

                            updateSearchFragment(items);
                        }
                    });
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * Stores the section header, with header type 1, under the key "HEADER".
     */
    void addSectionHeader(){

        if (expenses != null) {
            ExpenseItem expenseItem = new ExpenseItem();
            expenseItem.setHeaderType(1);
            expenseItem.setUserId("HEADER");
            expenses.put("HEADER", expenseItem);}
    }

    /**
     * Builds the fixed list of Currency2 entries and saves it through saveCurrencies. onCreate
     * calls it only when app5.sessionCount is above the stored currency data version.
     */
    public void loadCurrencies(){
        currencies.add(new Currency2("FJD","Fijian Dollar","FJD"));
        currencies.add(new Currency2("MXN","Mexican Peso","MX$"));
        currencies.add(new Currency2("SCR","Seychellois Rupee","SCR"));
        currencies.add(new Currency2("CDF","Congolese Franc","CDF"));
        currencies.add(new Currency2("BBD","Barbadian Dollar","BBD"));
        currencies.add(new Currency2("GTQ","Guatemalan Quetzal","GTQ"));
        currencies.add(new Currency2("CLP","Chilean Peso","CLP"));
        currencies.add(new Currency2("UGX","Ugandan Shilling","UGX"));
        currencies.add(new Currency2("HNL","Honduran Lempira","HNL"));
        currencies.add(new Currency2("ZAR","South African Rand","ZAR"));
        currencies.add(new Currency2("TND","Tunisian Dinar","TND"));
        currencies.add(new Currency2("STN","S\u00e3o Tom\u00e9 & Pr\u00edncipe Dobra","STN"));
        currencies.add(new Currency2("BSD","Bahamian Dollar","BSD"));
        currencies.add(new Currency2("SLL","Sierra Leonean Leone","SLL"));
        currencies.add(new Currency2("SDG","Sudanese Pound","SDG"));
        currencies.add(new Currency2("IQD","Iraqi Dinar","IQD"));
        currencies.add(new Currency2("GMD","Gambian Dalasi","GMD"));
        currencies.add(new Currency2("CUP","Cuban Peso","CUP"));
        currencies.add(new Currency2("TWD","New Taiwan Dollar","NT$"));
        currencies.add(new Currency2("RSD","Serbian Dinar","RSD"));
        currencies.add(new Currency2("DOP","Dominican Peso","DOP"));
        currencies.add(new Currency2("KMF","Comorian Franc","KMF"));
        currencies.add(new Currency2("MYR","Malaysian Ringgit","MYR"));
        currencies.add(new Currency2("FKP","Falkland Islands Pound","FKP"));
        currencies.add(new Currency2("XOF","West African CFA Franc","F\u202fCFA"));
        currencies.add(new Currency2("GEL","Georgian Lari","GEL"));
        currencies.add(new Currency2("UYU","Uruguayan Peso","UYU"));
        currencies.add(new Currency2("MAD","Moroccan Dirham","MAD"));
        currencies.add(new Currency2("CVE","Cape Verdean Escudo","CVE"));
        currencies.add(new Currency2("TOP","Tongan Pa\u02bbanga","TOP"));
        currencies.add(new Currency2("OMR","Omani Rial","OMR"));
        currencies.add(new Currency2("AZN","Azerbaijani Manat","AZN"));
        currencies.add(new Currency2("PGK","Papua New Guinean Kina","PGK"));
        currencies.add(new Currency2("KES","Kenyan Shilling","KES"));
        currencies.add(new Currency2("SEK","Swedish Krona","SEK"));
        currencies.add(new Currency2("BTN","Bhutanese Ngultrum","BTN"));
        currencies.add(new Currency2("UAH","Ukrainian Hryvnia","UAH"));
        currencies.add(new Currency2("GNF","Guinean Franc","GNF"));
        currencies.add(new Currency2("ERN","Eritrean Nakfa","ERN"));
        currencies.add(new Currency2("MZN","Mozambican Metical","MZN"));
        currencies.add(new Currency2("ARS","Argentine Peso","ARS"));
        currencies.add(new Currency2("QAR","Qatari Rial","QAR"));
        currencies.add(new Currency2("IRR","Iranian Rial","IRR"));
        currencies.add(new Currency2("CNY","Chinese Yuan","CN\u00a5"));
        currencies.add(new Currency2("XPF","CFP Franc","CFPF"));
        currencies.add(new Currency2("THB","Thai Baht","THB"));
        currencies.add(new Currency2("UZS","Uzbekistani Som","UZS"));
        currencies.add(new Currency2("MRU","Mauritanian Ouguiya","MRU"));
        currencies.add(new Currency2("BDT","Bangladeshi Taka","BDT"));
        currencies.add(new Currency2("LYD","Libyan Dinar","LYD"));
        currencies.add(new Currency2("BMD","Bermudan Dollar","BMD"));
        currencies.add(new Currency2("KWD","Kuwaiti Dinar","KWD"));
        currencies.add(new Currency2("PHP","Philippine Piso","\u20b1"));
        currencies.add(new Currency2("RUB","Russian Ruble","RUB"));
        currencies.add(new Currency2("PYG","Paraguayan Guarani","PYG"));
        currencies.add(new Currency2("JMD","Jamaican Dollar","JMD"));
        currencies.add(new Currency2("ISK","Icelandic Kr\u00f3na","ISK"));
        currencies.add(new Currency2("COP","Colombian Peso","COP"));
        currencies.add(new Currency2("USD","US Dollar","$"));
        currencies.add(new Currency2("MKD","Macedonian Denar","MKD"));
        currencies.add(new Currency2("DZD","Algerian Dinar","DZD"));
        currencies.add(new Currency2("PAB","Panamanian Balboa","PAB"));
        currencies.add(new Currency2("SGD","Singapore Dollar","SGD"));
        currencies.add(new Currency2("ETB","Ethiopian Birr","ETB"));
        currencies.add(new Currency2("SOS","Somali Shilling","SOS"));
        currencies.add(new Currency2("VUV","Vanuatu Vatu","VUV"));
        currencies.add(new Currency2("KGS","Kyrgystani Som","KGS"));
        currencies.add(new Currency2("LAK","Laotian Kip","LAK"));
        currencies.add(new Currency2("BND","Brunei Dollar","BND"));
        currencies.add(new Currency2("XAF","Central African CFA Franc","FCFA"));
        currencies.add(new Currency2("LRD","Liberian Dollar","LRD"));
        currencies.add(new Currency2("CHF","Swiss Franc","CHF"));
        currencies.add(new Currency2("HRK","Croatian Kuna","HRK"));
        currencies.add(new Currency2("DJF","Djiboutian Franc","DJF"));
        currencies.add(new Currency2("ALL","Albanian Lek","ALL"));
        currencies.add(new Currency2("ZMW","Zambian Kwacha","ZMW"));
        currencies.add(new Currency2("VES","Venezuelan Bol\u00edvar","VES"));
        currencies.add(new Currency2("TZS","Tanzanian Shilling","TZS"));
        currencies.add(new Currency2("VND","Vietnamese Dong","\u20ab"));
        currencies.add(new Currency2("AUD","Australian Dollar","A$"));
        currencies.add(new Currency2("ILS","Israeli New Shekel","\u20aa"));
        currencies.add(new Currency2("GHS","Ghanaian Cedi","GHS"));
        currencies.add(new Currency2("GYD","Guyanaese Dollar","GYD"));
        currencies.add(new Currency2("KPW","North Korean Won","KPW"));
        currencies.add(new Currency2("BOB","Bolivian Boliviano","BOB"));
        currencies.add(new Currency2("KHR","Cambodian Riel","KHR"));
        currencies.add(new Currency2("MDL","Moldovan Leu","MDL"));
        currencies.add(new Currency2("IDR","Indonesian Rupiah","IDR"));
        currencies.add(new Currency2("KYD","Cayman Islands Dollar","KYD"));
        currencies.add(new Currency2("AMD","Armenian Dram","AMD"));
        currencies.add(new Currency2("BWP","Botswanan Pula","BWP"));
        currencies.add(new Currency2("SHP","St. Helena Pound","SHP"));
        currencies.add(new Currency2("TRY","Turkish Lira","TRY"));
        currencies.add(new Currency2("LBP","Lebanese Pound","LBP"));
        currencies.add(new Currency2("TJS","Tajikistani Somoni","TJS"));
        currencies.add(new Currency2("JOD","Jordanian Dinar","JOD"));
        currencies.add(new Currency2("AED","United Arab Emirates Dirham","AED"));
        currencies.add(new Currency2("HKD","Hong Kong Dollar","HK$"));
        currencies.add(new Currency2("RWF","Rwandan Franc","RWF"));
        currencies.add(new Currency2("EUR","Euro","\u20ac"));
        currencies.add(new Currency2("DKK","Danish Krone","DKK"));
        currencies.add(new Currency2("CAD","Canadian Dollar","CA$"));
        currencies.add(new Currency2("BGN","Bulgarian Lev","BGN"));
        currencies.add(new Currency2("MMK","Myanmar Kyat","MMK"));
        currencies.add(new Currency2("SYP","Syrian Pound","SYP"));
        currencies.add(new Currency2("MUR","Mauritian Rupee","MUR"));
        currencies.add(new Currency2("NOK","Norwegian Krone","NOK"));
        currencies.add(new Currency2("GIP","Gibraltar Pound","GIP"));
        currencies.add(new Currency2("RON","Romanian Leu","RON"));
        currencies.add(new Currency2("LKR","Sri Lankan Rupee","LKR"));
        currencies.add(new Currency2("NGN","Nigerian Naira","NGN"));
        currencies.add(new Currency2("CZK","Czech Koruna","CZK"));
        currencies.add(new Currency2("CRC","Costa Rican Col\u00f3n","CRC"));
        currencies.add(new Currency2("PKR","Pakistani Rupee","PKR"));
        currencies.add(new Currency2("XCD","East Caribbean Dollar","EC$"));
        currencies.add(new Currency2("ANG","Netherlands Antillean Guilder","ANG"));
        currencies.add(new Currency2("HTG","Haitian Gourde","HTG"));
        currencies.add(new Currency2("BHD","Bahraini Dinar","BHD"));
        currencies.add(new Currency2("SZL","Swazi Lilangeni","SZL"));
        currencies.add(new Currency2("KZT","Kazakhstani Tenge","KZT"));
        currencies.add(new Currency2("SRD","Surinamese Dollar","SRD"));
        currencies.add(new Currency2("SAR","Saudi Riyal","SAR"));
        currencies.add(new Currency2("TTD","Trinidad & Tobago Dollar","TTD"));
        currencies.add(new Currency2("YER","Yemeni Rial","YER"));
        currencies.add(new Currency2("MVR","Maldivian Rufiyaa","MVR"));
        currencies.add(new Currency2("AFN","Afghan Afghani","AFN"));
        currencies.add(new Currency2("INR","Indian Rupee","\u20b9"));
        currencies.add(new Currency2("KRW","South Korean Won","\u20a9"));
        currencies.add(new Currency2("NPR","Nepalese Rupee","NPR"));
        currencies.add(new Currency2("AWG","Aruban Florin","AWG"));
        currencies.add(new Currency2("JPY","Japanese Yen","\u00a5"));
        currencies.add(new Currency2("MNT","Mongolian Tugrik","MNT"));
        currencies.add(new Currency2("AOA","Angolan Kwanza","AOA"));
        currencies.add(new Currency2("PLN","Polish Zloty","PLN"));
        currencies.add(new Currency2("GBP","British Pound","\u00a3"));
        currencies.add(new Currency2("SBD","Solomon Islands Dollar","SBD"));
        currencies.add(new Currency2("BYN","Belarusian Ruble","BYN"));
        currencies.add(new Currency2("HUF","Hungarian Forint","HUF"));
        currencies.add(new Currency2("BIF","Burundian Franc","BIF"));
        currencies.add(new Currency2("MWK","Malawian Kwacha","MWK"));
        currencies.add(new Currency2("MGA","Malagasy Ariary","MGA"));
        currencies.add(new Currency2("BZD","Belize Dollar","BZD"));
        currencies.add(new Currency2("BAM","Bosnia-Herzegovina Convertible Mark","BAM"));
        currencies.add(new Currency2("EGP","Egyptian Pound","EGP"));
        currencies.add(new Currency2("MOP","Macanese Pataca","MOP"));
        currencies.add(new Currency2("NAD","Namibian Dollar","NAD"));
        currencies.add(new Currency2("SSP","South Sudanese Pound","SSP"));
        currencies.add(new Currency2("NIO","Nicaraguan C\u00f3rdoba","NIO"));
        currencies.add(new Currency2("PEN","Peruvian Sol","PEN"));
        currencies.add(new Currency2("NZD","New Zealand Dollar","NZ$"));
        currencies.add(new Currency2("WST","Samoan Tala","WST"));
        currencies.add(new Currency2("TMT","Turkmenistani Manat","TMT"));
        currencies.add(new Currency2("BRL","Brazilian Real","R$"));

        // When the write succeeds, saveCurrencies stores sessionCount as the new version, so the
        // list is not rebuilt on the next start unless sessionCount grows.
        saveCurrencies(currencies);

    }

    /**
     * Main start-up sequence once the current user's id is known. It puts a "You" entry in the
     * cache and draws the initial list. It then either fetches settlements, leaves the first load
     * to the app-wide sync, or, when data was fetched before, starts a refresh and registers the
     * listeners at once. It also starts the personal-expense and app-version syncs when needed,
     * and opens the chat screen when the launch intent came from a notification with every
     * required key.
     */
    void loadCurrentUser() {

        // Must come before any of the Realm queries below, since they exclude this id.
        myMobileNo = (String) app5.customPrefs.get("mobile_no", "");

        CacheEntry cacheEntry = new CacheEntry();
        cacheEntry.setUserName("You");
        cacheEntry.setContactName("You");
        cacheEntry.setNickName("You");
        // Stored under the current user's id, so name lookups show "You" for it. Placeholder rows
        // skip this id.
        app5.cache.put(myMobileNo, cacheEntry);

        if(!syncSkipped) {
            // Draws the type 4 header until data arrives. When the sync was skipped, onCreate has
            // already drawn it, so only the progress bar is hidden.
            updateList(null, null, 4);
        }else{
            progressBar.setVisibility(View.GONE);
        }

        if (!prefs3.getBoolean("expenseSettl_fetched",false)) {
            // With retryDelay == 1 the first download is left to whatever posts on
            // app5.userLiveData. loadingFromCache makes onSyncStatus register the listeners on
            // status 2, or show an error header on 3 or 4.
            if(app5.retryDelay == 1){
                loadingFromCache = true;
                observeSyncState();
            }else {
                try {
                    // fetchExpenses registers the listeners itself in each of its callbacks.
                    fetchExpenses();
                } catch (CertificateException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (KeyStoreException e) {
                    e.printStackTrace();
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }else{

            // Already fetched and retryDelay == 1: the spinner runs until onSyncStatus stops it,
            // because loadingFromCache is false.
            if(app5.retryDelay == 1){
                swipeRefresh.setRefreshing(true);
                loadingFromCache = false;
                observeSyncState();
            }else {
                // Setting launchCount to 1 makes later starts skip this refresh while the value
                // stays 1.
                if (app5.launchCount != 1) {
                    app5.launchCount = 1;
                    try {
                        new RetrofitApisClass().refreshExpensesSettl(getApplicationContext(), realm3);
                    } catch (CertificateException e) {
                        e.printStackTrace();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (KeyStoreException e) {
                        e.printStackTrace();
                    } catch (KeyManagementException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The listeners are registered at once here, because local data already exists from an
            // earlier fetch.
            registerUserListener();
            registerRealmListeners();
        }
        // Runs only while the persExpense_fetched pref is false.
        if (!prefs3.getBoolean("persExpense_fetched", false)) {
            // A memValidity of 1 skips the personal-expense fetch.
            if(app5.memValidity != 1) {
                try {
                    new RetrofitApisClass().fetchPersExpenses(getApplicationContext(), realm3);
                } catch (CertificateException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (KeyStoreException e) {
                    e.printStackTrace();
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Syncs the app version when the last synced value differs from the installed one, sending
        // the old value with the call.
        if (!prefs3.getString("app_vers_sync", "").equals(utils4.getAppVersion(getApplicationContext()))) {
            try {
                new RetrofitApisClass().syncAppVersion(getApplicationContext(), prefs3.getString("app_vers_sync", ""));
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(extras != null) {
            // Only a notification launch that carries noti_from, action, other_user_id and uid
            // opens the chat, and overridePendingTransition(0, 0) turns off the transition
            // animation.
            if (extras.containsKey("noti_from")) {
                if (extras.containsKey("action")) {
                    if (extras.containsKey("other_user_id")) {
                        if (extras.containsKey("uid")) {
                            // launch chatActivity
                            Intent intent = new Intent(ExpenseMainActivity.this,ExpenseUserChatActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("other_user_id",extras.getString("other_user_id"));
                            bundle.putString("uid",extras.getString("uid"));
                            intent.putExtras(bundle);
                            startActivity(intent);
                            ExpenseMainActivity.this.overridePendingTransition(0, 0);
                        }
                    }
                }
            }

        }

    }


    /**
     * Collects the cached ids, other than the current user's, whose entry has neither a nickname
     * nor a user name, and requests all their names in one call. It does nothing until the app
     * prefs report that the friends list has been fetched.
     */
    public void fetchMissingFriends(){

        ArrayList params = new ArrayList();
        if(app5.prefs.getBoolean("expensesFriends_fetched",false)) {

            if (app5.cache != null) {
                for (Iterator<Map.Entry<String, CacheEntry>> it = app5.cache.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, CacheEntry> entry = it.next();
                    String k = entry.getKey();
                    CacheEntry v = (CacheEntry) entry.getValue();
                    if (!k.equals(myMobileNo)) {
                        // An entry with a contact name but no nickname or user name is still
                        // requested.
                        if ((v.getNickName() == null || v.getNickName().isEmpty()) && (v.getUserName() == null || v.getUserName().isEmpty())) {
                            params.add(k);
                        }
                    }
                }
                // No call is made when every entry already has a name.
                if (params.size() > 0) {
                    try {
                        fetchFriendNames(params);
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
            }

        }

    }

    /**
     * Works out each affected user's balance in every currency and stores it on that user's row. A
     * balance is the sum of amount over the non-deleted settlements between the current user and
     * that user, counting only those after the latest closed settlement when there is one. With a
     * non-empty change set, only users named in deleted, inserted or changed settlements are
     * recomputed, and the totals are adjusted through accumulateAmounts.
     */
    void computeAmounts(List<ExpenseSettlementObj> expenseSettlementObjs, OrderedCollectionChangeSet changeSet, Realm realm){

        // On this path previousGeneralObjs must still hold the list from before the change,
        // because deletions are read from it by index.
        if (changeSet != null &&(changeSet.getInsertions().length != 0 || changeSet.getDeletions().length != 0 || changeSet.getChanges().length != 0)) {
            Set<String> changedUserIdHashSet = new LinkedHashSet<String>();
            if (changeSet.getDeletions().length != 0) {
                for (int k = 0; k < changeSet.getDeletions().length; k++) {
                    // Both parties of each deleted settlement come from the previous snapshot,
                    // since deletion indices refer to the list before the change.
                    changedUserIdHashSet.add(previousGeneralObjs.get(changeSet.getDeletions()[k]).getTo());
                    changedUserIdHashSet.add(previousGeneralObjs.get(changeSet.getDeletions()[k]).getBy());
                }
            }
            if (changeSet.getInsertions().length != 0) {
                for (int i = 0; i < changeSet.getInsertions().length; i++) {
                    changedUserIdHashSet.add(expenseSettlementObjs.get(changeSet.getInsertions()[i]).getTo());
                    changedUserIdHashSet.add(expenseSettlementObjs.get(changeSet.getInsertions()[i]).getBy());
                }
            }

            if (changeSet.getChanges().length != 0) {
                for (int j = 0; j < changeSet.getChanges().length; j++) {
                    changedUserIdHashSet.add(expenseSettlementObjs.get(changeSet.getChanges()[j]).getTo());
                    changedUserIdHashSet.add(expenseSettlementObjs.get(changeSet.getChanges()[j]).getBy());
                }
            }
            Log.d(tag,"changedUserIdHashSet::"+changedUserIdHashSet);

            for (String keys : changedUserIdHashSet) {
                // Both parties of every settlement are collected, so the current user's own id
                // shows up and is skipped here.
                if (!keys.equals(myMobileNo)) {
                    Log.d(tag,"computeAmountFunction::keys:"+keys);
                    ExpenseItem expenseItem = (ExpenseItem) expenses.get(keys);
                    if(expenseItem == null){
                        expenseItem = new ExpenseItem();
                    }
                    Map<String, Integer> amountMap = new HashMap<String, Integer>();

                    // Latest closed settlement with this user; only later entries are summed
                    ExpenseSettlementObj settlementObj = realm.where(ExpenseSettlementObj.class).beginGroup().equalTo("to", keys).or().equalTo("by", keys).endGroup().equalTo("closed", 1).sort("timeAt", Sort.DESCENDING).findFirst();
                    // One result per currency; only its currency code is used.
                    RealmResults<ExpenseSettlementObj> settlementObjRealmResults = buildSettlementQuery(realm, keys, settlementObj);

                    for (int k = 0; k < settlementObjRealmResults.size(); k++) {
                        int amt = 0;
                        String currencyCode = settlementObjRealmResults.get(k).getCurrencyCode();
                        if (settlementObj != null && settlementObj.getTimeAt() != null) {
                            // intValue narrows the Realm sum to an int. For example, settlements
                            // of +500 and -200 in one currency after the last closed settlement
                            // give amt = 300 for that currency.
                            amt = realm.where(ExpenseSettlementObj.class).beginGroup().equalTo("to", keys).or().equalTo("by", keys).endGroup().equalTo("currencyCode", currencyCode).isNull("delBy").greaterThan("timeAt", settlementObj.getTimeAt()).sum("amount").intValue();
                        } else {

                            amt = realm.where(ExpenseSettlementObj.class).beginGroup().equalTo("to", keys).or().equalTo("by", keys).endGroup().equalTo("currencyCode", currencyCode).isNull("delBy").sum("amount").intValue();
                        }
                        Log.d(tag, "sum:i:" + keys + " :=>" + amt);

                        amountMap.put(currencyCode, amt);
                    }

                    expenseItem.setAmounts(amountMap, utils4, getBaseContext());
                    // Runs before computeTotals overwrites previousSettlements for this user, so
                    // it still sees the user's old amounts.
                    accumulateAmounts(amountMap,keys);
                }
            }

        }else{
            // This full pass runs when there is no change set, or when all three arrays are empty.
            // It queries every key in expenses, header keys included, and adds each amount
            // straight onto paidTotals or receivedTotals, which start again from zero, so a second
            // full pass (listeners registered again) does not count the amounts twice.
            // previousSettlements is not read here.
            paidTotals.clear();
            // Header keys are queried too; they match no settlement parties, so they add nothing
            // to the totals.
            receivedTotals.clear();
            if(expenses != null && expenses.size() > 0) {
                Iterator<String> keys = expenses.keySet().iterator();
                while (keys.hasNext()) {
                    String key = keys.next();
                    ExpenseItem expenseItem = (ExpenseItem) expenses.get(key);
                    if(expenseItem == null){
                        expenseItem = new ExpenseItem();
                    }
                    Map<String, Integer> amountMap = new HashMap<String, Integer>();

                    // Same closed-settlement cut-off as the change-set path.
                    ExpenseSettlementObj settlementObj = realm.where(ExpenseSettlementObj.class).beginGroup().equalTo("to", key).or().equalTo("by", key).endGroup().equalTo("closed", 1).sort("timeAt", Sort.DESCENDING).findFirst();
                    RealmResults<ExpenseSettlementObj> settlementObjRealmResults = buildSettlementQuery(realm, key, settlementObj);

                    for (int k = 0; k < settlementObjRealmResults.size(); k++) {
                        int amt = 0;
                        String currencyCode = settlementObjRealmResults.get(k).getCurrencyCode();
                        if (settlementObj != null && settlementObj.getTimeAt() != null) {
                            amt = realm.where(ExpenseSettlementObj.class).beginGroup().equalTo("to", key).or().equalTo("by", key).endGroup().equalTo("currencyCode", currencyCode).isNull("delBy").greaterThan("timeAt", settlementObj.getTimeAt()).sum("amount").intValue();
                        } else {

                            amt = realm.where(ExpenseSettlementObj.class).beginGroup().equalTo("to", key).or().equalTo("by", key).endGroup().equalTo("currencyCode", currencyCode).isNull("delBy").sum("amount").intValue();
                        }
                        amountMap.put(currencyCode, amt);
                        // Accumulate negative amounts as paid, the rest as received
                        if (amt < 0) {
                            // For example, if user A's balance is -300 and user B's is +200 in one
                            // currency, paidTotals ends at -300 and receivedTotals at 200. A
                            // balance of exactly 0 goes to receivedTotals and leaves it unchanged.
                            long amount = paidTotals.getOrDefault(currencyCode,0L);
                            amount = amount + amt;
                            paidTotals.put(currencyCode, amount);
                        } else {
                            long amount = receivedTotals.getOrDefault(currencyCode,0L);
                            amount = amount + amt;
                            receivedTotals.put(currencyCode, amount);
                        }
                    }

                    expenseItem.setAmounts(amountMap, utils4, getBaseContext());
                }

            }
        }

    }

    /**
     * Recomputes amounts and totals for a change set, then redraws the list, the search fragment
     * and both totals once the empty transaction has completed.
     */
    void applyChanges(List<ExpenseSettlementObj> expenseSettlementObjs, OrderedCollectionChangeSet changeSet, int type){
        // The amounts are computed on this thread with realm3 before the transaction starts, and
        // the list is redrawn in OnSuccess. On error nothing is redrawn, and the totals keep
        // whatever the pass had already changed.
        // computeAmounts has to run before computeTotals. accumulateAmounts, called inside
        // it, reads previousSettlements as each user's old per-currency amounts, and
        // computeTotals then overwrites those entries with the new amounts. With the two
        // calls swapped, every difference would come out as zero and the totals would
        // never move.
        computeAmounts(expenseSettlementObjs, changeSet, realm3);
        computeTotals(expenseSettlementObjs, changeSet, realm3);
        // The transaction body is empty, but executeTransactionAsync still calls OnSuccess later
        // on this thread's looper. The redraw therefore runs after the current listener callback
        // has returned.
        realm3.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                Log.d(tag, "");
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                Log.d(tag, "");

                // Sorted after buildItems has added or removed rows.
                sortEntries();

                if(type == 2 || type == 3 || type == 4 || type == 5){
                    addHeader(type);
                }
                removeNoTransHeader();

                // Same first-draw versus later-draw split as updateList, so whichever path runs
                // first creates and attaches the adapter.
                if(!adapterReady) {

                    adapter = new ExpenseAllUserAdapter(ExpenseMainActivity.this, typeface, regularTypeface, ExpenseMainActivity.this);
                    if (items != null) {
                        items.clear();
                        items.addAll(new ArrayList(expenses.values()));
                    }
                    adapter.setItems(items);

                    updateSearchFragment(items);

                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(adapter);

                    adapterReady = true;
                    progressBar.setVisibility(View.GONE);
                }else{
                    if (items != null) {
                        items.clear();
                        items.addAll(new ArrayList(expenses.values()));
                    }
                    adapter.setItems(items);
                    updateSearchFragment(items);
                    adapter.notifyDataSetChanged();
                }

                // The observers are attached on the first redraw here; hasObservers keeps later
                // calls from adding more.
                observeTotals();
                // Clearing both symbols lets each observer take the symbol of its first non-zero
                // currency in this round.
                payCurrencySymbol = "";
                receivedCurrencySymbol = "";
                // The same map objects are posted each time, and setValue still notifies the
                // observers. The pay value is set first, so the pay observer can leave a fallback
                // flag for the received one.
                payTotalsLiveData.setValue(paidTotals);
                receivedTotalsLiveData.setValue(receivedTotals);

            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                // Transaction failed and was automatically canceled.
                Log.d(tag, "executeTransactionAsync onError() error.getMessage(): " + error.getMessage());

            }
        });
    }

    // Updates the paid and received totals from a user's new amounts against the previously stored ones
    void accumulateAmounts(Map<String,Integer> amountMap, String key){
        // For each currency in the new amounts, the old amount in previousSettlements decides
        // which side takes the difference. A negative balance belongs to paidTotals and a positive
        // one to receivedTotals, and a change of sign moves the amount from one side to the other.
        Iterator<String> erotsp = amountMap.keySet().iterator();
        while (erotsp.hasNext()) {
            String currencyCode = erotsp.next();
            int amt = amountMap.get(currencyCode);
            // The previous amount is used only when previousSettlements has an entry for both this
            // user and this currency. A pair that is 0 before and 0 now matches no branch below
            // and leaves the totals as they are.
            if (previousSettlements != null && previousSettlements.containsKey(key) && ((Map<String,Integer>) previousSettlements.get(key)).containsKey(currencyCode)) {
                int prevAmt = ((Map<String, Integer>) previousSettlements.get(key)).get(currencyCode);
                // For example, previous +400 and now -100: paid gains -100 and received loses 400.
                if (prevAmt > 0 && amt < 0) {
                    // +ve to -ve
                    long amount = paidTotals.getOrDefault(currencyCode,0L);
                    amount = amount + amt;
                    long amount2 = receivedTotals.getOrDefault(currencyCode,0L);
                    amount2 = amount2 - prevAmt;
                    paidTotals.put(currencyCode, amount);
                    receivedTotals.put(currencyCode, amount2);
                } else if (prevAmt < 0 && amt < 0) {
                    // -ve to -ve
                    int kol = amt - prevAmt;
                    long amount = 0;
                    // Both branches add kol = amt - prevAmt. For example, previous -300 and now
                    // -500 give kol = -200, so this user's share of paid moves from -300 to -500.
                    if (kol > 0) {
                        // positive difference
                        amount = (long) (paidTotals.getOrDefault(currencyCode,0L) + kol);
                    } else {
                        // negative difference
                        amount = (long) (paidTotals.getOrDefault(currencyCode,0L) + kol);
                    }
                    paidTotals.put(currencyCode, amount);
                } else if (prevAmt > 0 && amt > 0) {
                    // +ve to +ve
                    long amount = receivedTotals.getOrDefault(currencyCode,0L);
                    // For example, previous +200 and now +350: received drops by 200 and rises by
                    // 350, a net change of +150.
                    amount = amount - prevAmt;
                    amount = amount + amt;
                    receivedTotals.put(currencyCode, amount);
                } else if (prevAmt < 0 && amt > 0) {
                    // -ve to +ve
                    long amount = paidTotals.getOrDefault(currencyCode,0L);
                    // For example, previous -300 and now +200: paid rises by 300, removing the old
                    // debt, and received gains 200.
                    amount = amount - prevAmt;
                    long amount2 = receivedTotals.getOrDefault(currencyCode,0L);
                    amount2 = amount2 + amt;
                    paidTotals.put(currencyCode, amount);
                    receivedTotals.put(currencyCode, amount2);
                } else if (prevAmt == 0 && amt < 0) {
                    // zero to -ve
                    long amount = paidTotals.getOrDefault(currencyCode,0L);
                    // For example, previous 0 and now -80: paid gains -80.
                    amount = amount + amt;
                    paidTotals.put(currencyCode, amount);
                } else if (prevAmt == 0 && amt > 0) {
                    // zero to +ve
                    long amount = receivedTotals.getOrDefault(currencyCode,0L);
                    amount = amount + amt;
                    receivedTotals.put(currencyCode, amount);
                } else if (prevAmt < 0 && amt == 0) {
                    // -ve to zero
                    long amount = paidTotals.getOrDefault(currencyCode,0L);
                    // Subtracting a negative prevAmt adds it back, so a settled balance of -300
                    // raises paid by 300.
                    amount = amount - prevAmt;
                    paidTotals.put(currencyCode, amount);
                } else if (prevAmt > 0 && amt == 0) {
                    // +ve to zero
                    long amount = receivedTotals.getOrDefault(currencyCode,0L);
                    // For example, previous +90 and now 0: received drops by 90.
                    amount = amount - prevAmt;
                    receivedTotals.put(currencyCode, amount);
                }
            } else {
                // no previous amount for this currency
                if (amt < 0) {
                    // With no previous value the whole amount is new: -250 adds -250 to paid, and
                    // 0 or more goes to received.
                    long amount = paidTotals.getOrDefault(currencyCode,0L);

                    amount = amount + amt;
                    paidTotals.put(currencyCode, amount);
                } else {
                    long amount = receivedTotals.getOrDefault(currencyCode,0L);

                    amount = amount + amt;
                    receivedTotals.put(currencyCode, amount);
                }
            }
        }
        // Currencies that had an amount before but are missing from the new map are taken off the
        // side they were counted on. For example, an old +120 in a currency now absent lowers
        // received by 120.
        if(previousSettlements.containsKey(key)){
            // Remove previous amounts of currencies no longer present
            Iterator<String> prevTotSetIterator = ((Map<String,Integer>) previousSettlements.get(key)).keySet().iterator();
            while (prevTotSetIterator.hasNext()) {
                String currencyCode = prevTotSetIterator.next();
                int amt = ((Map<String,Integer>) previousSettlements.get(key)).get(currencyCode);
                if (!amountMap.containsKey(currencyCode)) {
                    if (amt < 0) {
                        long amount = paidTotals.getOrDefault(currencyCode,0L);

                        amount = amount - amt;
                        paidTotals.put(currencyCode, amount);
                    } else {
                        long amount = receivedTotals.getOrDefault(currencyCode,0L);

                        amount = amount - amt;
                        receivedTotals.put(currencyCode, amount);
                    }
                }
            }
        }
    }

    /**
     * Records each affected user's current amounts per currency in previousSettlements, using the
     * same closed-settlement cut-off and sums as computeAmounts, so the next change set can
     * compare against them. Only keys accepted by utils4.isUserId are stored, and the change-set
     * path also skips the current user.
     */
    void computeTotals(List<ExpenseSettlementObj> expenseSettlementObjs, OrderedCollectionChangeSet changeSet, Realm realm1) {
        if (changeSet != null && (changeSet.getInsertions() == null || changeSet.getInsertions().length != 0 || changeSet.getDeletions() == null || changeSet.getDeletions().length != 0 || changeSet.getChanges() == null || changeSet.getChanges().length != 0)) {
            Set<String> changedUserIdHashSet = new LinkedHashSet<String>();
            if (changeSet.getDeletions().length != 0) {
                for (int k = 0; k < changeSet.getDeletions().length; k++) {
                    changedUserIdHashSet.add(previousGeneralObjs.get(changeSet.getDeletions()[k]).getTo());
                    changedUserIdHashSet.add(previousGeneralObjs.get(changeSet.getDeletions()[k]).getBy());
                }
            }
            if (changeSet.getInsertions().length != 0) {
                for (int i = 0; i < changeSet.getInsertions().length; i++) {
                    changedUserIdHashSet.add(expenseSettlementObjs.get(changeSet.getInsertions()[i]).getTo());
                    changedUserIdHashSet.add(expenseSettlementObjs.get(changeSet.getInsertions()[i]).getBy());
                }
            }

            if (changeSet.getChanges().length != 0) {
                for (int j = 0; j < changeSet.getChanges().length; j++) {
                    changedUserIdHashSet.add(expenseSettlementObjs.get(changeSet.getChanges()[j]).getTo());
                    changedUserIdHashSet.add(expenseSettlementObjs.get(changeSet.getChanges()[j]).getBy());
                }
            }

            for (String keys : changedUserIdHashSet) {
                if (utils4.isUserId(keys)) {
                    if (!keys.equals(myMobileNo)) {
                        Map<String, Integer> stringIntegerMap = new HashMap<String, Integer>();
                        Log.d(tag, "ComputeTotalAmount changeshashset keys:" + keys);
                        ExpenseSettlementObj datas = realm1.where(ExpenseSettlementObj.class).beginGroup().equalTo("to", keys).or().equalTo("by", keys).endGroup().equalTo("closed", 1).sort("timeAt", Sort.DESCENDING).findFirst();
                        RealmResults<ExpenseSettlementObj> results = buildSettlementQuery(realm1, keys, datas);
                        for (int k = 0; k < results.size(); k++) {
                            int amt = 0;
                            String currencyCode = results.get(k).getCurrencyCode();
                            if (datas != null && datas.getTimeAt() != null) {
                                amt = realm1.where(ExpenseSettlementObj.class).beginGroup().equalTo("to", keys).or().equalTo("by", keys).endGroup().equalTo("currencyCode", currencyCode).isNull("delBy").greaterThan("timeAt", datas.getTimeAt()).sum("amount").intValue();

                            } else {
                                amt = realm1.where(ExpenseSettlementObj.class).beginGroup().equalTo("to", keys).or().equalTo("by", keys).endGroup().equalTo("currencyCode", currencyCode).isNull("delBy").sum("amount").intValue();

                            }
                            stringIntegerMap.put(currencyCode, amt);
                        }
                        // Replaces the user's whole map, so currencies missing from this query
                        // disappear from the stored previous amounts.
                        previousSettlements.put(keys, stringIntegerMap);
                    }
                }

            }
        }else{
            // Full pass: every accepted row key in expenses gets a fresh map.
            Iterator<String> keys = expenses.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                if(utils4.isUserId(key)) {
                    Map<String, Integer> stringIntegerMap = new HashMap<String, Integer>();
                    ExpenseSettlementObj datas = realm1.where(ExpenseSettlementObj.class).beginGroup().equalTo("to", key).or().equalTo("by", key).endGroup().equalTo("closed", 1).sort("timeAt", Sort.DESCENDING).findFirst();
                    RealmResults<ExpenseSettlementObj> results = buildSettlementQuery(realm1, key, datas);
                    for (int k = 0; k < results.size(); k++) {
                        int amt = 0;
                        String currencyCode = results.get(k).getCurrencyCode();
                        if (datas != null && datas.getTimeAt() != null) {
                            amt = realm1.where(ExpenseSettlementObj.class).beginGroup().equalTo("to", key).or().equalTo("by", key).endGroup().equalTo("currencyCode", currencyCode).isNull("delBy").greaterThan("timeAt", datas.getTimeAt()).sum("amount").intValue();

                        } else {
                            amt = realm1.where(ExpenseSettlementObj.class).beginGroup().equalTo("to", key).or().equalTo("by", key).endGroup().equalTo("currencyCode", currencyCode).isNull("delBy").sum("amount").intValue();

                        }
                        stringIntegerMap.put(currencyCode, amt);
                    }
                    previousSettlements.put(key, stringIntegerMap);
                }
            }
        }
    }

    /**
     * Creates or updates rows in expenses from settlement data. With an empty change set it builds
     * a row for every counterpart in settlementMap, and a placeholder row for every other cached
     * user without one. With changes it removes the counterpart's row for each deleted settlement,
     * and refreshes the row for each inserted or changed one from settlementMap.
     */
    public void buildItems(List<ExpenseSettlementObj> expenseSettlementObjs, OrderedCollectionChangeSet changeSet){

        boolean valuesEmpty = false;
        // True only when both a change set and a settlement list are given; otherwise nothing is
        // built.
        if((changeSet != null)& (expenseSettlementObjs != null)){
            valuesEmpty = true;
        }

        if (valuesEmpty) {

            if (changeSet.getInsertions() != null && changeSet.getInsertions().length == 0 && changeSet.getChanges() != null && changeSet.getChanges().length == 0 && changeSet.getDeletions() != null && changeSet.getDeletions().length == 0) {
                if(settlementMap != null){
                    Iterator<String> keys = settlementMap.keySet().iterator();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (key != null) {
                            // A new item replaces any existing row for the key, so amounts set on
                            // the old item are gone. applyChanges runs right after and computes
                            // amounts for every key on this empty-change-set path.
                            ExpenseItem expenseItem = new ExpenseItem();
                            expenseItem.setUserId(key);
                            expenseItem.setType(((ExpenseSettlementObj) settlementMap.get(key)).getType());
                            expenseItem.setDesc(((ExpenseSettlementObj) settlementMap.get(key)).getDesc());
                            expenseItem.setSettlCreatedBy(((ExpenseSettlementObj) settlementMap.get(key)).getSettlCreatedBy());
                            expenseItem.setSettlUpdBy(((ExpenseSettlementObj) settlementMap.get(key)).getSettlUpdBy());
                            expenseItem.setClosed(((ExpenseSettlementObj) settlementMap.get(key)).getClosed());
                            expenseItem.setDelBy(((ExpenseSettlementObj) settlementMap.get(key)).getDelBy());
                            expenseItem.setSplitObj(((ExpenseSettlementObj) settlementMap.get(key)).getSplitObj());
                            expenseItem.setTo(((ExpenseSettlementObj) settlementMap.get(key)).getTo());
                            expenseItem.setBy(((ExpenseSettlementObj) settlementMap.get(key)).getBy());

                            if (settlementMap.get(key) != null) {
                                expenseItem.setTimeAt(((ExpenseSettlementObj) settlementMap.get(key)).getTimeAt());
                            }

                            if (!expenseItem.getUserId().isEmpty()) {
                                Log.d(tag, "third-->>" + expenseItem.getUserId());
                                expenses.put(expenseItem.getUserId(), expenseItem);
                            }
                        }

                    }
                }
                // Cached users with no settlement row get a placeholder with the same fixed date
                // used by the user listener.
                if (app5.cache != null) {
                    Iterator<String> keys = app5.cache.keySet().iterator();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (key != null) {
                            if (!expenses.containsKey(key) && !key.equals(myMobileNo)) {
                                ExpenseItem expenseItem = new ExpenseItem();
                                expenseItem.setUserId(key);
                                SimpleDateFormat format
                                        = new SimpleDateFormat(
                                        "yyyy-MM-dd'T'HH:mm:ss.SSS",
                                        Locale.ENGLISH);
                                try {
                                    Date date = format.parse("1992-08-29T01:00:00.000");
                                    expenseItem.setTimeAt(date);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                // Type -1 is set only on these placeholder rows.
                                expenseItem.setType(-1);
                                if (!key.isEmpty()) {
                                    Log.d(tag, "Fourth->>" + key);
                                    expenses.put(key, expenseItem);
                                }

                            }
                        }
                    }
                }
            } else {
                if (settlementMap != null) {

                    if (changeSet.getDeletions() != null && changeSet.getDeletions().length > 0) {
                        for (int k = 0; k < changeSet.getDeletions().length; k++) {
                            // The counterpart of a deleted settlement is taken from the previous
                            // snapshot with the usual rule: the payer if the current user was the
                            // receiver, the receiver otherwise. That user's whole row is removed.
                            if (previousGeneralObjs.get(changeSet.getDeletions()[k]).getTo().equals(myMobileNo)) {
                                expenses.remove(previousGeneralObjs.get(changeSet.getDeletions()[k]).getBy());
                            }else{
                                expenses.remove(previousGeneralObjs.get(changeSet.getDeletions()[k]).getTo());

                            }
                        }
                    }

                    if (changeSet.getInsertions() != null && changeSet.getInsertions().length > 0) {

                        for (int k = 0; k < changeSet.getInsertions().length; k++) {
                            // Same counterpart rule as onSettlementChanged, so the row key matches
                            // the settlementMap key.
                            if (expenseSettlementObjs.get(changeSet.getInsertions()[k]).getTo().equals(myMobileNo)) {
                                // fetch expenseItem obj based on by
                                ExpenseItem expenseSetl = (ExpenseItem) expenses.get(expenseSettlementObjs.get(changeSet.getInsertions()[k]).getBy());
                                if(expenseSetl == null){
                                    expenseSetl = new ExpenseItem();
                                }
                                // The row is stored in expenses before the remaining setters run.
                                // They change the same object, so the stored row still receives
                                // every field.
                                expenseSetl.setUserId(expenseSettlementObjs.get(changeSet.getInsertions()[k]).getBy());
                                if (settlementMap.get(expenseSettlementObjs.get(changeSet.getInsertions()[k]).getBy()) != null) {
                                    expenseSetl.setTimeAt(((ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get(changeSet.getInsertions()[k]).getBy())).getTimeAt());
                                }
                                if(expenseSetl.getUserId() != null && !expenseSetl.getUserId().isEmpty()) {
                                    Log.d(tag, "fifth-->>" + expenseSetl.getUserId());
                                    expenses.put(expenseSetl.getUserId(), expenseSetl);
                                }
                                // onSettlementChanged has already stored an entry for this
                                // counterpart in settlementMap, so the lookup returns a settlement
                                // even when the older stored one was kept.
                                expenseSetl.setType(((ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get(changeSet.getInsertions()[k]).getBy())).getType());
                                expenseSetl.setClosed(((ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get(changeSet.getInsertions()[k]).getBy())).getClosed());
                                expenseSetl.setDesc(((ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get(changeSet.getInsertions()[k]).getBy())).getDesc());
                                expenseSetl.setSettlCreatedBy(((ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get(changeSet.getInsertions()[k]).getBy())).getSettlCreatedBy());
                                expenseSetl.setSettlUpdBy(((ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get(changeSet.getInsertions()[k]).getBy())).getSettlUpdBy());
                                expenseSetl.setDelBy(((ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get(changeSet.getInsertions()[k]).getBy())).getDelBy());
                                expenseSetl.setSplitObj(((ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get(changeSet.getInsertions()[k]).getBy())).getSplitObj());
                                expenseSetl.setTo(((ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get(changeSet.getInsertions()[k]).getBy())).getTo());
                                expenseSetl.setBy(((ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get(changeSet.getInsertions()[k]).getBy())).getBy());
                            } else {
                                // to other
                                ExpenseItem expenseSetl = (ExpenseItem) expenses.get(expenseSettlementObjs.get(changeSet.getInsertions()[k]).getTo());
                                if(expenseSetl == null){
                                    expenseSetl = new ExpenseItem();
                                }
                                expenseSetl.setUserId(expenseSettlementObjs.get((changeSet.getInsertions()[k])).getTo());
                                if (settlementMap.get(expenseSettlementObjs.get((changeSet.getInsertions()[k])).getTo()) != null) {
                                    expenseSetl.setTimeAt(((ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get((changeSet.getInsertions()[k])).getTo())).getTimeAt());
                                }
                                if(expenseSetl.getUserId() != null && !expenseSetl.getUserId().isEmpty()) {
                                    Log.d(tag, "sixth-->>" + expenseSetl.getUserId());
                                    expenses.put(expenseSetl.getUserId(), expenseSetl);
                                }
                                expenseSetl.setType(((ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get((changeSet.getInsertions()[k])).getTo())).getType());
                                expenseSetl.setClosed(((ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get((changeSet.getInsertions()[k])).getTo())).getClosed());
                                expenseSetl.setDesc(((ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get((changeSet.getInsertions()[k])).getTo())).getDesc());
                                expenseSetl.setSettlCreatedBy(((ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get((changeSet.getInsertions()[k])).getTo())).getSettlCreatedBy());
                                expenseSetl.setSettlUpdBy(((ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get((changeSet.getInsertions()[k])).getTo())).getSettlUpdBy());
                                expenseSetl.setDelBy(((ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get((changeSet.getInsertions()[k])).getTo())).getDelBy());
                                expenseSetl.setSplitObj(((ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get((changeSet.getInsertions()[k])).getTo())).getSplitObj());
                                expenseSetl.setTo(((ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get((changeSet.getInsertions()[k])).getTo())).getTo());
                                expenseSetl.setBy(((ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get((changeSet.getInsertions()[k])).getTo())).getBy());

                            }

                        }
                    }

                    if (changeSet.getChanges() != null && changeSet.getChanges().length > 0) {

                        for (int k = 0; k < changeSet.getChanges().length; k++) {
                            // Changed settlements update the counterpart's row in the same way as
                            // insertions.
                            if (expenseSettlementObjs.get(changeSet.getChanges()[k]).getTo().equals(myMobileNo)) {
                                // Updating Expense Item object
                                ExpenseItem expenseSetl = (ExpenseItem) expenses.get(expenseSettlementObjs.get(changeSet.getChanges()[k]).getBy());
                                if(expenseSetl == null){
                                    expenseSetl = new ExpenseItem();
                                }
                                expenseSetl.setUserId(expenseSettlementObjs.get(changeSet.getChanges()[k]).getBy());
                                if (settlementMap.get(expenseSettlementObjs.get(changeSet.getChanges()[k]).getBy()) != null) {
                                    expenseSetl.setTimeAt(((ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get(changeSet.getChanges()[k]).getBy())).getTimeAt());
                                }
                                if(expenseSetl.getUserId() != null && !expenseSetl.getUserId().isEmpty()) {
                                    Log.d(tag, "seventh-->>" + expenseSetl.getUserId());
                                    expenses.put(expenseSetl.getUserId(), expenseSetl);
                                }
                                expenseSetl.setType(((ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get(changeSet.getChanges()[k]).getBy())).getType());
                                expenseSetl.setClosed(((ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get(changeSet.getChanges()[k]).getBy())).getClosed());
                                expenseSetl.setDesc(((ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get(changeSet.getChanges()[k]).getBy())).getDesc());
                                expenseSetl.setSettlCreatedBy(((ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get(changeSet.getChanges()[k]).getBy())).getSettlCreatedBy());
                                expenseSetl.setSettlUpdBy(((ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get(changeSet.getChanges()[k]).getBy())).getSettlUpdBy());
                                expenseSetl.setDelBy(((ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get(changeSet.getChanges()[k]).getBy())).getDelBy());
                                expenseSetl.setSplitObj(((ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get(changeSet.getChanges()[k]).getBy())).getSplitObj());
                                expenseSetl.setTo(((ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get(changeSet.getChanges()[k]).getBy())).getTo());
                                expenseSetl.setBy(((ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get(changeSet.getChanges()[k]).getBy())).getBy());

                            } else {
                                // to other
                                ExpenseItem expenseSetl = (ExpenseItem) expenses.get(expenseSettlementObjs.get(changeSet.getChanges()[k]).getTo());
                                if(expenseSetl == null){
                                    expenseSetl = new ExpenseItem();
                                }
                                expenseSetl.setUserId(expenseSettlementObjs.get((changeSet.getChanges()[k])).getTo());
                                if (settlementMap.get(expenseSettlementObjs.get((changeSet.getChanges()[k])).getTo()) != null) {
                                    expenseSetl.setTimeAt(((ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get((changeSet.getChanges()[k])).getTo())).getTimeAt());
                                }
                                if(expenseSetl.getUserId() != null && !expenseSetl.getUserId().isEmpty()) {
                                    Log.d(tag, "eight-->>" + expenseSetl.getUserId());
                                    expenses.put(expenseSetl.getUserId(), expenseSetl);
                                }
                                expenseSetl.setType(((ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get((changeSet.getChanges()[k])).getTo())).getType());
                                expenseSetl.setClosed(((ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get((changeSet.getChanges()[k])).getTo())).getClosed());
                                expenseSetl.setDesc(((ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get((changeSet.getChanges()[k])).getTo())).getDesc());
                                expenseSetl.setSettlCreatedBy(((ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get((changeSet.getChanges()[k])).getTo())).getSettlCreatedBy());
                                expenseSetl.setSettlUpdBy(((ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get((changeSet.getChanges()[k])).getTo())).getSettlUpdBy());
                                expenseSetl.setDelBy(((ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get((changeSet.getChanges()[k])).getTo())).getDelBy());
                                expenseSetl.setSplitObj(((ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get((changeSet.getChanges()[k])).getTo())).getSplitObj());
                                expenseSetl.setTo(((ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get((changeSet.getChanges()[k])).getTo())).getTo());
                                expenseSetl.setBy(((ExpenseSettlementObj) settlementMap.get(expenseSettlementObjs.get((changeSet.getChanges()[k])).getTo())).getBy());

                            }



                        }
                    }

                }

            }

        }

    }

    /**
     * Attaches one observer to each totals LiveData. Each observer renders its map as "symbol
     * amount" parts joined by " + " for every non-zero currency, divided by 100 to two decimals.
     * When a side has nothing non-zero, it shows 0 in the symbol of a zero currency or borrows the
     * other side's symbol. When neither side has any symbol, setCurrencyTotals shows 0 in the
     * default currency.
     */
    void observeTotals() {

        // hasObservers keeps repeated calls from adding a second observer, which would render the
        // label twice for each value.
        if (!payTotalsLiveData.hasObservers()) {

            payTotalsLiveData.observe(this, new Observer<Map<String, Long>>() {

                @Override
                public void onChanged(Map<String, Long> mutable_user_amount) {
                    Log.d(tag, "mutable_user_amount: " + mutable_user_amount);
                    String totalAmountString = "";
                    String zeroCurrencySymbol = "";

                    // HashMap iteration order is not fixed, so with several currencies the order
                    // of the joined parts is not fixed either.
                    for (Map.Entry<String, Long> entry : mutable_user_amount.entrySet()) {
                        String currencyCode = entry.getKey();
                        long val = entry.getValue();
                        // getSymbol uses the default locale, so the same code can show a different
                        // symbol on another device.
                        Currency currency = Currency.getInstance(currencyCode);
                        String symbol = currency.getSymbol();
                        // convert totals from minor units
                        BigDecimal totalAmount = new BigDecimal(Math.abs(val)).divide(new BigDecimal(100), 2, BigDecimal.ROUND_UP);

                        // The pay side takes Math.abs of its negative totals, so -12345 is shown
                        // as 123.45. Dividing a whole number by 100 to two decimals is exact, so
                        // ROUND_UP never changes a digit. Zero totals are left out of the text.
                        if(totalAmount.compareTo(BigDecimal.ZERO) != 0) {

                            // Only the first non-zero currency sets the symbol; the received side
                            // may borrow it for its zero text.
                            if (payCurrencySymbol.isEmpty()) {
                                payCurrencySymbol = symbol;
                            }

                            if (!totalAmountString.isEmpty()) {
                                totalAmountString = totalAmountString + " + ";
                            }
                            // For example, {A: -50000, B: -1999} gives parts for 500.00 and 19.99,
                            // each after its currency's symbol and passed through formatAmount,
                            // joined by " + ".
                            totalAmountString = totalAmountString + symbol + " " + utils4.formatAmount(totalAmount.toString());

                        }else{
                            zeroCurrencySymbol = symbol;
                        }



                    }

                    if (!totalAmountString.isEmpty()) {

                        amountUserPay.setText(totalAmountString);

                        // The received observer found nothing to show earlier and left this flag,
                        // so its label takes 0 in this side's symbol.
                        if(payFallbackPending){
                            receivedCurrencySymbol = payCurrencySymbol;
                            amountUserGet.setText(payCurrencySymbol + " " + 0);
                            payFallbackPending = false;
                        }
                    } else {
                        //set to zero here
                        if(zeroCurrencySymbol != null && !zeroCurrencySymbol.isEmpty()) {

                            // Only zero entries: the label shows 0 with the symbol of the last
                            // zero currency seen in the loop.
                            payCurrencySymbol = zeroCurrencySymbol;

                            amountUserPay.setText(zeroCurrencySymbol + " " + 0);

                            if(payFallbackPending){
                                receivedCurrencySymbol = zeroCurrencySymbol;
                                amountUserGet.setText(zeroCurrencySymbol + " " + 0);
                                payFallbackPending = false;
                            }
                        }else{
                            // Neither this side nor the received side has a symbol, and the
                            // received side asked for a fallback, so both labels get 0 in the
                            // default currency.
                            if(payFallbackPending){
                                setCurrencyTotals();
                                payFallbackPending = false;
                            }else{
                                // Otherwise the received side's symbol is borrowed if it has one;
                                // if not, receivedFallbackPending is left for the received
                                // observer. When this observer runs straight after applyChanges
                                // has cleared the symbols, receivedCurrencySymbol is empty and the
                                // flag is set.
                                if(!amountUserGet.getText().toString().isEmpty() && !receivedCurrencySymbol.isEmpty()) {
                                    // use the received currency symbol for the zero value

                                    payCurrencySymbol = receivedCurrencySymbol;

                                    amountUserPay.setText(receivedCurrencySymbol + " " + 0);

                                }else{

                                    receivedFallbackPending = true;

                                }

                            }
                        }

                    }
                }
            });
        }

        // Mirror of the pay observer for the amounts the current user takes; its fallback flags
        // work the other way round.
        if (!receivedTotalsLiveData.hasObservers()) {

            receivedTotalsLiveData.observe(this, new Observer<Map<String, Long>>() {

                @Override
                public void onChanged(Map<String, Long> mutable_user_amount) {
                    Log.d(tag, "mutable_user_amount: " + mutable_user_amount);
                    String totalAmountString = "";
                    String zeroCurrencySymbol = "";

                    for (Map.Entry<String, Long> entry : mutable_user_amount.entrySet()) {
                        String currencyCode = entry.getKey();
                        long val = entry.getValue();
                        Currency currency = Currency.getInstance(currencyCode);
                        String symbol = currency.getSymbol();
                        // convert totals from minor units
                        BigDecimal totalAmount = new BigDecimal(val).divide(new BigDecimal(100), 2, BigDecimal.ROUND_UP);

                         // Unlike the pay side, the sign is kept as it is, so 25050 shows as
                         // 250.50.
                         if(totalAmount.compareTo(BigDecimal.ZERO) != 0) {

                             if (receivedCurrencySymbol.isEmpty()) {
                                 receivedCurrencySymbol = symbol;
                             }

                             if (!totalAmountString.isEmpty()) {
                                 totalAmountString = totalAmountString + " + ";
                             }
                             totalAmountString = totalAmountString + symbol + " " + utils4.formatAmount(totalAmount.toString());

                         }else{
                            // it means that its zero
                             zeroCurrencySymbol = symbol;
                         }

                    }

                    if (!totalAmountString.isEmpty()) {

                        amountUserGet.setText(totalAmountString);

                        // The pay observer found nothing earlier and left this flag, so the pay
                        // label takes 0 in this side's symbol.
                        if(receivedFallbackPending){
                            payCurrencySymbol = receivedCurrencySymbol;
                            amountUserPay.setText(receivedCurrencySymbol + " " + 0);
                            receivedFallbackPending  = false;
                        }
                    } else {
                        //set to zero here
                        if(zeroCurrencySymbol != null && !zeroCurrencySymbol.isEmpty()) {

                            // Only zero entries: the symbol of the last zero currency, as on the
                            // pay side.
                            receivedCurrencySymbol = zeroCurrencySymbol;

                            amountUserGet.setText(zeroCurrencySymbol + " " + 0);

                            if(receivedFallbackPending){
                                payCurrencySymbol = zeroCurrencySymbol;
                                amountUserPay.setText(zeroCurrencySymbol + " " + 0);
                                receivedFallbackPending  = false;
                            }

                        }else{
                            // Both sides are empty and the pay side asked for a fallback. For
                            // example, after applyChanges posts two empty maps, the pay observer
                            // sets receivedFallbackPending and this branch then shows 0 in the
                            // default currency on both labels.
                            if(receivedFallbackPending){
                                setCurrencyTotals();
                                receivedFallbackPending  = false;
                            }else {
                                // no amounts at all, try to use the pay value
                                if (!amountUserPay.getText().toString().isEmpty() && !payCurrencySymbol.isEmpty()) {
                                    // use the pay currency symbol for the zero value
                                    receivedCurrencySymbol = payCurrencySymbol;

                                    amountUserGet.setText(payCurrencySymbol + " " + 0);

                                } else {
                                    // wait for pay txt changes
                                    payFallbackPending = true;
                                }
                            }
                        }

                    }

                }
            });
        }
    }

    /**
     * Runs for an empty or missing change set. Once both counterpart queries have delivered, it
     * walks their current results and adds a null-name cache entry for each unseen counterpart. It
     * keeps the latest settlement per counterpart in settlementMap, and adds placeholder rows for
     * cached users that have neither a row nor a settlement. It then redraws with type 1 in every
     * case.
     */
    void mergeResults(List<ExpenseSettlementObj> expenseSettlementObjs, OrderedCollectionChangeSet changeSet, int from) {

        if(toExpenseLoaded && byExpenseLoaded) {

            if (toExpenseResults != null) {
                for (ExpenseSettlementObj expenseSettlementObj : toExpenseResults) {
                    // The receiver query excludes rows sent to the current user, so getTo() here
                    // is the other party.
                    String id = expenseSettlementObj.getTo();
                    if(id != null && !id.isEmpty()){
                        // Unseen counterparts get a null-name entry, which fetchMissingFriends
                        // later picks up and requests names for.
                        if (!app5.cache.containsKey(id)) {
                            // Not Synced contacts scenario
                            CacheEntry cacheEntry = new CacheEntry();
                            cacheEntry.setNickName(null);
                            cacheEntry.setUserName(null);
                            String id2 = id.replace("-", "");
                            String contactName = (String) app5.pendingParams.get(id2);
                            cacheEntry.setContactName(contactName);
                            app5.cache.put(id, cacheEntry);
                        }
                    }


                    if (settlementMap.containsKey(expenseSettlementObj.getTo())) {
                        Log.d(tag, expenseSettlementObj.getTo() + "toRealmResults contains linkedHashMap.get(expenseSettlementObj.getTo())->" + ((ExpenseSettlementObj) settlementMap.get(expenseSettlementObj.getTo())).getTimeAt() + "");
                        Log.d(tag, expenseSettlementObj.getTo() + "toRealmResults contains expenseSettlementObj.getTimeAt()->" + expenseSettlementObj.getTimeAt() );

                        ExpenseSettlementObj expenseSettlementObj2 = (ExpenseSettlementObj) settlementMap.get(expenseSettlementObj.getTo());
                        Log.d(tag, "to::date1:"+expenseSettlementObj2.getTimeAt()+":::: date2:"+expenseSettlementObj.getTimeAt());
                        // A negative compareDates(stored, candidate) replaces the stored
                        // settlement; 0 or above keeps it.
                        int value = timeComparator.compareDates(expenseSettlementObj2.getTimeAt(),expenseSettlementObj.getTimeAt());
                        if(value < 0) {
                            settlementMap.put(expenseSettlementObj.getTo(), expenseSettlementObj);
                        }
                    } else {
                        Log.d(tag, expenseSettlementObj.getTo() + "toRealmResults not contains expenseSettlementObj.getTimeAt()->" + expenseSettlementObj.getTimeAt() );
                        settlementMap.put(expenseSettlementObj.getTo(), expenseSettlementObj);

                    }

                }
            }

            if (byExpenseResults != null) {
                for (ExpenseSettlementObj expenseSettlementObj : byExpenseResults) {

                    String id = expenseSettlementObj.getBy();
                    if(id != null && !id.isEmpty()){
                        if (!app5.cache.containsKey(id)) {
                            // Not Synced contacts scenario
                            CacheEntry cacheEntry = new CacheEntry();
                            cacheEntry.setNickName(null);
                            cacheEntry.setUserName(null);
                            String id2 = id.replace("-", "");
                            String contactName = (String) app5.pendingParams.get(id2);
                            cacheEntry.setContactName(contactName);
                            app5.cache.put(id, cacheEntry);
                        }
                    }


                    // Each query gives one row per counterpart, but a user can appear in both.
                    // This pass therefore compares against what the receiver pass stored.
                    if (settlementMap.containsKey(expenseSettlementObj.getBy())) {
                        Log.d(tag, expenseSettlementObj.getBy() + "byRealmResults contains linkedHashMap.get(expenseSettlementObj.getBy())->" + ((ExpenseSettlementObj) settlementMap.get(expenseSettlementObj.getBy())).getTimeAt() + "");
                        Log.d(tag, expenseSettlementObj.getBy() + "byRealmResults contains expenseSettlementObj.getTimeAt()->" + expenseSettlementObj.getTimeAt() );

                        ExpenseSettlementObj expenseSettlementObj2 = (ExpenseSettlementObj) settlementMap.get(expenseSettlementObj.getBy());
                        Log.d(tag, "by::date1:"+expenseSettlementObj2.getTimeAt()+":::: date2:"+expenseSettlementObj.getTimeAt());

                        int value = timeComparator.compareDates(expenseSettlementObj2.getTimeAt(),expenseSettlementObj.getTimeAt());
                        if(value < 0) {
                            settlementMap.put(expenseSettlementObj.getBy(), expenseSettlementObj);
                        }
                    } else {
                        Log.d(tag, expenseSettlementObj.getBy() + "byRealmResults not contains expenseSettlementObj.getTimeAt()->" + expenseSettlementObj.getTimeAt() );
                        settlementMap.put(expenseSettlementObj.getBy(), expenseSettlementObj);

                    }


                }
            }

            // Cached users with no settlement in either query and no row get a placeholder row.
            Iterator<String> keys = app5.cache.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key != null) {
                    if (!expenses.containsKey(key) && !key.equals(myMobileNo) && !settlementMap.containsKey(key) && !expenses.containsKey(key)) {
                        ExpenseItem expenseItem = new ExpenseItem();
                        expenseItem.setUserId(key);
                        SimpleDateFormat format
                                = new SimpleDateFormat(
                                "yyyy-MM-dd'T'HH:mm:ss.SSS",
                                Locale.ENGLISH);
                        try {
                            Date date = format.parse("1992-08-29T01:00:00.000");
                            expenseItem.setTimeAt(date);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        if (!key.isEmpty()) {
                            Log.d(tag, "Second--->" + key);

                            expenses.put(key, expenseItem);
                        }
                    }
                }
            }
        }

        // Runs even when the two counterpart queries have not both delivered yet.
        updateList(expenseSettlementObjs,changeSet,1);

    }

    /**
     * Starts the three settlement queries asynchronously and attaches their listeners; the first
     * delivery of each sets its loaded flag. The receiver and payer queries are sorted newest
     * first and reduced to one row per other user.
     */
    void registerRealmListeners(){
        // findAllAsync returns at once. The results fill on a background thread, and the listener
        // gets the first delivery with an empty change set.
        toExpenseResults = realm3.where(ExpenseSettlementObj.class).not().equalTo("to", myMobileNo).sort("timeAt", Sort.DESCENDING).distinct("to").findAllAsync();
        toExpenseResults.addChangeListener(toExpenseChangeListener);

        byExpenseResults = realm3.where(ExpenseSettlementObj.class).not().equalTo("by", myMobileNo).sort("timeAt", Sort.DESCENDING).distinct("by").findAllAsync();
        byExpenseResults.addChangeListener(byExpenseChangeListener);

        // Includes every settlement, deleted ones as well, and its detached copy becomes
        // previousGeneralObjs, so deletion indices line up with that snapshot.
        generalResults = realm3.where(ExpenseSettlementObj.class).findAllAsync();
        generalResults.addChangeListener(generalChangeListener);
    }

    /**
     * Starts the async query of every user except the current one; its results arrive in
     * usersChangeListener.
     */
    void registerUserListener(){
        userResults = realm3.where(UserObj.class).not().equalTo("user_id", myMobileNo).findAllAsync();
        userResults.addChangeListener(usersChangeListener);
    }

    /**
     * Writes the currency list with insertOrUpdate in a background transaction. On success, the
     * app's sessionCount is stored as the currency data version. Errors are ignored, so the
     * version stays behind and the list is written again on the next start.
     */
    public void saveCurrencies(final ArrayList currencyList) {

        realm3.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                Log.d(tag, "realm on execute : " + System.currentTimeMillis());
                realm.insertOrUpdate(currencyList);
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {

                Log.d(tag, "realm on success : " + System.currentTimeMillis());
                if(prefs3 != null && app5 != null) {
                    prefs3.edit().putInt("currenciesDataVers", app5.sessionCount).apply();
                }
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
            }
        });
    }

    /**
     * Handles the status codes posted on app5.userLiveData. Status 2 registers the listeners for a
     * first load, or else stops the refresh spinner. Status 3 and 4 draw the type 3 or type 5
     * header for a first load, or else stop the spinner. Other values are ignored.
     */
    public void onSyncStatus(int data){

        if(data == 2){
            if(loadingFromCache) {
                registerUserListener();
                registerRealmListeners();
            }else{
                swipeRefresh.setRefreshing(false);
            }
        }else if(data == 3 || data == 4){
            if(loadingFromCache) {
                if(data == 4){
                    updateList(null,null,5);
                }else {
                    updateList(null, null, 3);
                }
            }else{
                swipeRefresh.setRefreshing(false);
            }
        }

    }

    /**
     * Common step after any of the three listeners fires, active only once all three have
     * delivered. A change set with real changes only adds name-cache placeholders for the
     * counterparts of inserted settlements, while an empty or missing change set hands over to
     * mergeResults. Names are then requested for unnamed users when a change set is present and is
     * either all empty or has more insertions than deletions.
     */
    void maybeFetchMore(List<ExpenseSettlementObj> expenseSettlementObjs, OrderedCollectionChangeSet changeSet, int from){
        if(userLoaded && toExpenseLoaded && byExpenseLoaded){
            if(changeSet != null && (changeSet.getInsertions() == null || changeSet.getInsertions().length != 0 || changeSet.getChanges() == null || changeSet.getChanges().length != 0 || changeSet.getDeletions() == null || changeSet.getDeletions().length != 0)) {
                if(changeSet.getInsertions() != null && changeSet.getInsertions().length > 0){
                    for(int i=0;i<changeSet.getInsertions().length;i++){
                        String id;
                        // The counterpart of each inserted settlement is the payer when the
                        // current user received it, and the receiver otherwise.
                        if (expenseSettlementObjs.get(changeSet.getInsertions()[i]).getTo().equals(myMobileNo)) {
                            id = expenseSettlementObjs.get(changeSet.getInsertions()[i]).getBy();

                        } else {
                            id = expenseSettlementObjs.get(changeSet.getInsertions()[i]).getTo();
                        }
                        if(id != null && !id.isEmpty()){
                            // Missing ids get a null-name cache entry with any pending contact
                            // name. The rows themselves are updated through generalChangeListener.
                            if (!app5.cache.containsKey(id)) {
                                // Not Synced contacts scenario
                                CacheEntry cacheEntry = new CacheEntry();
                                cacheEntry.setNickName(null);
                                cacheEntry.setUserName(null);
                                String id2 = id.replace("-", "");
                                String contactName = (String) app5.pendingParams.get(id2);
                                cacheEntry.setContactName(contactName);
                                app5.cache.put(id, cacheEntry);
                            }
                        }

                    }
                }
            }else {
                // An empty or missing change set rebuilds from the full counterpart results.
                mergeResults(expenseSettlementObjs,changeSet,from);
            }
            // For example, 3 insertions and 1 deletion trigger fetchMissingFriends, while 1
            // insertion and 1 deletion do not; a null change set skips it.
            if(changeSet != null && changeSet.getInsertions() != null && changeSet.getDeletions() != null && changeSet.getChanges() != null) {
                if ((changeSet.getInsertions().length == 0 && changeSet.getDeletions().length == 0 && changeSet.getChanges().length == 0) || (changeSet.getInsertions().length > changeSet.getDeletions().length)) {
                    fetchMissingFriends();
                }
            }
        }
    }

    /**
     * Handles request code 1 with RESULT_OK. When the returned status is "already_added", it
     * scrolls to the row for the returned number and shows a snackbar.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {

            if (resultCode == RESULT_OK) {
                String result = "";
                if(data != null) {
                    if (data.getExtras() != null) {
                        if (data.getExtras().containsKey("status")) {
                            result = data.getExtras().getString("status");
                        }
                    }
                }
                // result stays "" when no status extra came back, in which case nothing happens.
                if (result.equals("already_added")) {
                    List<String> userList = new ArrayList<String>(expenses.keySet());
                    // Adapter positions follow the key order of expenses, because items is copied
                    // from expenses.values(). The key's index is therefore the row to scroll to,
                    // and -1 means there is no such row.
                    int pos = userList.indexOf(data.getExtras().getString("number"));
                    Log.d(tag,"added_position::"+pos);
                    if(pos != -1) {
                        scrollToPosition(pos);
                    }
                    showSnackbar(coordinatorLayout, "Already Added", 2, -1);
                }

            }
        }

    }

    /**
     * Back first clears the search fragment's keyboard state, then closes a billing result inside
     * the profile fragment, and only after that falls through to handleBack.
     */
    @Override
    public void onBackPressed() {
        //handle on back button pressed
        Fragment transactionSearchFrag = getSupportFragmentManager().findFragmentByTag("expenseSearchFragment");
        getSupportFragmentManager().findFragmentByTag("billing_result_fragment");
        Fragment profileFrag = getSupportFragmentManager().findFragmentByTag("profileFragment");

        if(transactionSearchFrag != null) {// transaction search dialog is shown
            TransactionSearchFragment transactionSearchFragment2 = (TransactionSearchFragment)transactionSearchFrag;
            Log.d(tag,"expenseSearchFragment.go_back::" + transactionSearchFragment2.keyboardHidden);

            // The first back press while the search keyboard is up only sets keyboardHidden and is
            // consumed.
            if(!transactionSearchFragment2.keyboardHidden) {
                transactionSearchFragment2.keyboardHidden = true;
                return;
            }
        }
        if (profileFrag != null){
            ProfileFragment profileFragment2 = (ProfileFragment) profileFrag;
            // A billing result shown inside the profile fragment is closed first, and the press is
            // consumed.
            if(profileFragment2.isBillingResultShown()){
                profileFragment2.hideBillingResult();
                return;
            }
        }
        handleBack();
    }

    /**
     * Shared click handler; a click within 1000 ms of the last accepted one is dropped.
     */
    @Override
    public void onClick(View v) {

        // elapsedRealtime keeps counting during sleep and is not moved by changes to the wall
        // clock, so the 1000 ms window holds.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        switch (v.getId()) {

            case R.id.search:
                // Search or profile opens only while no overlay is showing, so at most one
                // fragment sits in the frame.
                if (!(frameLayout.getVisibility() == View.VISIBLE)) {
                    getWindow().setStatusBarColor(getResources().getColor(R.color.white));
                    expenseSearchFragment = new TransactionSearchFragment();
                    showFragment(expenseSearchFragment, "expenseSearchFragment");
                }
                break;
            case R.id.profile:
                if (!(frameLayout.getVisibility() == View.VISIBLE)) {
                    getWindow().setStatusBarColor(getResources().getColor(R.color.white));

                    profileFragment = new ProfileFragment();
                    showFragment(profileFragment, "profileFragment");
                }
                break;

            // The close icon acts like the back key, including the keyboard and billing checks.
            case R.id.close:
                onBackPressed();
                break;
            case R.id.activity:
                showSnackbar(coordinatorLayout, "Coming Soon!", 3, -1);

                break;
            case R.id.proceed_button:
                // checkedFlag is cleared here and set to true on API 33 and above once the
                // permission request, if one is needed, has been started. Below API 33 it stays
                // false.
                app5.checkedFlag = false;
                if (Build.VERSION.SDK_INT >= 33) {
                    // Request code 1 sends the answer to onRequestPermissionsResult, which records
                    // it and hides the bar.
                    if (ContextCompat.checkSelfPermission(ExpenseMainActivity.this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        // Permission is not granted
                        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
                    }
                    app5.checkedFlag = true;
                }
                break;
        }

    }

    /**
     * Sets up shared objects and prefs, loads saved tokens and currencies, and starts background
     * friend and billing work. It shows the notification-permission bar when needed and binds the
     * views. It then either starts the contacts fetch, or draws the type 4 header and postpones
     * the fetch until the membership broadcast arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense_main);

        Log.d(tag, "oncreate start: " + System.currentTimeMillis());
        utils4 = new Utils();
        app5 = (App) getApplication();
        inputMethodManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        getWindow().setStatusBarColor(Color.parseColor("#ffedbf"));
        // One layout manager serves the whole activity: it is attached on the first draw and used
        // by scrollToPosition.
        layoutManager = new LinearLayoutManager(ExpenseMainActivity.this);
        prefs3 = this.getSharedPreferences(
                prefsFileName, Context.MODE_PRIVATE);

        timeComparator = new NameFormatter();

        // Default Realm for this screen; onDestroy removes the listeners attached to its results.
        realm3 = Realm.getDefaultInstance();

        // Kept for loadCurrentUser, which checks it for a notification launch.
        extras = getIntent().getExtras();
        if (extras != null) {
            productId = extras.getString("productID");
            packageName2 = extras.getString("package_name");
            purchasedToken = extras.getString("purchased_token");
            productDesc = extras.getString("product_desc");
        }

        if(app5!=null){
            // Parsed with a TypeToken so Gson builds a list of token detail objects, not generic
            // maps.
            String tokenString2 = app5.prefs.getString("googleBillingTokens","[]");
            Type genericType2 = new TypeToken<ArrayList<Login.googleBillingTokenDetls>>() {
            }.getType();
            googleBillingTokens = (ArrayList) new Gson().fromJson(tokenString2,genericType2);
        }
        // The stored version is 0 when no currency save has succeeded yet.
        int pref_currenciesDataVers = prefs3.getInt("currenciesDataVers",0);
        Log.d(tag,"pref_currenciesDataVers:"+pref_currenciesDataVers);
        Log.d(tag,"app.currenciesDataVersion:"+app5.sessionCount);

        if(app5.sessionCount > pref_currenciesDataVers){
            loadCurrencies();
        }

        if(!prefs3.getBoolean("login",false)) {
            // BaseActivity.sessionDialogShown keeps the dialog from being shown twice.
            if(!BaseActivity.sessionDialogShown) {
                showSessionExpiredDialog();
            }
        }

        if (!prefs3.getBoolean("expensesFriends_fetched", false)) {
            // A failCount of 1 skips the friends fetch.
            if(app5.failCount != 1){
                try {
                    new RetrofitApisClass().fetchExpensesFriends(getApplicationContext(),realm3);
                } catch (CertificateException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (KeyStoreException e) {
                    e.printStackTrace();
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        // Registers this activity as the contacts listener; onDestroy clears it.
        setContactsListener(this);

        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(ExpenseMainActivity.this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                // A granted permission resets the asked flag to 0, so the bar can show again if
                // the permission is later withdrawn.
                prefs3.edit().putInt("notif_permission_asked",0).apply();
            }
        }
        notifPermissionAsked = prefs3.getInt("notif_permission_asked",0);
        allowNotifContainer = (RelativeLayout) findViewById(R.id.allow_notif_container);
        mainScreenPart = (LinearLayout) findViewById(R.id.main_screen_part);
        // fab is bound here, before initViews sets its click listener.
        fab = (ExtendedFloatingActionButton) findViewById(R.id.fab);

        if (Build.VERSION.SDK_INT >= 33) {
            // Notification popup allow bar should be shown only if permission is not granted

            if (ContextCompat.checkSelfPermission(ExpenseMainActivity.this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED && notifPermissionAsked == 0) {
                allowNotifContainer.setVisibility(View.VISIBLE);
                mainScreenPart.setVisibility(View.GONE);
                fab.setVisibility(View.GONE);

                // The bar's layout is inflated only in this branch, so allowNotifTitle,
                // allowNotifText, proceedButton and proceedText stay null otherwise.
                View view = LayoutInflater.from(this).inflate(R.layout.allow_notification_layout, allowNotifContainer, false);
                allowNotifContainer.addView(view);

                allowNotifTitle = (TextView) findViewById(R.id.allowNotifTitle);
                allowNotifText = (TextView) findViewById(R.id.allowNotifText);

                allowNotifTitle.setTypeface(typeface);

                getWindow().setStatusBarColor(Color.parseColor("#ffffff"));
                proceedButton = (RelativeLayout) findViewById(R.id.proceed_button);
                // proceed_button clicks go through onClick and its 1000 ms debounce.
                proceedButton.setOnClickListener(this);

                proceedText = (TextView) findViewById(R.id.proceed_tv);
                proceedText.setText("Allow Notifications");

            } else {
                allowNotifContainer.setVisibility(View.GONE);
                mainScreenPart.setVisibility(View.VISIBLE);
                fab.setVisibility(View.VISIBLE);
            }
        }

        // Starts the billing connection when app5 has no billing client yet.
        if (app5.billingClient == null) {
            app5.startBillingConnection();
        }

        // Bound after fab and the notification bar, and before any updateList call, which needs
        // recyclerView and progressBar.
        initViews();

        // With purchase state 1, contacts sync now. Otherwise the sync waits for the
        // "update_memvalidity_ui" broadcast and the list shows the type 4 header.
        if(app5.getPurchaseState() == 1){

            if(hasContactsPermission()){
                // Contacts are fetched directly when the permission is held; otherwise the
                // permission is requested first.
                fetchContacts(0);
            } else {
                requestContactsPermission();
            }
        }else{
            syncSkipped = true;
            pendingSync = true;
            updateList(null,null,4);
        }

        // Registered last; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(ExpenseMainActivity.this).registerReceiver(updateReceiver, new IntentFilter("update_memvalidity_ui"));
        Log.d(tag, "oncreate end: " + System.currentTimeMillis());

    }


    /**
     * Removes the pending exit reset and every Realm change listener, drops the contacts listener
     * and the broadcast receiver, and clears app5.userLiveData.
     */
    @Override
    protected void onDestroy() {
        if (handler != null) {
            handler.removeCallbacks(exitResetRunnable);
        }
        if(userResults != null){
            userResults.removeAllChangeListeners();
        }
        if(generalResults != null){
            generalResults.removeAllChangeListeners();
        }
        if(byExpenseResults != null){
            byExpenseResults.removeAllChangeListeners();
        }
        if(toExpenseResults != null){
            toExpenseResults.removeAllChangeListeners();
        }
        setContactsListener(null);
        // Nulling the field makes the next observeSyncState create a new LiveData instead of
        // reusing the one this activity observed.
        app5.userLiveData = null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    /**
     * Handles request code 1 from the notification bar.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1) {
            // Any answer is recorded as asked, so the bar is not shown on the next start even
            // while the permission is still missing.
            prefs3.edit().putInt("notif_permission_asked",1).apply();
            // Whether the permission is granted or denied, the bar is hidden and the main screen
            // and fab come back.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted

                allowNotifContainer.setVisibility(View.GONE);
                mainScreenPart.setVisibility(View.VISIBLE);
                fab.setVisibility(View.VISIBLE);

            } else {
                // Permission denied
                allowNotifContainer.setVisibility(View.GONE);
                mainScreenPart.setVisibility(View.VISIBLE);
                fab.setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * When app5.unreadOffers is 2, asks app5.syncWithServer to sync. It passes 0 when more than 24
     * hours have passed since lastForegroundTime, and 1 otherwise.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(app5.unreadOffers == 2){
            Date date = new Date();
            // getTime() method returns the number of milliseconds since Jan 1, 1970
            long lastSync = date.getTime();
            long timeElapsed = 0;
            if (app5.lastForegroundTime != 0) {
                // A lastForegroundTime of 0 leaves timeElapsed at 0, so the call reports 1.
                timeElapsed = lastSync - app5.lastForegroundTime;
            }
            int isForeground = 1;
            // more than a day since the last foreground time counts as a background case
            if (timeElapsed > 3600000 * 24) {
                isForeground = 0;
            }
            app5.syncWithServer(1,isForeground);
        }
    }
}
