/*
 * Wraps the app's Retrofit calls: each method builds a client through ApiClient.createApi and
 * enqueues one request. Callbacks write results into SharedPreferences, into Realm through async
 * transactions, or into status fields and setters on App, while a few methods just enqueue a
 * callback supplied by the caller. initApp drives startup through retryInitApp, which may call
 * fetchPersExpIcons; the icon lists it stores are later read by fetchPersExpenses through
 * mapIconsByCategory. checkDeviceDetails, checkDeviceRegistered and updateDeviceDetails call one
 * another to keep a device-details hash in step with the server.
 */
package com.alnovel.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alnovel.android.Expense.ExpenseMainActivity;
import com.alnovel.android.Networking.Response.AppInit;
import com.alnovel.android.Networking.Response.CheckDeviceRegstdRes;
import com.alnovel.android.Networking.Response.GetCountryFromTimezone;
import com.alnovel.android.Networking.Response.GetExpensesFriends;
import com.alnovel.android.Networking.Response.GetExpensesSettl;
import com.alnovel.android.Networking.Response.GetPersExpIcons;
import com.alnovel.android.Networking.Response.GetPersExpense;
import com.alnovel.android.Networking.models.UserUpdDevice;
import com.alnovel.android.PersonalExpenseDataModel.PersExpIconUrls;
import com.alnovel.android.Util.Utils;
import com.google.gson.reflect.TypeToken;

import io.realm.Realm;

import json.AnalyticsTracker;

