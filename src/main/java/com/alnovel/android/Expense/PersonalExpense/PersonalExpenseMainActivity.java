/*
 * Shows the personal expense list with per-currency expense and income totals, loading its data
 * through a local Realm database. On create it binds views and checks two saved preferences. If
 * either dataset has never been fetched, it starts the network fetch and observes an
 * application-level LiveData, whose status 2 handler rechecks a preference before subscribing.
 * Once subscribed, an async Realm query drives the change listener. The listener detaches the
 * rows, pushes them to the adapter with fine-grained notifications and recomputes totals in a
 * background transaction. Statuses 3 and 4 replace the shimmer with an error panel whose Retry
 * button reruns the fetch.
 */
package com.alnovel.android.Expense.PersonalExpense;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.alnovel.android.App;
import com.alnovel.android.BaseActivity;
import com.alnovel.android.Expense.NameFormatter;
import com.alnovel.android.PersonalExpenseDataModel.PersExpenseModel;
import com.alnovel.android.R;
import com.alnovel.android.RetrofitApisClass;
import com.alnovel.android.Util.Utils;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PersonalExpenseMainActivity extends BaseActivity implements View.OnClickListener {
    ExtendedFloatingActionButton fab;
    CoordinatorLayout coordinatorLayout;
    RecyclerView recyclerView;
    PersonalExpenseAdapter adapter;
    LinearLayoutManager layoutManager;
    ImageView closeButton;
    TextView firstTitleText, secondTitleText, expenseAmountText, incomeAmountText;
    SwipeRefreshLayout swipeRefreshLayout;
    Utils utils7;
    Realm realm4;//Realm instance declaration
    NameFormatter amountConverter;
    /**
     * Async query result, kept so onDestroy can detach the change listener; each
     * subscribeToExpenses call replaces it.
     */
    RealmResults expenseLiveData;
    RelativeLayout errorLayout, proceedButton;
    ImageView errorImage, noTransactionImage;
    TextView errorText, errorTitleText, proceedText;
    ShimmerFrameLayout shimmerContainer;
    /**
     * Elapsed-realtime milliseconds of the last accepted click, used by onClick to drop taps that
     * come less than a second apart.
     */
    private long lastClickTime = 0;
    /**
     * iconsObserved and expenseFetchObserved record whether this activity has already registered
     * on the matching application-level LiveData, so a retry does not stack a second observer.
     */
    boolean adapterReady = false, iconsObserved = false, expenseFetchObserved = false;
    String logTag = "PersonalExpenseMainActivity";
    /**
     * Runs on the first async query result and after each Realm change; the results hold every
     * PersExpenseModel row, sorted newest first.
     */
    private OrderedRealmCollectionChangeListener expenseChangeListener = new OrderedRealmCollectionChangeListener() {
        @Override
        public void onChange(Object o, OrderedCollectionChangeSet changeSet) {

            RealmResults results = (RealmResults) o;

            if (results.size() > 0) {

                shimmerContainer.setVisibility(View.GONE);
                // Runs against the previous list before it is replaced, dropping a leading header
                // row and notifying the adapter.
                removeHeaderItem();

                // Detached copies are handed to the adapter, so its list is not a live Realm view.
                List expenses = realm.copyFromRealm(results);
                applyExpenseChanges(expenses, changeSet);
                // Totals are recomputed from scratch on each change rather than adjusted from the
                // change set.
                updateTotals();

            } else {

                // The adapter exists only after a non-empty result has been shown once, so a first
                // empty result skips the clear.
                if (adapter != null) {
                    // A new empty list replaces the old one instead of clearing it, which leaves
                    // removeHeaderItem with nothing to remove.
                    expenses = new ArrayList();
                    adapter.setItems(expenses);
                    adapter.notifyDataSetChanged();
                }

                // show the empty state only once expenses have been fetched
                if (app.prefs.getBoolean("persExpense_fetched", false)) {
                    shimmerContainer.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                    errorImage.setVisibility(View.GONE);
                    noTransactionImage.setVisibility(View.VISIBLE);
                    errorText.setText("Payment Entries will be shown here");
                    errorTitleText.setText("No Entries Created");
                    proceedButton.setVisibility(View.INVISIBLE);
                }

                // Totals fall back to zero in the default currency whether or not the fetch has
                // finished.
                showEmptyTotals();
            }
        }
    };

    /**
     * Unmanaged rows currently shown; removeHeaderItem edits this list in place.
     */
    List expenses = new ArrayList();
    /**
     * Set only by showEmptyTotals; updateTotals uses local variables with the same names.
     */
    String expenseCurrencySymbol = "", incomeCurrencySymbol = "";

    /**
     * Entry point on create and on Retry. It subscribes directly only when both saved markers show
     * an earlier fetch. Otherwise it waits for a status 2 from the observed LiveData, whose
     * handler rechecks a marker before subscribing.
     */
    public void fetchExpenseData() {
        // check if Expense icons have been fetched
        boolean iconFetched = false;
        // -1 is the default, meaning no icon version has been saved yet.
        if (app.prefs.getInt("persExpIconsVers", -1) == -1) {
            // Registered before the request starts, so its status updates reach handleFetchStatus.
            observeFetchStatus();
            // When pendingCount is 1, no new icon request is started, but the observer above stays
            // registered.
            if (app.pendingCount != 1) {
                try {
                    // Setup and I/O exceptions are only printed; nothing in this method changes
                    // the UI on failure.
                    new RetrofitApisClass().fetchPersExpIcons(getApplicationContext());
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
        } else {
            iconFetched = true;
        }

        // Now check expenses
        if (!app.prefs.getBoolean("persExpense_fetched", false)) {
            // Registered before the request starts, so its status updates reach handleIconsStatus.
            observeIconsStatus();
            // When memValidity is 1, no new expense request is started; the observer stays
            // registered.
            if (app.memValidity != 1) {
                try {
                    // realm4 is passed to the request together with the application context.
                    new RetrofitApisClass().fetchPersExpenses(getApplicationContext(), realm4);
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
        } else if (iconFetched) {
            // since both icons and expenses have been previously fetched, proceed
            // to subscribe
            subscribeToExpenses();
        }

    }

    /**
     * Returns one non-deleted row per currency code; it is used only to list the currencies that
     * have entries.
     */
    public RealmResults queryExpenseResults(Realm realm) {

        RealmResults expenses = realm.where(PersExpenseModel.class).equalTo("deleted", 0)
                .distinct("currencyCode").findAll();

        return expenses;
    }

    /**
     * Sums the negative amounts of non-deleted rows in one currency, so the result is zero or
     * negative. For example, amounts -500, -250 and 1000 give -750. Zero amounts count toward
     * neither total.
     */
    long sumExpenseAmount(Realm realm, String currencyCode) {
        long expenseAmount = realm.where(PersExpenseModel.class)
                .equalTo("currencyCode", currencyCode)
                .equalTo("deleted", 0)
                .lessThan("amount", 0).sum("amount").longValue();

        return expenseAmount;

    }

    /**
     * Positive-amount counterpart of sumExpenseAmount; with the same rows it returns 1000, and
     * with no matching rows it returns 0.
     */
    long sumIncomeAmount(Realm realm, String currencyCode) {
        long incomeAmount = realm.where(PersExpenseModel.class)
                .equalTo("currencyCode", currencyCode)
                .equalTo("deleted", 0)
                .greaterThan("amount", 0).sum("amount").longValue();
        return incomeAmount;

    }

    /**
     * Recomputes the header totals off the UI thread. The transaction fills totals with a map from
     * currency code to an [expense, income] list, and onSuccess formats them on the looper thread.
     */
    public void updateTotals() {
        // Shared between the background transaction and onSuccess; onSuccess runs only after
        // execute has finished.
        final Map totals = new HashMap<String, List>();
        realm4.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults expenses = queryExpenseResults(realm);
                // One pass per currency, with two sum queries in each pass.
                for (int i = 0; i < expenses.size(); i++) {
                    String currencyCode = ((PersExpenseModel) expenses.get(i)).getCurrencyCode();
                    long expenseAmount = sumExpenseAmount(realm, currencyCode);
                    long incomeAmount = sumIncomeAmount(realm, currencyCode);
                    List items = new ArrayList<Long>();
                    items.add(expenseAmount);
                    items.add(incomeAmount);
                    totals.put(currencyCode, items);
                }

            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                // These locals shadow the fields with the same names, so this method leaves those
                // fields unchanged.
                String expenseAmountTotal = "", incomeAmountTotal = "";
                String expenseCurrencySymbol = "", incomeCurrencySymbol = "";
                int expenseLen = 0;
                int incomeLen = 0;
                // HashMap iteration order is unspecified, so the order of currencies in the joined
                // strings can vary.
                Iterator<Map.Entry<String, List>> itr = totals.entrySet().iterator();
                while (itr.hasNext()) {
                    Map.Entry<String, List> entry = itr.next();
                    String currencyCode = entry.getKey();
                    List values = entry.getValue();
                    Long expAmt = (Long) values.get(0);
                    Long incAmt = (Long) values.get(1);
                    // Currency.getInstance throws IllegalArgumentException for a code that is not
                    // a valid ISO 4217 code.
                    String currencySymbol = Currency.getInstance(currencyCode).getSymbol();
                    // The formatCentsLong output must parse as a BigDecimal, or the constructor
                    // throws NumberFormatException.
                    BigDecimal expBigDecimal = new BigDecimal(amountConverter.formatCentsLong(expAmt));
                    BigDecimal incBigDecimal = new BigDecimal(amountConverter.formatCentsLong(incAmt));

                    // Only non-zero amounts are shown. For example, non-zero USD and EUR expenses
                    // give a string like $ a + € b, with expenseLen at 2.
                    if (expBigDecimal.compareTo(BigDecimal.ZERO) != 0) {
                        expenseLen++;
                        // The first contributing currency symbol is kept for the zero placeholder
                        // on the opposite side.
                        if (expenseCurrencySymbol.isEmpty()) {
                            expenseCurrencySymbol = currencySymbol;
                        }
                        if (!expenseAmountTotal.isEmpty()) {
                            expenseAmountTotal = expenseAmountTotal + " + ";
                        }
                        expenseAmountTotal = expenseAmountTotal + currencySymbol + " " + utils7.formatAmount(expBigDecimal.toString());
                    }
                    if (incBigDecimal.compareTo(BigDecimal.ZERO) != 0) {
                        incomeLen++;
                        if (incomeCurrencySymbol.isEmpty()) {
                            incomeCurrencySymbol = currencySymbol;
                        }

                        if (!incomeAmountTotal.isEmpty()) {
                            incomeAmountTotal = incomeAmountTotal + " + ";
                        }
                        incomeAmountTotal = incomeAmountTotal + currencySymbol + " " + utils7.formatAmount(incBigDecimal.toString());
                    }
                }

                if (expenseAmountTotal.isEmpty() && incomeAmountTotal.isEmpty()) {
                    showEmptyTotals();
                } else {
                    // Shrinks both texts to 18sp when either side joins more than one currency.
                    if (expenseLen > 1 || incomeLen > 1) {
                        expenseAmountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        incomeAmountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    }
                    // If only income exists, the expense side shows the income symbol with 0, and
                    // vice versa; for example, income only in euros shows € 0 as the expense.
                    if (!expenseAmountTotal.isEmpty()) {
                        expenseAmountText.setText(expenseAmountTotal);
                    } else if (!incomeCurrencySymbol.isEmpty()) {
                        expenseAmountText.setText(incomeCurrencySymbol + " 0");
                    }
                    if (!incomeAmountTotal.isEmpty()) {
                        incomeAmountText.setText(incomeAmountTotal);
                    } else if (!expenseCurrencySymbol.isEmpty()) {
                        incomeAmountText.setText(expenseCurrencySymbol + " 0");
                    }
                }

            }
        }, new Realm.Transaction.OnError() {
            // Errors are ignored, which leaves the previous totals on screen.
            @Override
            public void onError(Throwable error) {
            }
        });
    }

    /**
     * Starts an async query over all rows, newest timeAt first; the change listener receives the
     * first result and every later change.
     */
    void subscribeToExpenses() {
        expenseLiveData = (realm4.where(PersExpenseModel.class).sort("timeAt",
                Sort.DESCENDING)
                .findAllAsync());

        expenseLiveData.addChangeListener(expenseChangeListener);

    }

    /**
     * Replaces the shown list, builds the adapter on the first call, then maps the Realm change
     * set to RecyclerView notifications.
     */
    void applyExpenseChanges(List myExpenses, OrderedCollectionChangeSet changeSet) {

        expenses = myExpenses;

        if (adapter == null) {
            errorLayout.setVisibility(View.GONE);
            adapter = new PersonalExpenseAdapter(this, typeface, regularTypeface, this);

            // The layout manager is created only here; scrollToPosition depends on it and is
            // called only later in this method.
            layoutManager = new LinearLayoutManager(this);
            recyclerView.setItemAnimator(new com.alnovel.android.widgets.ChatItemAnimator());
            recyclerView.setLayoutManager(layoutManager);

            recyclerView.setAdapter(adapter);

            adapter.setItems(expenses);
            adapterReady = true;

        } else {
            errorLayout.setVisibility(View.GONE);
            adapter.setItems(expenses);
        }

        // When there are no deletions, insertions or changes, nothing is notified beyond setItems.
        if (changeSet.getChanges() != null && changeSet.getChanges().length == 0 &&
                changeSet.getDeletions() != null && changeSet.getDeletions().length == 0 &&
                changeSet.getInsertions() != null && changeSet.getInsertions().length == 0) {

        } else {
            if (changeSet.getDeletions() != null && changeSet.getDeletions().length != 0) {
                // Deletions are notified from the highest index down, so each removal does not
                // shift the indices still to be reported.
                for (int i = changeSet.getDeletions().length - 1; i >= 0; i--) {
                    adapter.notifyItemRemoved(changeSet.getDeletions()[i]);
                }
            }
            if (changeSet.getInsertions() != null && changeSet.getInsertions().length != 0) {
                for (int i = 0; i < changeSet.getInsertions().length; i++) {
                    // Each inserted row is announced and then smoothly scrolled to, so a new entry
                    // at index 0 comes into view at the top.
                    adapter.notifyItemInserted(changeSet.getInsertions()[i]);
                    scrollToPosition(changeSet.getInsertions()[i]);
                }
            }
            if (changeSet.getChanges() != null && changeSet.getChanges().length != 0) {
                for (int i = 0; i < changeSet.getChanges().length; i++) adapter.notifyItemChanged(changeSet.getChanges()[i]);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views, app, the amount formatter and realm4 are all set before fetchExpenseData, because
        // its observers and the change listener use them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_expense_main);
        // change the status bar color
        Window window = this.getWindow();
        window.setStatusBarColor(Color.parseColor("#e2dcf9"));

        utils7 = new Utils();
        app = (App) this.getApplication();
        amountConverter = new NameFormatter();

        // Realm Instance
        realm4 = Realm.getDefaultInstance();

        bindViews();

        fetchExpenseData();
    }

    @Override
    protected void onDestroy() {
        // The application-level LiveData are cleared, so the next open of this screen creates and
        // observes fresh ones.
        app.memValidityLiveData = null;
        app.counterLiveData = null;
        // Detaching the listener stops Realm callbacks into the views of a destroyed activity.
        if (expenseLiveData != null) {
            expenseLiveData.removeAllChangeListeners();
        }
        super.onDestroy();

    }

    /**
     * Looks up every view, routes clicks to onClick and sets the starting state: swipe refresh
     * disabled and the Retry button hidden until an error.
     */
    void bindViews() {
        fab = findViewById(R.id.fab);
        coordinatorLayout = findViewById(R.id.coordinatorlayout);
        recyclerView = findViewById(R.id.recycler_view);
        closeButton = findViewById(R.id.close);
        firstTitleText = findViewById(R.id.t1);
        secondTitleText = findViewById(R.id.t2);
        expenseAmountText = findViewById(R.id.expense_amt);
        incomeAmountText = findViewById(R.id.income_amt);
        swipeRefreshLayout = findViewById(R.id.swipeToRefresh);
        proceedButton = findViewById(R.id.proceed_button);
        proceedText = findViewById(R.id.proceed_tv);
        shimmerContainer = findViewById(R.id.shimmer_view_container);
        proceedButton.setVisibility(View.INVISIBLE);

        errorLayout = findViewById(R.id.error_layout);
        errorImage = findViewById(R.id.error_img);
        noTransactionImage = findViewById(R.id.no_transaction);
        errorTitleText = findViewById(R.id.error_title);
        errorText = findViewById(R.id.error_text);


        fab.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        proceedButton.setOnClickListener(this);
        errorTitleText.setTypeface(typeface);
        expenseAmountText.setTypeface(typeface);
        incomeAmountText.setTypeface(typeface);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        swipeRefreshLayout.setEnabled(false);
        proceedText.setText("Retry");

    }

    /**
     * Observes memValidityLiveData for this activity's lifecycle, creating it if absent; the flag
     * stops a repeat call from adding a second observer.
     */
    public void observeIconsStatus() {

        if (app.memValidityLiveData == null) {
            app.memValidityLiveData = new MutableLiveData();

            app.memValidityLiveData.observe(PersonalExpenseMainActivity.this, status -> {
                handleIconsStatus((int) status);
            });
            iconsObserved = true;
        } else if (!iconsObserved) {

            app.memValidityLiveData.observe(PersonalExpenseMainActivity.this, status -> {
                handleIconsStatus((int) status);
            });
            iconsObserved = true;
        }
    }

    /**
     * Same pattern as observeIconsStatus, applied to counterLiveData and dispatching to
     * handleFetchStatus.
     */
    public void observeFetchStatus() {

        if (app.counterLiveData == null) {
            app.counterLiveData = new MutableLiveData();

            app.counterLiveData.observe(PersonalExpenseMainActivity.this, status -> {
                handleFetchStatus((int) status);
            });
            expenseFetchObserved = true;
        } else if (!expenseFetchObserved) {

            app.counterLiveData.observe(PersonalExpenseMainActivity.this, status -> {
                handleFetchStatus((int) status);
            });
            expenseFetchObserved = true;
        }
    }

    /**
     * Status 2 subscribes only if an icon version is now saved. Statuses 3 and 4 show the error
     * panel with Retry, and 4 uses the no-internet texts. Other values are ignored.
     */
    public void handleIconsStatus(int status) {
        if (status == 2) {
            if (app.prefs.getInt("persExpIconsVers", -1) != -1) {
                subscribeToExpenses();
            }


        } else if ((status == 3 || status == 4) && !isFinishing()) {

            shimmerContainer.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            errorImage.setVisibility(View.VISIBLE);
            noTransactionImage.setVisibility(View.GONE);
            proceedButton.setVisibility(View.VISIBLE);

            if (status == 4) {
                errorText.setText(this.getResources().getString(R.string.E005));
                errorTitleText.setText(this.getResources().getString(R.string.no_internet));
                errorImage.setImageResource(R.drawable.kj_no_internet);
            } else {
                errorText.setText(this.getResources().getString(R.string.errorSubHeading));
                errorTitleText.setText(this.getResources().getString(R.string.errorHeading));
                errorImage.setImageResource(R.drawable.kj_signup_failed);
            }


        }
    }

    /**
     * Status 2 subscribes only if the expense-fetched flag is now set. Statuses 3 and 4 show the
     * error panel, and its texts are set only while the activity is not finishing.
     */
    public void handleFetchStatus(int status) {
        if (status == 2) {
            if (app.prefs.getBoolean("persExpense_fetched", false)) {

                subscribeToExpenses();
            }


        } else if (status == 3 || status == 4) {
            shimmerContainer.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            errorImage.setVisibility(View.VISIBLE);
            noTransactionImage.setVisibility(View.GONE);

            proceedButton.setVisibility(View.VISIBLE);

            if (!(PersonalExpenseMainActivity.this).isFinishing()) {
                if (status == 4) {
                    errorText.setText(this.getResources().getString(R.string.E005));
                    errorTitleText.setText(this.getResources().getString(R.string.no_internet));
                    errorImage.setImageResource(R.drawable.kj_no_internet);
                } else {
                    errorText.setText(this.getResources().getString(R.string.errorSubHeading));
                    errorTitleText.setText(this.getResources().getString(R.string.errorHeading));
                    errorImage.setImageResource(R.drawable.kj_signup_failed);
                }


            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 with RESULT_OK shows a snackbar confirming the deletion.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                showSnackbar(coordinatorLayout, "Entry Deleted.", 2, 0);
            }
        }
    }

    /**
     * Removes a leading row whose item type is 1, 2 or 3. The list only becomes non-empty in
     * applyExpenseChanges, which creates the adapter first, so the adapter is set whenever this
     * branch runs.
     */
    void removeHeaderItem() {
        if (expenses != null && expenses.size() > 0) {
            if ((((PersExpenseModel) expenses.get(0)).getItemType() == 1) ||
                    (((PersExpenseModel) expenses.get(0)).getItemType() == 2) || (((PersExpenseModel) expenses.get(0)).getItemType() == 3)) {
                expenses.remove(0);
                adapter.notifyItemRemoved(0);
            }
        }
    }

    @Override
    public void onClick(View view) {

        // Debounce: a tap at 5000 ms after one at 4400 ms is dropped, since 600 is less than 1000,
        // and it does not update lastClickTime.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        switch (view.getId()) {
            case R.id.fab:
                Intent nextScreen = new Intent(this, AddPersonalExpenseActivity.class);
                startActivity(nextScreen);
                break;

            case R.id.close:
                onBackPressed();
                break;

            // Retry restores the loading state and reruns the fetch; the observed flags prevent
            // duplicate observers.
            case R.id.proceed_button:
                errorLayout.setVisibility(View.GONE);
                proceedButton.setVisibility(View.INVISIBLE);
                shimmerContainer.setVisibility(View.VISIBLE);
                fetchExpenseData();
                break;
        }
    }

    /**
     * Smooth scroll that snaps the target row to the top of the list.
     */
    void scrollToPosition(int position) {
        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(this) {
            private static final float SPEED = 50f;

            @Override
            protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Returns milliseconds per pixel, so one inch of scrolling takes about 50 ms on
                // any screen; at 420 dpi this is about 0.119, so 1000 px takes about 119 ms.
                return SPEED / displayMetrics.densityDpi;
            }
        };

        smoothScroller.setTargetPosition(position);
        layoutManager.startSmoothScroll(smoothScroller);
    }

    /**
     * Shows 0 on both sides in the default currency and stores its symbol in both fields.
     */
    void showEmptyTotals() {
        incomeCurrencySymbol = expenseCurrencySymbol = Currency.getInstance(utils7.getDefaultCurrency(app)).getSymbol();
        expenseAmountText.setText(expenseCurrencySymbol + " 0");
        incomeAmountText.setText(incomeCurrencySymbol + " 0");

    }
}
