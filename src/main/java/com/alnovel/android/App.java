/*
 * Application subclass that starts process-wide services at launch and holds state that screens
 * share. onCreate runs a fixed order: analytics, notification channels, a server sync, a
 * first-launch country and currency lookup, push-token resends, Crashlytics, an install id, the
 * encrypted Realm database, and, for a logged-in user, a Play Billing connection. Billing runs
 * from startBillingConnection to queryPurchases to handlePurchases, which sets purchaseState and
 * the current purchase and then broadcasts a local intent so screens can refresh. Counters and
 * membership validity live in public fields mirrored into LiveData, and logOut clears preferences,
 * Realm tables, notifications and billing.
 */
package com.alnovel.android;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.alnovel.android.ExpenseDataModel.ClosedCurrencyAmount;
import com.alnovel.android.ExpenseDataModel.ExpenseSettlementObj;
import com.alnovel.android.ExpenseDataModel.SplitObj;
import com.alnovel.android.ExpenseDataModel.UserObj;
import com.alnovel.android.ExpenseDataModel.UserPaidSplitObj;
import com.alnovel.android.PersonalExpenseDataModel.PersExpenseModel;
import com.alnovel.android.Util.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.tozny.crypto.android.AesCbcWithIntegrity;
import com.zplesac.connectionbuddy.ConnectionBuddy;
import com.zplesac.connectionbuddy.ConnectionBuddyConfiguration;

import io.realm.exceptions.RealmFileException;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;

import models.CustomGooglePurchase;

/**
 * onCreate registers this object with ProcessLifecycleOwner, so its ON_START and ON_STOP handlers
 * fire when the whole app enters the foreground or background, not once per activity.
 */
public class App extends Application implements LifecycleObserver {
    /**
     * Epoch milliseconds compared in onAppForegrounded; the default 0 turns off the one-day resync
     * check there.
     */
    public long lastForegroundTime = 0;
    public int sessionCount = 1;
    public SharedPreferences prefs;
    /**
     * Filled by initRealmKey from the "rm" preference; null or empty sends onCreate into the
     * branch that deletes and recreates the Realm file.
     */
    String realmKey = "";
    public int syncState = -1;
    public HashMap cache = new HashMap();
    public LinkedHashMap pendingParams = new LinkedHashMap();
    public int lastSyncVersion = -1;
    public int lastStatus = -1;
    public String lastSentTimeZone = "";
    public String lastError = "";
    public String lastResult = "";
    public boolean pendingSync = false;
    public boolean showAppUpdateManagerDialogcalledOnce = false;
    boolean pendingFlag = false;
    public String cachedRegId = "";
    public String cachedToken = "";
    public Activity currentActivity;
    String publicKey = "YOUR_LICENSE_PUBLIC_KEY";

    /**
     * These LiveData fields may be null, and the setters below then update only the plain int
     * field.
     */
    public MutableLiveData memValidityLiveData;
    public MutableLiveData counterLiveData;
    public MutableLiveData unreadOffersLiveData;
    public MutableLiveData userLiveData;
    public BillingClient billingClient;

    public boolean checkedFlag = false;
    public int launchCount = 0;
    public int retryDelay = 0;
    public int failCount = 0;
    public int pendingCount = 0;
    public int memValidity = 0;
    public String pendingUserId = "";
    boolean firstRun = true;
    public boolean offersFlag = false;
    public int unreadOffers = 0;
    int appUpdateType = -1;
    int counter = 0;
    Utils utils;

    /**
     * -1 while a connection or query is in flight, 0 after a billing error, 1 once purchases are
     * resolved; at 1 currentPurchase can still be null, meaning no purchase matched this user.
     */
    private int purchaseState = -1;
    private CustomGooglePurchase currentPurchase;
    final String prefsFileName = "MyPrefsFile";
    public FirebaseAnalytics analytics;
    FirebaseCrashlytics crashlytics;

    /**
     * Built in onCreate, so logOut depends on onCreate having run first.
     */
    public y0.a_2 customPrefs;

    private Activity pendingActivity;

    public void setPendingActivity(Activity pendingActivity) {
        this.pendingActivity = pendingActivity;
    }

    /**
     * Records the failure and tells listening screens to redraw their membership state.
     */
    public void markPurchaseFailed() {
        purchaseState = 0;
        sendMemValidityUpdate();
    }