import java.io.IOException;
import java.net.ConnectException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import models.success_message;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RetrofitApisClass {

    /**
     * Application object cast from context.getApplicationContext(), so that object must be an App.
     * Anonymous callbacks read this field when they run, not when the request was made.
     */
    App app;
    String cachedValue = "";

    /**
     * Sends the app-init request with init_type; retryCount counts attempts already made. Example:
     * initApp(ctx, 0, t) fails, so this calls itself with 1, and a second failure calls
     * setUnreadOffers(2). Called with retryCount 1, it never retries. The same rule covers an HTTP
     * error, a success code other than 1, and a transport failure.
     */
    private void retryInitApp(final Context context,
                              final int retryCount,
                              int init_type) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        app = (App) context.getApplicationContext();

        RetrofitInterface retrofitInterface = ApiClient.createApi(context.getApplicationContext(),"");

        Call<AppInit> call = retrofitInterface.post_App_Init(init_type);
        call.enqueue(new Callback<AppInit>() {
                         @Override
                         public void onResponse(Call<AppInit> call, Response<AppInit> response) {

                             if (response.isSuccessful()) {
                                 if (response.body().getSuccess().intValue() == 1) {

                                     // A success code of 1 is acted on only when app and its prefs
                                     // exist. Otherwise the response is dropped and
                                     // setUnreadOffers(1) is not called either.
                                     if(app != null && app.prefs != null) {

                                         if(response.body().getMemVal() != null) {

                                             // The stored memVal is replaced, and
                                             // sendMemValidityUpdate is called, only when the
                                             // server value is new or differs. An equal value
                                             // causes no write and no notification.
                                             String getMemVal = app.prefs.getString("memVal", "");

                                             if(getMemVal == null) {

                                                 app.prefs.edit().putString("memVal", response.body().getMemVal()).apply();

                                                 app.sendMemValidityUpdate();
                                             }
                                             else if(!response.body().getMemVal().equals(getMemVal)) {

                                                 app.prefs.edit().putString("memVal", response.body().getMemVal()).apply();

                                                 app.sendMemValidityUpdate();
                                             }
                                         }

                                         // A server icon version of 0 skips the check. Otherwise
                                         // it is compared with the stored persExpIconsVers, which
                                         // reads -1 until a fetch first succeeds. Example: stored
                                         // -1 and server 3 triggers a fetch; once that fetch
                                         // stores 3, the next init with 3 does not fetch.
                                         if(response.body().getPersExpIconsVers() != 0) {

                                             int getServersource = app.prefs.getInt("persExpIconsVers", -1);

                                             if(response.body().getPersExpIconsVers() != getServersource) {

                                                 try {

                                                     // The icon fetch is only enqueued; the rest of this
                                                     // handler runs without waiting for it.
                                                     fetchPersExpIcons(context);
                                                 } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException | IOException e) {
                                                     e.printStackTrace();
                                                 }
                                             }
                                         }

                                         // These response values are copied onto App as they are,
                                         // and lastForegroundTime records when this response was
                                         // handled.
                                         app.lastStatus = response.body().getUpdNewLoyApp();
                                         app.lastError = response.body().getUpdNewLoyAppImg();
                                         app.lastSentTimeZone = response.body().getUpdNewLoyAppStr();
                                         app.lastForegroundTime = new Date().getTime();

                                         app.syncState = response.body().getUpdApp();
                                         // An update value of -1 leaves app_update_type,
                                         // appUpdateType and lastResult untouched. Any other value
                                         // is persisted and read back into appUpdateType, and a
                                         // value of 0 also stores getUpdAppInfo in lastResult.
                                         if (app.syncState != -1) {

                                             if (app.syncState == 0) {

                                                 app.lastResult = response.body().getUpdAppInfo();
                                             }

                                             app.prefs.edit().putInt("app_update_type", app.syncState).apply();
                                             app.appUpdateType = app.prefs.getInt("app_update_type", -1);

                                             // Only a current MobileVerificationActivity or
                                             // LoginActivity is asked to run checkAppUpdate. Any
                                             // exception it throws is swallowed, so the handler
                                             // still reaches setUnreadOffers(1).
                                             if (!(app.currentActivity instanceof ExpenseMainActivity)) {

                                                 if (app.currentActivity instanceof MobileVerificationActivity) {

                                                     try {
                                                         ((MobileVerificationActivity) app.currentActivity).checkAppUpdate();
                                                     } catch (Exception e) {

                                                     }
                                                 } else if(app.currentActivity instanceof LoginActivity) {

                                                     try {
                                                         ((LoginActivity) app.currentActivity).checkAppUpdate();
                                                     } catch (Exception e) {

                                                     }
                                                 }
                                             }
                                         }

                                         // Final value 1 for a handled init. initApp sets 0 before
                                         // the first attempt, and the failure paths set 2.
                                         app.setUnreadOffers(1);
                                     }
                                 }
                                 else {

                                     // One retry is made before the failure state is reported
                                     if (retryCount >= 1) {

                                         if(app != null)
                                            app.setUnreadOffers(2);
                                     } else {

                                         try {

                                             retryInitApp(context, retryCount + 1, init_type);
                                         } catch (CertificateException | NoSuchAlgorithmException | KeyManagementException | KeyStoreException | IOException e) {
                                             e.printStackTrace();
                                         }
                                     }
                                 }
                             } else {

                                 // An HTTP error response follows the same one-retry rule as a
                                 // success code other than 1.
                                 if (retryCount >= 1) {

                                     if(app != null)
                                        app.setUnreadOffers(2);
                                 } else {

                                     try {

                                         retryInitApp(context, retryCount + 1, init_type);
                                     } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException | IOException e) {
                                         e.printStackTrace();
                                     }
                                 }
                             }
                         }

                         @Override
                         public void onFailure(Call<AppInit> call, Throwable t) {

                             // A transport failure also retries once before setting 2.
                             if (retryCount >= 1) {

                                 if(app != null)
                                    app.setUnreadOffers(2);
                             } else {

                                 try {

                                     retryInitApp(context, retryCount + 1, init_type);
                                 } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException | IOException e) {
                                     e.printStackTrace();
                                 }
                             }
                         }
                     });
    }

    /**
     * Sends app_vers to the server. Only on success code 1 does it record Utils.getAppVersion, not
     * app_vers, under app_vers_sync in MyPrefsFile. Any other outcome leaves that key as it was.
     */
    public void syncAppVersion(final Context context,
                               String app_vers) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        app = (App) context.getApplicationContext();

        SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

        RetrofitInterface retrofitInterface = ApiClient.createApi(context.getApplicationContext(),"");

        Call<success_message> call = retrofitInterface.post_AppVersUpd(app_vers);
        call.enqueue(new Callback<success_message>() {
                         @Override
                         public void onResponse(Call<success_message> call, Response<success_message> response) {

                             if (response.isSuccessful()) {

                                 Log.d("TokenRegistration", "Success : " + response.body().getSuccess());
                                 if (response.body().getSuccess().intValue() == 1) {

                                     prefs.edit().putString("app_vers_sync", new Utils().getAppVersion(context)).apply();
                                 }
                             }
                         }

                         @Override
                         public void onFailure(Call<success_message> call, Throwable t) {

                         }
                     });
    }

    /**
     * Registers reg_id with the Android id, passing reg_id as createApi's second argument. Success
     * code 1 sets app_registered true and sentTokenToServer 3 in MyPrefsFile. Every other outcome
     * (another code, an HTTP error or a transport failure) sets false and 1.
     */
    public void registerRegIds(final Context context,
                               final String reg_id) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        final Utils utils = new Utils();
        final SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

        String androidId = utils.getAndroidId(context);

        RetrofitInterface retrofitInterface = ApiClient.createApi(context,reg_id);

        Call<success_message> call = retrofitInterface.post_App_Register_Ids(reg_id,
                androidId);
        call.enqueue(new Callback<success_message>() {
                         @Override
                         public void onResponse(Call<success_message> call, Response<success_message> response) {

                             if (response.isSuccessful()) {

                                 Log.d("UserMobRegistration", "response.body().getSuccess(): " + response.body().getSuccess());

                                 if (response.body().getSuccess().intValue() == 1) {

                                     prefs.edit().putBoolean("app_registered", true).apply();

                                     prefs.edit().putInt("sentTokenToServer", 3).apply();
                                 }
                                 else {

                                     prefs.edit().putBoolean("app_registered", false).apply();

                                     prefs.edit().putInt("sentTokenToServer", 1).apply();
                                 }
                             }
                             else{

                                 prefs.edit().putInt("sentTokenToServer", 1).apply();

                                 prefs.edit().putBoolean("app_registered", false).apply();
                             }
                         }

                         @Override
                         public void onFailure(Call<success_message> call, Throwable t) {

                             Log.d("UserMobRegistration", "failure t.getLocalizedMessage(): " + t.getLocalizedMessage());
                             prefs.edit().putInt("sentTokenToServer", 1).apply();
                             prefs.edit().putBoolean("app_registered", false).apply();

                         }
                     });
    }

    /**
     * Sends old_reg_id, new_reg_id and the Android id, passing the two ids joined as createApi's
     * second argument. Success code 1 sets sentTokenToServer 3, app_registered true, and removes
     * old_reg_id. Every other outcome sets 2 and false, and stores old_reg_id, so that id stays
     * readable from prefs.
     */
    public void updateRegIds(final Context context,
                             final String old_reg_id,
                             final String new_reg_id) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        final Utils utils = new Utils();
        final SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

        String androidId = utils.getAndroidId(context);

        RetrofitInterface retrofitInterface = ApiClient.createApi(context,old_reg_id + new_reg_id);

        Call<success_message> call = retrofitInterface.post_App_Update_Reg_Ids(old_reg_id,
                new_reg_id,
                androidId);
        call.enqueue(new Callback<success_message>() {
                         @Override
                         public void onResponse(Call<success_message> call, Response<success_message> response) {

                             if (response.isSuccessful()) {

                                 Log.d("UserMobRegistration", "response.body().getSuccess(): " + response.body().getSuccess());

                                 if (response.body().getSuccess().intValue() == 1) {

                                     prefs.edit().putInt("sentTokenToServer", 3).apply();
                                     prefs.edit().putBoolean("app_registered", true).apply();
                                     prefs.edit().remove("old_reg_id").apply();

                                     Log.d("UserMobRegistration", "ye hai" + new AnalyticsTracker().toJson(response.body()));
                                 }
                                 else {

                                     prefs.edit().putInt("sentTokenToServer", 2).apply();
                                     prefs.edit().putString("old_reg_id", old_reg_id).apply();
                                     prefs.edit().putBoolean("app_registered", false).apply();
                                 }
                             }
                             else {

                                 prefs.edit().putInt("sentTokenToServer", 2).apply();
                                 prefs.edit().putString("old_reg_id", old_reg_id).apply();
                                 prefs.edit().putBoolean("app_registered", false).apply();
                             }
                         }

                         @Override
                         public void onFailure(Call<success_message> call, Throwable t) {

                             prefs.edit().putInt("sentTokenToServer", 2).apply();
                             prefs.edit().putString("old_reg_id", old_reg_id).apply();
                             prefs.edit().putBoolean("app_registered", false).apply();
                         }
                     });
    }

    /**
     * Sets setUnreadOffers(0) before the first request, then starts retryInitApp with the given
     * retryCount; pass 0 to allow one retry. If building the client throws, the exception is
     * printed and the value stays 0.
     */
    public void initApp(final Context context,
                        int retryCount,
                        int init_type) {
        app = (App) context.getApplicationContext();

        app.setUnreadOffers(0);

        try {

            retryInitApp(context, retryCount, init_type);
        } catch (CertificateException | NoSuchAlgorithmException | KeyManagementException | KeyStoreException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hashes the current device details and picks a request. With no hash saved, it asks the
     * server through checkDeviceRegistered. With a saved hash and a saved level at or below 0, it
     * sends updateDeviceDetails only when the hash differs. Example: saved h1 at level 0 and
     * current h2 sends an update, but a saved level of 1 sends nothing. A null current hash sends
     * nothing. Any exception while gathering or hashing is printed and ignored.
     */
    public void checkDeviceDetails(final Context context,
                                   final boolean is_regstd,
                                   Activity activity) {
        final Utils utils = new Utils();
        SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile",Context.MODE_PRIVATE);

        // Null only when no hash was ever stored. The -1 path of checkDeviceRegistered stores an
        // empty string, which takes the compare branch.
        String saved_deviceDetlsHash = prefs.getString("deviceDetlsHash", null);
        // Defaults to 0, which permits updates.
        int saved_deviceDetlsLevl = prefs.getInt("deviceDetlsLevl", 0);

        try {

            HashMap<String,String> deviceDetailsMap = utils.getDeviceDetails(context,activity);

            String encoded = utils.encodeDetails(deviceDetailsMap);

            String current_deviceDetlsHash = utils.hashOf(encoded);

            if(saved_deviceDetlsHash == null) {

                if(current_deviceDetlsHash != null) {
                    try {
                        // A fresh instance is used here; it sets its own app field from the
                        // context before the request.
                        new RetrofitApisClass().checkDeviceRegistered(context);
                    } catch (CertificateException | NoSuchAlgorithmException | KeyManagementException | KeyStoreException | IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            else {

                if(saved_deviceDetlsLevl <= 0) {

                    if (current_deviceDetlsHash != null && !current_deviceDetlsHash.equals(saved_deviceDetlsHash)) {
                        try {

                            new RetrofitApisClass().updateDeviceDetails(context, current_deviceDetlsHash, is_regstd, activity);
                        } catch (CertificateException | NoSuchAlgorithmException | KeyManagementException | KeyStoreException | IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        catch(Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Asks the server whether this Android id has device details. Code 1 stores the server's hash
     * and level, then reruns checkDeviceDetails with the current activity. Code -1 stores an empty
     * hash and level 0 before the rerun. While the stored hash is non-null, the rerun takes the
     * compare branch rather than calling back into this method.
     */
    public void checkDeviceRegistered(final Context context) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        app = (App) context.getApplicationContext();

        final Utils utils = app.utils;
        SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile",Context.MODE_PRIVATE);

        // Read before the request, so the -1 branch uses the registration flag as it was when the
        // request was sent.
        boolean is_regstd = prefs.getBoolean("app_registered",false);
        String androidId = utils.getAndroidId(context);

        RetrofitInterface retrofitInterface = ApiClient.createApi(context.getApplicationContext(),"");

        Call<CheckDeviceRegstdRes> call = retrofitInterface.post_Check_Device_Regstd(androidId);
        call.enqueue(new Callback<CheckDeviceRegstdRes>() {
            @Override
            public void onResponse(Call<CheckDeviceRegstdRes> call, Response<CheckDeviceRegstdRes> response) {

                if(response.isSuccessful()) {

                    Log.d("TokenRegistration","Success : " + response.body().getSuccess());
                    // Code 1 always reruns with is_regstd false, so any update triggered from here
                    // goes out without reg_id.
                    if(response.body().getSuccess().intValue() == 1) {

                        prefs.edit().putString("deviceDetlsHash", response.body().getDeviceDetlsHash()).apply();
                        prefs.edit().putInt("deviceDetlsLevl", response.body().getDeviceDetlsLevl()).apply();

                        // With no current activity, the values are still saved but no comparison
                        // follows until checkDeviceDetails is called again.
                        if(app.currentActivity != null) {

                            checkDeviceDetails(context,false, app.currentActivity);
                        }
                    }
                    else if(response.body().getSuccess().intValue() == -1) {

                        // With level 0 stored, the rerun sends updateDeviceDetails whenever the
                        // current hash differs from what was stored here.
                        prefs.edit().putString("deviceDetlsHash", "").apply();
                        prefs.edit().putInt("deviceDetlsLevl", 0).apply();

                        // Passes the flag read before the request, so updateDeviceDetails attaches
                        // reg_id only when the app was registered.
                        if(is_regstd) {

                            if(app.currentActivity != null) {

                                checkDeviceDetails(context, is_regstd, app.currentActivity);
                            }
                        }
                        else {

                            if(app.currentActivity != null) {

                                checkDeviceDetails(context, false, app.currentActivity);
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<CheckDeviceRegstdRes> call, Throwable t) {

            }
        });
    }

    /**
     * Asks the server for the country of timezone_str. For success code 1 with a non-empty
     * country, it stores locationCountry, locationDialCode from Utils.getDialCode, and
     * locationCurrency when one can be derived, all in app.prefs. It returns without a request if
     * createApi gives null.
     */
    public void fetchCountryFromTimezone(final Context context,
                                         String timezone_str) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        app = (App) context.getApplicationContext();

        RetrofitInterface retrofitInterface = ApiClient.createApi(context.getApplicationContext(),"");

        if(retrofitInterface == null) {

            return;
        }

        Call<GetCountryFromTimezone> call = retrofitInterface.post_Get_Country_From_Timezone(timezone_str);
        call.enqueue(new Callback<GetCountryFromTimezone>() {
            @Override
            public void onResponse(Call<GetCountryFromTimezone> call, Response<GetCountryFromTimezone> response) {

                if (response.isSuccessful()) {

                    if(response.body().getSuccess().intValue() == 1 && response.body().getCountry() != null && !response.body().getCountry().isEmpty()) {

                        Currency currency;
                        // Currency.getInstance throws IllegalArgumentException for an unsupported
                        // country code and can return null for a region with no currency. Either
                        // way, locationCurrency keeps its previous value while the country and
                        // dial code are still written.
                        try {
                            currency = Currency.getInstance(new Locale("", response.body().getCountry()));
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                            currency = null;
                        }

                        if (currency != null) {
                            String currency_code = currency.getCurrencyCode();

                            app.prefs.edit().putString("locationCurrency", currency_code).apply();
                        }

                        app.prefs.edit().putString("locationCountry", response.body().getCountry()).apply();

                        String location_dial_code = new Utils().getDialCode(context, response.body().getCountry());
                        app.prefs.edit().putString("locationDialCode", location_dial_code).apply();
                    }
                }
            }

            @Override
            public void onFailure(Call<GetCountryFromTimezone> call, Throwable t) {

            }
        });
    }

    /**
     * Downloads the friends list and writes it to Realm on a background thread. app.failCount
     * tracks progress: 1 once the method starts, 2 on success code 1, and 3 on any other code, an
     * HTTP error or a transport failure. The value 2 is set before the Realm write finishes, and a
     * write error is only logged.
     */
    public void fetchExpensesFriends(final Context context,
                                     final Realm realm) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        app = (App) context.getApplicationContext();

        app.failCount = 1;

        RetrofitInterface retrofitInterface = ApiClient.createApi(context.getApplicationContext(),"");

        if(retrofitInterface == null) {

            return;
        }

        Call<GetExpensesFriends> call = retrofitInterface.post_Get_Expenses_Friends();
        call.enqueue(new Callback<GetExpensesFriends>() {
            @Override
            public void onResponse(Call<GetExpensesFriends> call, Response<GetExpensesFriends> response) {

                if (response.isSuccessful()) {

                    if(response.body().getSuccess().intValue() == 1) {

                        app.failCount = 2;

                        app.prefs.edit().putBoolean("expensesFriends_fetched", true).apply();

                        final List friends = response.body().getFriends();

                        realm.executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(Realm bgRealm) {

                                // insertOrUpdate adds new objects and overwrites stored ones whose
                                // primary key matches.
                                bgRealm.insertOrUpdate(friends);
                            }
                        }, new Realm.Transaction.OnSuccess() {
                            @Override
                            public void onSuccess() {

                            }
                        }, new Realm.Transaction.OnError() {
                            @Override
                            public void onError(Throwable error) {

                                Log.d("SendRequestData", "executeTransactionAsync onError() error.getMessage(): " + error.getMessage());
                            }
                        });
                    }
                    else {

                        app.failCount = 3;
                    }
                }
                else {

                    app.failCount = 3;
                }
            }

            @Override
            public void onFailure(Call<GetExpensesFriends> call, Throwable t) {

                app.failCount = 3;
            }
        });
    }

    /**
     * Downloads personal expenses, converts each with utils.toPersExpense using the icon lists
     * stored by fetchPersExpIcons, and writes them to Realm. setMemValidity reports progress: 1 at
     * start; 2 once finished, meaning after the Realm write succeeds or fails, or at once for an
     * empty list or code -1; 3 for another code, an HTTP error or a non-connection failure; 4 for
     * a ConnectException.
     */
    public void fetchPersExpenses(final Context context,
                                  final Realm realm) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        app = (App) context.getApplicationContext();

        app.setMemValidity(1);

        final Utils utils = new Utils();

        RetrofitInterface retrofitInterface = ApiClient.createApi(context.getApplicationContext(),"");

        Call<GetPersExpense> call = retrofitInterface.post_Get_Pers_Expense();
        call.enqueue(new Callback<GetPersExpense>() {
            @Override
            public void onResponse(Call<GetPersExpense> call, Response<GetPersExpense> response) {

                if(response.isSuccessful()) {

                    if (response.body().getSuccess().intValue() == 1) {

                        // persExpense_fetched is set for codes 1 and -1 alike, before any Realm
                        // write starts.
                        app.prefs.edit().putBoolean("persExpense_fetched", true).apply();

                        if(response.body().getPers_expenses().size() != 0) {

                            realm.executeTransactionAsync(new Realm.Transaction() {
                                @Override
                                public void execute(Realm bgRealm) {

                                    // Runs on Realm's background thread. The icon lists are read
                                    // from prefs when the transaction runs, not when the request
                                    // was sent.
                                    List expenses = new ArrayList<>();

                                    String incomeIconsJson = app.prefs.getString("incomePersExpIconsList", "");
                                    String expenseIconsJson = app.prefs.getString("expensePersExpIconsList", "");

                                    List<PersExpIconUrls> savedIncomeIconUrls = new AnalyticsTracker().fromJson(incomeIconsJson, new TypeToken<ArrayList<PersExpIconUrls>>() {
                                    }.getType());

                                    List<PersExpIconUrls> savedExpenseIconUrls = new AnalyticsTracker().fromJson(expenseIconsJson, new TypeToken<ArrayList<PersExpIconUrls>>() {
                                    }.getType());

                                    // A null result from fromJson is replaced with an empty list,
                                    // so mapIconsByCategory always receives a list.
                                    if (savedIncomeIconUrls == null) savedIncomeIconUrls = new ArrayList<>();
                                    if (savedExpenseIconUrls == null) savedExpenseIconUrls = new ArrayList<>();

                                    // Both maps are built once and shared by every conversion in
                                    // the loop below.
                                    HashMap<String, PersExpIconUrls> incomeIconMap = mapIconsByCategory(savedIncomeIconUrls);
                                    HashMap<String, PersExpIconUrls> expenseIconMap = mapIconsByCategory(savedExpenseIconUrls);

                                    for (int i = 0; i < response.body().getPers_expenses().size(); i++) {

                                        expenses.add(utils.toPersExpense(response.body().getPers_expenses().get(i),
                                                incomeIconMap,
                                                expenseIconMap));
                                    }

                                    bgRealm.insertOrUpdate(expenses);
                                }
                            }, new Realm.Transaction.OnSuccess() {
                                @Override
                                public void onSuccess() {

                                    Log.d("SendRequestData", "requestdata() executeTrans actionAsync OnSuccess() System.currentTimeMillis(): " + System.currentTimeMillis());

                                    app.setMemValidity(2);
                                }
                            }, new Realm.Transaction.OnError() {
                                @Override
                                public void onError(Throwable error) {

                                    Log.d("SendRequestData", "executeTransactionAsync onError() error.getMessage(): " + error.getMessage());

                                    // A failed write also reports 2, after logging the error.
                                    app.setMemValidity(2);
                                }
                            });
                        }
                        else{

                            app.setMemValidity(2);
                        }
                    }
                    else if (response.body().getSuccess().intValue() == -1) {

                        app.prefs.edit().putBoolean("persExpense_fetched", true).apply();

                        app.setMemValidity(2);
                    }
                    else {

                        app.setMemValidity(3);
                    }
                }
                else {

                    app.setMemValidity(3);
                }
            }

            @Override
            public void onFailure(Call<GetPersExpense> call, Throwable t) {

                Log.d("SendRequestData", "TransactionsFragment onFailure t.getLocalizedMessage(): " + t.getLocalizedMessage());

                if(t instanceof ConnectException) {

                    app.setMemValidity(4);
                }
                else {

                    app.setMemValidity(3);
                }
            }
        });
    }

    /**
     * Downloads icon entries and splits them by type: type 1 goes to incomePersExpIconsList and
     * every other type to expensePersExpIconsList. Both are stored in app.prefs as JSON, together
     * with persExpIconsVers, which retryInitApp compares to decide whether to fetch.
     * setPendingCount follows the pattern of setMemValidity: 1 at start, 2 on success, 3 on
     * another code, an HTTP error or a non-connection failure, and 4 on a ConnectException.
     */
    public void fetchPersExpIcons(final Context context) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        app = (App) context.getApplicationContext();

        app.setPendingCount(1);

        RetrofitInterface retrofitInterface = ApiClient.createApi(context,"");

        Call<GetPersExpIcons> call = retrofitInterface.post_Get_Persexp_Icons();
        call.enqueue(new Callback<GetPersExpIcons>() {
            @Override
            public void onResponse(Call<GetPersExpIcons> call, Response<GetPersExpIcons> response) {

                if (response.isSuccessful()) {

                    if (response.body().getSuccess() == 1) {

                        List<PersExpIconUrls> incomePersExpIconsList = new ArrayList<>();
                        List<PersExpIconUrls> expensePersExpIconsList = new ArrayList<>();

                        for (int i = 0; i < response.body().getIconUrlsList().size(); i++) {

                            if(response.body().getIconUrlsList().get(i).getType() == 1) {

                                incomePersExpIconsList.add(response.body().getIconUrlsList().get(i));
                            }
                            else {

                                expensePersExpIconsList.add(response.body().getIconUrlsList().get(i));
                            }
                        }

                        app.prefs.edit().putString("incomePersExpIconsList", new AnalyticsTracker().toJson(incomePersExpIconsList)).apply();
                        app.prefs.edit().putString("expensePersExpIconsList", new AnalyticsTracker().toJson(expensePersExpIconsList)).apply();
                        // The version is written only on success. After a failed fetch the stored
                        // version still differs, so the next init fetches again.
                        app.prefs.edit().putInt("persExpIconsVers", response.body().getPersExpIconsVers()).apply();

                        app.setPendingCount(2);
                    }
                    else {

                        app.setPendingCount(3);
                    }
                }
                else {

                    app.setPendingCount(3);
                }
            }

            @Override
            public void onFailure(Call<GetPersExpIcons> call, Throwable t) {

                if(t instanceof ConnectException) {

                    app.setPendingCount(4);
                }
                else {

                    app.setPendingCount(3);
                }
            }
        });
    }

    /**
     * Enqueues post_Get_RefCode with the caller's raw Callback, which receives the response
     * directly. If createApi returns null, nothing is sent and the callback is never called.
     */
    public void fetchRefCode(final Context context,
                             final Callback callback) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        app = (App) context.getApplicationContext();

        RetrofitInterface retrofitInterface = ApiClient.createApi(context.getApplicationContext(),"");

        if(retrofitInterface == null) {

            return;
        }

        Call call = retrofitInterface.post_Get_RefCode();
        call.enqueue(callback);
    }

    /**
     * Sends post_Logout with the stored reg_id, passing mobile_no followed by reg_id as
     * createApi's second argument. Either missing value contributes an empty string. The caller's
     * callback handles the result; no local state is cleared here.
     */
    public void logout(final Context context,
                       final Callback callback) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        app = (App) context.getApplicationContext();

        SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile",Context.MODE_PRIVATE);

        String mobile_no = (String) app.customPrefs.get("mobile_no", "");
        String reg_id = prefs.getString("reg_id","");

        String tokenCounter = mobile_no + reg_id;

        RetrofitInterface retrofitInterface = ApiClient.createApi(context.getApplicationContext(),tokenCounter);

        Call call = retrofitInterface.post_Logout(reg_id);
        call.enqueue(callback);
    }

    /**
     * Requests settlements changed since lastExpenseUpdatedTs. currentTs is taken before the
     * request and handed to ExpenseSettlCallback, which stores it only for success codes 1 and -1.
     * Each refresh therefore starts from when the last successful one was sent.
     */
    public void refreshExpensesSettl(final Context context,
                                     final Realm realm) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        app = (App) context.getApplicationContext();

        final Utils utils = new Utils();

        final String currentTs = utils.getTimestamp();

        String lastUpdatedTs = app.prefs.getString("lastExpenseUpdatedTs", "");

        RetrofitInterface retrofitInterface = ApiClient.createApi(context,"");

        Call<GetExpensesSettl> call = retrofitInterface.post_Refresh_Expenses_Settl(lastUpdatedTs);
        call.enqueue(new ExpenseSettlCallback(this, currentTs, realm, utils, context));
    }

    /**
     * Sends the data map. Neither a response nor a failure changes any state.
     */
    public void trackEvents(final Context context,
                            final Map<String, Object> data) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        RetrofitInterface retrofitInterface = ApiClient.createApi(context.getApplicationContext(), "");

        Call<success_message> call = retrofitInterface.post_Track_Events(data);
        call.enqueue(new Callback<success_message>() {
            @Override
            public void onResponse(Call<success_message> call, Response<success_message> response) {

                response.isSuccessful();
            }

            @Override
            public void onFailure(Call<success_message> call, Throwable t) {

            }
        });
    }

    /**
     * Sends freshly gathered device details with level 0, the Android id and deviceHash, adding
     * reg_id from MyPrefsFile only when is_regstd is true. On success code 1 it saves deviceHash
     * and level 0, so a later checkDeviceDetails with unchanged details finds equal hashes and
     * sends nothing. Any other outcome keeps the old hash, so the next check sends again.
     */
    public void updateDeviceDetails(final Context context,
                                    final String deviceHash,
                                    boolean is_regstd,
                                    Activity activity) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        app = (App) context.getApplicationContext();

        final SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile",Context.MODE_PRIVATE);
        final Utils utils = new Utils();
        final UserUpdDevice userUpdDevice = new UserUpdDevice();

        userUpdDevice.setDeviceDetls(utils.getDeviceDetails(context,activity));
        userUpdDevice.setDeviceDetlsLevl(0);
        userUpdDevice.setAndrId(utils.getAndroidId(context));
        userUpdDevice.setDeviceDetlsHash(deviceHash);

        if(is_regstd) {

            userUpdDevice.setReg_id(prefs.getString("reg_id", ""));
        }

        RetrofitInterface retrofitInterface = ApiClient.createApi(context.getApplicationContext(),"");

        Call<success_message> call = retrofitInterface.post_User_Upd_Device(userUpdDevice);
        call.enqueue(new Callback<success_message>() {
            @Override
            public void onResponse(Call<success_message> call, Response<success_message> response) {

                if(response.isSuccessful()) {

                    if(response.body().getSuccess().intValue() == 1) {

                        if(utils != null) {

                            prefs.edit().putString("deviceDetlsHash", deviceHash).apply();
                            prefs.edit().putInt("deviceDetlsLevl", 0).apply();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<success_message> call, Throwable t) {

            }
        });
    }

    /**
     * Enqueues post_Cancel_Subs with subsId and subsToken as given. The caller's callback handles
     * the response, and this class stores nothing.
     */
    public void cancelSubscription(final Context context,
                                   String subsId,
                                   String subsToken,
                                   final Callback callback) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        RetrofitInterface retrofitInterface = ApiClient.createApi(context.getApplicationContext(),"");

        Call call = retrofitInterface.post_Cancel_Subs(subsId,
                subsToken);
        call.enqueue(callback);
    }

    /**
     * Enqueues post_Check_Payment with orderId, paymentId, signature, planType and serverSource as
     * given. The caller's callback receives the result.
     */
    public void checkPayment(final Context context,
                             String orderId,
                             String paymentId,
                             String signature,
                             int planType,
                             int serverSource,
                             final Callback callback) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        RetrofitInterface retrofitInterface = ApiClient.createApi(context.getApplicationContext(),"");

        Call call = retrofitInterface.post_Check_Payment(orderId,
                paymentId,
                signature,
                planType,
                serverSource);
        call.enqueue(callback);
    }

    /**
     * Builds a lookup from each category string to the icon entry that lists it. Entries are
     * scanned in order, so a category listed by several entries maps to the last one. Example: A
     * with [food, rent] and B with [rent] map food to A and rent to B. An empty list gives an
     * empty map.
     */
    public HashMap<String, PersExpIconUrls> mapIconsByCategory(List<PersExpIconUrls> expIconUrlsList) {
        HashMap<String, PersExpIconUrls> iconMap = new HashMap<>();

        for(int i = 0; i < expIconUrlsList.size(); i++) {

            for(int j = 0; j < expIconUrlsList.get(i).getCat().size(); j++) {

                iconMap.put(expIconUrlsList.get(i).getCat().get(j), expIconUrlsList.get(i));
            }
        }

        return iconMap;
    }
}