    /**
     * The purchase may be null; state 1 then means the query finished and nothing matched.
     */
    public void setPurchase(CustomGooglePurchase purchase) {
        currentPurchase = purchase;
        purchaseState = 1;
        sendMemValidityUpdate();

    }

    /**
     * LiveData.setValue must run on the main thread, so this setter and the two below must be
     * called from it.
     */
    public void setMemValidity(int memValidity) {
        this.memValidity = memValidity;
        if (memValidityLiveData != null) {
            memValidityLiveData.setValue(memValidity);
        }
    }

    public void setPendingCount(int pendingCount) {
        this.pendingCount = pendingCount;
        if (counterLiveData != null) {
            counterLiveData.setValue(pendingCount);
        }
    }

    public void setUnreadOffers(int unreadOffers) {
        this.unreadOffers = unreadOffers;
        if (unreadOffersLiveData != null) {
            unreadOffersLiveData.setValue(unreadOffers);
        }
    }

    /**
     * Builds a new client on every call and resets purchaseState to -1 until the setup callback
     * decides the outcome.
     */
    public void startBillingConnection() {
        purchaseState = -1;
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchaseListener)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // On success this continues straight into the purchase queries; any other code
                // shows a toast and sets purchaseState to 0.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    queryPurchases();
                } else {
                    Toast.makeText(App.this.getApplicationContext(), "Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                    App.this.markPurchaseFailed();
                }
            }

            // Nothing reconnects here; queryPurchases calls startBillingConnection again when it
            // finds the client not ready.
            @Override
            public void onBillingServiceDisconnected() {

            }
        });

    }

    /**
     * Field initializers run when the object is built, so this listener already exists when
     * startBillingConnection passes it to the builder. It only forwards results: BillingResult and
     * the purchase list are turned into JSON with Gson and broadcast as "purchase_updated_called",
     * and receivers must parse them back; purchaseState is not touched here.
     */
    public PurchasesUpdatedListener purchaseListener =
            new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List list) {
                    Intent intent = new Intent("purchase_updated_called");
                    intent.putExtra("billing_result", new Gson().toJson(billingResult));
                    if (list != null) {
                        intent.putExtra("purchase_list", new Gson().toJson(new ArrayList(list)));
                    }
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                }
            };


    /**
     * Carries no extras; receivers read getPurchaseState and getCurrentPurchase themselves.
     */
    public void sendMemValidityUpdate() {
        Intent intent = new Intent("update_memvalidity_ui");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void syncWithServer(int showProgress, int forGstr) {
        new RetrofitApisClass().initApp(getApplicationContext(), showProgress, forGstr);
    }

    /**
     * The checked exceptions that RetrofitApisClass declares are printed and swallowed, so a
     * failed send leaves no trace in preferences; sendTimeZone and postEvent below follow the same
     * pattern.
     */
    public void sendRegId(String rKey) {
        try {
            new RetrofitApisClass().registerRegIds(getApplicationContext(), rKey);
        } catch (CertificateException | NoSuchAlgorithmException |
                 KeyStoreException | IOException |
                 KeyManagementException e) {
            e.printStackTrace();
        }
    }

    public void sendTimeZone(String timeZone) {
        try {
            new RetrofitApisClass().fetchCountryFromTimezone(getApplicationContext(), timeZone);
        } catch (CertificateException | NoSuchAlgorithmException | KeyManagementException |
                 KeyStoreException | IOException e) {
            e.printStackTrace();
        }

    }

    public void postEvent(Map params) {
        try {
            new RetrofitApisClass().trackEvents(getApplicationContext(), params);
        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException |
                 KeyManagementException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the event name and timestamp into the caller's own map, so the map passed in is
     * changed.
     */
    public void postRegIdEvent(Map params) {
        params.put("event_name", "GCMEmpRegId");
        params.put("time_at", System.currentTimeMillis());
        postEvent(params);
    }


    /**
     * Crashlytics is reset first, then in-memory state, preferences, Realm rows, notifications and
     * billing; each preference removal is a separate asynchronous apply.
     */
    public void logOut() {
        // set the user logged in status to false
        crashlytics.setUserId("log_out");
        // The purchase is dropped here, but purchaseState keeps its old value until the next
        // query.
        cache.clear();
        currentPurchase = null;
        SharedPreferences sharedPreferences = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("login", false).apply();

        sharedPreferences.edit().remove("email_id").apply();
        customPrefs.remove("mobile_no");
        sharedPreferences.edit().remove("dob").apply();
        sharedPreferences.edit().remove("check").apply();
        sharedPreferences.edit().remove("gender").apply();
        sharedPreferences.edit().remove("user_name").apply();
        sharedPreferences.edit().remove("token").apply();
        sharedPreferences.edit().remove("user_id").apply();
        sharedPreferences.edit().remove("invite_link").apply();
        sharedPreferences.edit().remove("referralUrl").apply();
        customPrefs.remove("unique_list");
        sharedPreferences.edit().remove("expensesFriends_fetched").apply();
        sharedPreferences.edit().remove("expenseSettl_fetched").apply();
        sharedPreferences.edit().remove("persExpense_fetched").apply();
        sharedPreferences.edit().remove("app_vers_sync").apply();
        sharedPreferences.edit().remove("totSLPCount").apply();
        sharedPreferences.edit().remove("mappedUserId").apply();
        sharedPreferences.edit().remove("googleBillingTokens").apply();
        sharedPreferences.edit().remove("memVal").apply();
        sharedPreferences.edit().remove("campAmb").apply();
        sharedPreferences.edit().remove("mem_colg_name").apply();
        sharedPreferences.edit().remove("mem_name").apply();
        sharedPreferences.edit().remove("mem_dob").apply();
        sharedPreferences.edit().remove("mem_gender").apply();
        sharedPreferences.edit().remove("temp_dob").apply();
        sharedPreferences.edit().remove("temp_gender").apply();

        sharedPreferences.edit().remove("temp_mem").apply();
        sharedPreferences.edit().remove("temp_college").apply();
        sharedPreferences.edit().remove("temp_itemselectedfrombackground").apply();

        sharedPreferences.edit().remove("refCode").apply();
        sharedPreferences.edit().remove("lastExpenseUpdatedTs").apply();
        sharedPreferences.edit().remove("userExpProgFirstRec").apply();
        sharedPreferences.edit().remove("userPersExpProgFirstRec").apply();
        // All six tables are emptied in one transaction, so a reader never sees some of them
        // cleared and others not.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(ExpenseSettlementObj.class).findAll().deleteAllFromRealm();
        realm.where(ClosedCurrencyAmount.class).findAll().deleteAllFromRealm();
        realm.where(SplitObj.class).findAll().deleteAllFromRealm();
        realm.where(UserObj.class).findAll().deleteAllFromRealm();
        realm.where(UserPaidSplitObj.class).findAll().deleteAllFromRealm();
        realm.where(PersExpenseModel.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        // notification cancel
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.cancelAll();

        // Ending and nulling the client means the next login must go through
        // startBillingConnection again.
        if (this.billingClient != null) {
            billingClient.endConnection();
            this.billingClient = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        analytics = FirebaseAnalytics.getInstance(this);
        utils = new Utils();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createNotificationChannels();

        prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        // Runs before Realm is configured below; the arguments 0 and 1 are passed straight to
        // RetrofitApisClass.initApp.
        syncWithServer(0, 1);
        //getting the defailt country mobile code

        String defaultCurrency = prefs.getString("locationCurrency", "");
        // Only runs while no currency is saved. A saved empty string also counts as missing, so a
        // country with no known currency is looked up again on each launch.
        if (defaultCurrency == null || defaultCurrency.isEmpty()) {
            String countryCode = getNetworkCountry();
            if (countryCode != null && !countryCode.isEmpty()) {
                // getNetworkCountryIso gives a code such as "in", and Locale treats the country
                // case-insensitively, so this yields "INR".
                // A country with no currency, or one the platform does not know, saves none.
                Currency currency = null;
                try {
                    currency = Currency.getInstance(new Locale("", countryCode));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                defaultCurrency = currency != null ? currency.getCurrencyCode() : "";
                prefs.edit().putString("locationCurrency", defaultCurrency).apply();
                prefs.edit().putString("locationCountry", countryCode).apply();
                String dialcode = new Utils().getDialCode(getApplicationContext(), countryCode);
                prefs.edit().putString("locationDialCode", dialcode).apply();
            } else {
                // With no network country, the device time zone id is sent to the server for a
                // country lookup.
                sendTimeZone(TimeZone.getDefault().getID());
            }
        }
        // check if token is sent to server in sync if yes then send regId again
        if (prefs.getInt("sentTokenToServer", 0) == 1) {
            sendRegId(prefs.getString("reg_id", ""));
        }
        if (prefs.getInt("sentTokenToServer", 0) == 2) {
            String rregId = prefs.getString("reg_id", "");
            String oldrregId = prefs.getString("old_reg_id", "");
            try {
                new RetrofitApisClass().updateRegIds(getApplicationContext(), oldrregId, rregId);
            } catch (CertificateException | NoSuchAlgorithmException | IOException |
                     KeyStoreException |
                     KeyManagementException e) {
                e.printStackTrace();
            }
        }

        if (prefs != null) {
            // set update not initiated
            prefs.edit().putInt("flex_update_init", 0).apply();
            // get update style
            appUpdateType = prefs.getInt("app_update_type", -1);
        }
        crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true); // set before logging user id.
        // set the custom prefs
        customPrefs = new y0.a_2(this, "CustomPrefsFile", getOrCreateInstallId(prefs), true);

        // The key must exist before any RealmConfiguration is built below.
        initRealmKey();

        // Must follow the Crashlytics assignment above, since logLoginState calls
        // crashlytics.setUserId.
        logLoginState();

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        registerActivityCallbacks();

        ConnectionBuddyConfiguration configSettings =
                new ConnectionBuddyConfiguration.Builder(this).build();
        ConnectionBuddy.getInstance().init(configSettings);
        // A missing key means any existing file cannot be opened, so it is deleted and
        // "trans_data_fetched" is set to false so the data is fetched again.
        if (realmKey == null || realmKey.isEmpty()) {
            initRealmKey();
            // Realm.init sets the default configuration that deleteRealm resets.
            Realm.init(this);
            Realm.deleteRealm(Realm.getDefaultConfiguration());
            prefs.edit().putBoolean("trans_data_fetched", false).apply();
            RealmConfiguration config = new RealmConfiguration.Builder()
                    .encryptionKey(realmKey.getBytes())
                    .schemaVersion(1)
                    .migration(new NoOpRealmMigration())
                    .build();
            Realm.setDefaultConfiguration(config);
            // Opening an instance here checks the configuration now instead of at first use; in
            // the else branch a RealmFileException from this call leads to the reset path.
            Realm.getInstance(config);
        } else {
            try {
                Realm.init(this);

                // Create a `RealmConfiguration` which uses the generated key:
                RealmConfiguration config = new RealmConfiguration.Builder()
                        .encryptionKey(realmKey.getBytes())
                        .schemaVersion(1)
                        .migration(new NoOpRealmMigration())
                        .build();
                // All three branches build the same configuration, schema version 1 with
                // NoOpRealmMigration. Keep them in step when the schema changes.
                Realm.setDefaultConfiguration(config);
                Realm.getInstance(config);
            } catch (RealmFileException rfe){
                // reset the Realm file and fetch the data again
                Realm.deleteRealm(Realm.getDefaultConfiguration());
                prefs.edit().putBoolean("trans_data_fetched", false).apply();
                Realm.init(this);
                RealmConfiguration config = new RealmConfiguration.Builder()
                        .encryptionKey(realmKey.getBytes())
                        .schemaVersion(1)
                        .migration(new NoOpRealmMigration())
                        .build();
                Realm.setDefaultConfiguration(config);
                Realm.getInstance(config);
            }
        }

        // connect and query the purchases
        if (prefs.getBoolean("login", false)) {
            startBillingConnection();
        }

    }

    /**
     * currentActivity follows the most recently created or resumed activity; the other callbacks
     * do nothing.
     */
    private void registerActivityCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                try {
                    currentActivity = activity;
                } catch (ClassCastException cce) {

                }

            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {

            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                try {
                    currentActivity = activity;
                } catch (ClassCastException cce) {

                }

            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {

            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {

            }
        });
    }

    /**
     * Guards shared by the two asynchronous purchase queries; queryPurchases resets all three
     * before starting them.
     */
    boolean purchasesProcessed;
    boolean inAppQueried;
    boolean subsQueried;

    /**
     * When the client is missing or not ready, this starts a connection instead, and the setup
     * callback calls queryPurchases again once the response is OK.
     */
    public void queryPurchases() {
        purchaseState = -1;
        purchasesProcessed = false;
        inAppQueried = false;
        subsQueried = false;
        if (billingClient != null && billingClient.isReady()) {

            PurchasesResponseListener billingPurchaseListener =
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, List list) {
                            handlePurchases(billingResult, list, 1);
                        }
                    };

            PurchasesResponseListener billingSubsPurchaseListener =
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, List list) {
                            handlePurchases(billingResult, list, 0);
                        }
                    };

            // In-app products report isInapp 1 and subscriptions report 0; the two results can
            // arrive in either order.
            billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build(),
                    billingPurchaseListener
            );
            billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build(),
                    billingSubsPurchaseListener
            );
        } else {
            startBillingConnection();
        }
    }

    /**
     * Synchronized because both query callbacks read and set the same flags.
     */
    private synchronized void handlePurchases(@NonNull BillingResult billingResult, List purchases, int isInapp) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            if (isInapp == 1) {
                inAppQueried = true;
            }
            if (isInapp == 0) {
                subsQueried = true;
            }
            // Results are processed once: either as soon as one list is non-empty, or when both
            // lists have come back empty. Example: in-app returns [] first, so nothing happens
            // yet; subscriptions then return one purchase and it is processed. If in-app returns a
            // purchase first, it is processed and the later subscription result is ignored.
            if (!purchasesProcessed && (purchases.size() > 0 || (inAppQueried && subsQueried && purchases.size() == 0))) {
                purchasesProcessed = true;
                // update purchase list
                String mappedUserString = prefs.getString("mappedUserId", "");
                CustomGooglePurchase currentPurchase = null;
                // When several purchases match, the last one in the list wins.
                for (Object obj: purchases) {
                    Purchase purchase = (Purchase) obj;
                    if (purchase.getAccountIdentifiers() != null) {
                        // The part of the account id after its first 32 characters is compared
                        // with the stored "mappedUserId"; purchases without account identifiers
                        // are skipped.
                        String extra = purchase.getAccountIdentifiers().getObfuscatedAccountId().substring(32);
                        if (mappedUserString.equals(extra)){
                            currentPurchase = new CustomGooglePurchase(isInapp,purchase);
                        }
                    }
                }
                // Called with null when nothing matched, which still sets purchaseState to 1.
                setPurchase(currentPurchase);
            }
        } else {
            // A non-OK code or a null list from either query sets purchaseState to 0.
            markPurchaseFailed();
        }
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        Date dnow = new Date();
        long nowInMs = dnow.getTime();
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, so the sync runs only when more than one full day
        // has passed since lastForegroundTime and that time has been set.
        if ((lastForegroundTime != 0) && ((nowInMs - lastForegroundTime) > (24 * 60 * 60 * 1000))) {// for one day conditions
            syncWithServer(0, 0);
        }

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
    }

    /**
     * Any exception, such as a missing telephony service, returns null, and callers check for both
     * null and an empty string.
     */
    public String getNetworkCountry() {
        try {
            TelephonyManager manager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            return manager.getNetworkCountryIso();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses Android O notification-channel APIs, so onCreate calls it only when SDK_INT is O or
     * higher.
     */
    public void createNotificationChannels() {


        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        transactionsChannelId = "Transactions";
        offersChannelId = "Offers";
        try {
            // Removes the old "Payment" channel; a failure here is ignored.
            notificationManager.deleteNotificationChannel("Payment");
        } catch (Exception e) {

        }

        NotificationChannel transactionsChannel = new NotificationChannel
                (transactionsChannelId, "Transactions & Updates", NotificationManager.IMPORTANCE_HIGH);
        transactionsChannel.setDescription("Transactions & Updates");
        transactionsChannel.enableLights(true);
        transactionsChannel.setLightColor(Color.RED);
        transactionsChannel.enableVibration(true);
        notificationManager.createNotificationChannel(transactionsChannel);


        NotificationChannel offersChannel = new NotificationChannel
                (offersChannelId, "Offers & Promotions", NotificationManager.IMPORTANCE_HIGH);
        offersChannel.setDescription("Offers & Promotions");
        offersChannel.enableLights(true);
        offersChannel.setLightColor(Color.GREEN);
        offersChannel.enableVibration(true);
        notificationManager.createNotificationChannel(offersChannel);

    }

    // The channel ID of the notification.
    public String transactionsChannelId;
    /**
     * Both channel id fields are set only in createNotificationChannels, so on devices below O
     * transactionsChannelId stays null and offersChannelId stays empty.
     */
    public String offersChannelId = "";

    /**
     * Creates a random UUID under "cp" once and reads it back. apply updates the in-memory
     * preferences at once, so the second read sees the new value. Returns an empty string when
     * prefs is null.
     */
    public String getOrCreateInstallId(SharedPreferences prefs) {
        String installId = "";
        if (prefs != null) {
            installId = prefs.getString("cp", "");
            if (installId == null || installId.isEmpty()) {
                prefs.edit().putString("cp", UUID.randomUUID().toString()).apply();
            }
            installId = prefs.getString("cp", "");
        }
        return installId;
    }


    /**
     * Generates a key only when "rm" is absent, keeps the first 64 characters of its string form,
     * and then loads it into realmKey; a security exception leaves realmKey unchanged. Realm needs
     * a 64-byte encryption key, and onCreate passes getBytes of this string.
     */
    public void initRealmKey() {
        try {
            if (prefs.getString("rm", null) == null) {
                try {
                    AesCbcWithIntegrity.SecretKeys key;
                    key = AesCbcWithIntegrity.generateKeyFromPassword(android.os.Build.SERIAL, AesCbcWithIntegrity.generateSalt());
                    prefs.edit().putString("rm", key.toString().substring(0, 64)).apply();

                } catch (NoSuchAlgorithmException e) {
                    AesCbcWithIntegrity.SecretKeys key;
                    key = AesCbcWithIntegrity.generateKey();
                    // A key string of 64 characters or fewer is not saved in this branch, so "rm"
                    // stays absent.
                    if (key.toString().length() > 64) {
                        prefs.edit().putString("rm", key.toString().substring(0, 64)).apply();
                    }
                }
            }
            realmKey = prefs.getString("rm", null);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
    }


    public CustomGooglePurchase getCurrentPurchase() {
        return currentPurchase;
    }


    /**
     * Fetches the current Firebase instance token, stores it under "reg_id", sends it to the
     * server if it is non-empty, then logs the outcome as "failed", "empty" or "refreshed".
     */
    public void refreshRegId(Callable callback) {
        long startTime = System.currentTimeMillis();
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                long endTime = System.currentTimeMillis();
                Map params = new HashMap();

                if (!task.isSuccessful()) {
                    params.put("new_reg_id", "failed");
                } else {
                    String newToken = ((InstanceIdResult) task.getResult()).getToken();
                    prefs.edit().putString("reg_id", newToken).apply();
                    // sent the regId to server
                    if (newToken.isEmpty()) {
                        // failed regId fetching
                        params.put("new_reg_id", "empty");
                    } else {
                        sendRegId(newToken);
                        params.put("new_reg_id", "refreshed");
                    }
                }
                // Elapsed wall time in ms as a string; a start at 1000 and a completion at 1350
                // give "350".
                params.put("time_taken", "" + (endTime - startTime));
                postRegIdEvent(params);
                try {
                    // The callback runs on every outcome, including failure, and its exceptions
                    // are printed and swallowed.
                    callback.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }


    public int getPurchaseState() {
        return purchaseState;
    }

    /**
     * Unlike logLoginState, this does not check the login flag; a missing id sets an empty user
     * id.
     */
    public void logUserId() {
        // here logging the user id;
        String userId = prefs.getString("user_id","");
        String userName = prefs.getString("user_name","");
        crashlytics.setUserId(userId);
    }

    /**
     * Reads the login flag from the same preferences file and tags Crashlytics with the stored
     * user id, or with "log_out" when the user is not logged in, matching what logOut sets.
     */
    private void logLoginState() {
        SharedPreferences prefs;
        prefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        boolean lStatus = prefs.getBoolean("login", false);
        if (lStatus) {
            String userId = prefs.getString("user_id", "");
            String userName = prefs.getString("user_name", "");
            crashlytics.setUserId(userId);
        } else {
            crashlytics.setUserId("log_out");
        }

    }
}
