/*
 * Provides shared setup and helpers for the app's activities. onCreate loads the Realm instance,
 * the preferences, the App reference, the screen width, the typefaces and the status bar colour,
 * and may start a contact load. While resumed, a "session_expired" local broadcast opens a
 * non-cancelable logout dialog. While started, connectivity events can trigger a purchase query.
 * Contact loading runs through fetchContacts: either ContactsLoadTask fills app.pendingParams and
 * then calls contactsListener with a request code, or the listener is called at once. Permission
 * results and returns from the settings screen feed back into fetchContacts with code 0 or 1.
 */
package com.alnovel.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import broadcast.LocalBroadcaster;

import com.alnovel.android.Expense.AddFriendActivity;
import com.alnovel.android.Expense.ExpenseMainActivity;
import com.alnovel.android.Fragment.ErrorBottomSheetFragment;
import com.alnovel.android.Util.ErrorInfo;
import com.alnovel.android.Util.Utils;
import com.alnovel.android.widgets.SnackbarStyler;
import com.google.android.material.snackbar.Snackbar;
import com.zplesac.connectionbuddy.models.ConnectivityEvent;

import connection.ConnectionMonitor;
import connectivity.ConnectivityListener;

import io.realm.Realm;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashSet;

import models.success_message;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BaseActivity extends AppCompatActivity implements ConnectivityListener {

    public App app;

    public Typeface typeface;

    public Typeface regularTypeface;

    /**
     * Static, so it is shared by every BaseActivity instance. It is set true when a session dialog
     * is shown and reset to false when that dialog is dismissed or cancelled.
     */
    public static boolean sessionDialogShown = false;

    /**
     * Filled from the BASE_URL string resource in onCreate; empty until then.
     */
    public String baseUrl = "";

    String prefsFileName = "MyPrefsFile";

    /**
     * Opened from prefsFileName in onCreate. It holds the "login", "app_update_type" and
     * "flex_update_init" values read or written in this class.
     */
    SharedPreferences prefs;

    String authToken = "";

    public int statusCode = 0;

    /**
     * Obtained in onResume so that onPause can unregister the receiver that onResume registered.
     */
    LocalBroadcaster localBroadcastManager;

    String packageName;

    String title = "";

    String message = "";

    int state = 0;

    Utils utils;

    Activity activity = new Activity();

    Snackbar snackbar;

    /**
     * Pixel width of the default display, measured in onCreate; 0 before that.
     */
    public int screenWidth = 0;

    public Realm realm;

    com.alnovel.android.Util.ImageLoader helper;

    /**
     * Receives the request code once contacts finish loading, or at once when no load is started.
     */
    IndexListener contactsListener;

    RelativeLayout mainLayout;

    /**
     * sessionExpiredDialog stays null until the first session dialog is created. After that it is
     * kept, so the receiver below opens no further dialog in this instance.
     */
    AlertDialog loginDialog, sessionExpiredDialog;

    /**
     * A single fragment that showBottomSheet reuses; onCreate replaces it with a new one.
     */
    ErrorBottomSheetFragment bottomSheetFragment;

    private BroadcastReceiver sessionExpiredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the first broadcast while the dialog field is still null builds a dialog.
            if (sessionExpiredDialog == null) {
                showSessionExpiredDialog();
            }
        }
    };

    ClickableSpan logoutSpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {

            // Clears the local session before navigating, so the LoginActivity opened below starts
            // logged out.
            app.logOut();

            Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
            // CLEAR_TASK together with NEW_TASK removes every activity in the task, which leaves
            // LoginActivity as the only screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            if (loginDialog != null && loginDialog.isShowing()) {
                loginDialog.dismiss();
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(true);
            ds.setColor(Color.parseColor("#ef5350"));
        }
    };

    ClickableSpan serverLogoutSpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {

            // logout() only sends the server request asynchronously; the navigation below does not
            // wait for its response.
            logout();

            Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(true);
            ds.setColor(Color.parseColor("#ef5350"));
        }
    };

    /**
     * Registered with the Application in onCreate, so it sees lifecycle events of every activity
     * in the process, including ones that are not BaseActivity subclasses. Only onActivityStarted
     * does any work.
     */
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks =
            new Application.ActivityLifecycleCallbacks() {
        // Holds the most recently created focus listener; each start of a matching activity
        // replaces it.
        private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

        @Override public void onActivityCreated(Activity activity, Bundle bundle) { }

        @Override public void onActivityDestroyed(Activity unused) { }

        @Override public void onActivityPaused(Activity unused) { }

        @Override public void onActivityResumed(Activity unused) { }

        @Override public void onActivitySaveInstanceState(Activity unused, Bundle bundle) { }

        @Override public void onActivityStopped(Activity unused) { }

        @Override public void onActivityStarted(Activity activity) {
            if (isGetCredentialActivity(activity)) {
                layoutListener = new FocusOnLayoutListener(activity);
                View webviewContainer = activity.getWindow().getDecorView();
                webviewContainer.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            }
        }

        private boolean isGetCredentialActivity(Activity activity) {
            String activityName = activity.getLocalClassName();
            // Compares the activity's local class name with one fixed credential activity name;
            // any other activity gets no focus listener.
            return activityName.equals("org.npci.upi.security.pinactivitycomponent.GetCredential");
        }
    };

    /**
     * Builds the error shown to the user. With a null throwable the generic texts and code 1001
     * are used, and status code -99 replaces the heading with str: for example buildError(null,
     * -99, "Timeout") gives heading "Timeout", the generic subheading and code 1001. A
     * ConnectException gives the no-internet texts and code 1000; any other throwable gives the
     * generic texts and code 1001.
     */
    public ErrorInfo buildError(Throwable t, int statuscode, String str) {
        ErrorInfo error = new ErrorInfo();
        if (t == null) {
            error.setHeading(getResources().getString(R.string.errorHeading));
            error.setSubHeading(getResources().getString(R.string.errorSubHeading));
            if (statuscode == -99) {
                error.setHeading(str);
            }
            error.setCode(1001);
            return error;
        }
        if (t instanceof ConnectException) {
            error.setHeading(getResources().getString(R.string.no_internet));
            error.setSubHeading(getResources().getString(R.string.E005));
            error.setCode(1000);
        } else {
            error.setHeading(getResources().getString(R.string.errorHeading));
            error.setSubHeading(getResources().getString(R.string.errorSubHeading));
            error.setCode(1001);
        }
        return error;
    }

    /**
     * Looks up the tag on app.currentActivity's fragment manager rather than this activity's, and
     * casts it to AppCompatActivity. It returns false when no current activity is set.
     */
    public boolean isBottomSheetShown() {
        if (app.currentActivity != null) {
            return ((AppCompatActivity) app.currentActivity).getSupportFragmentManager()
                    .findFragmentByTag("baseBottomsheetDialogFragment") != null;
        }
        return false;
    }

    /**
     * The load task is started only when the pending map is null or empty and lastSyncVersion is
     * not 0. For example, an empty map with lastSyncVersion 1 starts a task; a non-empty map, or a
     * task in flight (lastSyncVersion 0), goes straight to the listener, which gets nothing when
     * it is null.
     */
    public void fetchContacts(int requestCode) {

        if ((app.pendingParams == null || app.pendingParams.size() == 0) && app.lastSyncVersion != 0) {
            new ContactsLoadTask((String) app.customPrefs.get("mobile_no", ""), BaseActivity.this, app, requestCode).execute();
        } else if (contactsListener != null) {
            contactsListener.onIndexSelected(requestCode);
        }
    }

    /**
     * Opens this app's settings page. The three openAppSettingsRequest methods differ only in the
     * request code (500, 600, 703), which onActivityResult uses to choose what happens on return.
     */
    public void openAppSettingsRequest500() {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
        i.setData(uri);
        startActivityForResult(i, 500);
    }

    public void openAppSettingsRequest600() {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
        i.setData(uri);
        startActivityForResult(i, 600);
    }

    public void openAppSettingsRequest703() {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
        i.setData(uri);
        startActivityForResult(i, 703);
    }

    /**
     * Returns the same subheading text that buildError picks for the same throwable.
     */
    public String errorSubMessage(Throwable t) {
        if (t instanceof ConnectException) { return getResources().getString(R.string.E005);}
        else {
            return getResources().getString(R.string.errorSubHeading);
        }
    }

    /**
     * Returns the bottom sheet heading that fits the given throwable.
     * @param t is an throwable param
     * @return it returns a string according to the throwable
     */
    public String errorHeadingMessage(Throwable t) {
        if (t instanceof ConnectException) { return getResources().getString(R.string.no_internet);}
        else {
            return getResources().getString(R.string.errorHeading);
        }
    }

    /**
     * Checks whether the user has granted the contacts permission.
     * @return permission which is given by the user
     */
    public boolean hasContactsPermission() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for the contacts permission in case it is not given by the user.
     */
    public void requestContactsPermission() {
        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS);
        // The result for request code 897 is handled in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 897);
    }

    /**
     * Hook that subclasses can override. It is called with 3 when the settings screen opened with
     * request code 703 returns; it does nothing here.
     */
    public void onUpdateResult(int code) {

    }

    /**
     * Opens this app's page in the system settings. LoginActivity opens it with its own request
     * code.
     */
    public void openAppSettings() {
        openAppSettingsRequest500();
    }

    /**
     * The allow button of a permission sheet: the permission is granted from the app settings.
     */
    public void onAllowPermission() {
        openAppSettings();
    }

    /**
     * Only one listener is kept; a new call replaces the previous one.
     */
    public void setContactsListener(IndexListener pl) {
        this.contactsListener = pl;
    }

    public interface BottomSheetListener {
    }

    public BottomSheetListener bottomSheetListener;

    public void setBottomSheetListener(BottomSheetListener pl) {
        this.bottomSheetListener = pl;
    }

    /**
     * Passes the type and four strings to the shared fragment through its arguments bundle. In the
     * permission prompts below, s1 is the title, s2 the body, s3 the negative label and s4 the
     * positive label. The fragment's own tag is used when showing it.
     */
    public void showBottomSheet(int type, String s1, String s2, String s3, String s4,
            boolean isCancelable) {
        Bundle b = new Bundle();
        b.putString("from", "BaseActivity");
        b.putInt("bottomsheet_type", type);
        b.putString("s1", s1);
        b.putString("s2", s2);
        b.putString("s3", s3);
        b.putString("s4", s4);

        if (bottomSheetFragment == null) {
            bottomSheetFragment = new ErrorBottomSheetFragment();
        }
        bottomSheetFragment.setCancelable(isCancelable);
        bottomSheetFragment.setArguments(b);
        bottomSheetFragment.show(getSupportFragmentManager(), bottomSheetFragment.getTag());
    }

    /**
     * Builds a non-cancelable dialog from layout_session_expired with login and exit actions. It
     * is shown only when no session dialog is already showing and app.currentActivity is not
     * finishing.
     */
    public void showSessionExpiredDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        int layout = R.layout.layout_session_expired;
        alertDialogBuilder.setCancelable(false);
        View dialogView = inflater.inflate(layout, null);
        alertDialogBuilder.setView(dialogView);

        TextView title2 = dialogView.findViewById(R.id.title2);
        TextView title3 = dialogView.findViewById(R.id.title3);
        final TextView login = dialogView.findViewById(R.id.login);
        final TextView exit = dialogView.findViewById(R.id.exit);

        title2.setText("You've been logged out!");

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts LoginActivity from app.currentActivity with the back stack cleared, then
                // finishes this activity.
                sessionExpiredDialog.dismiss();

                Intent intent = new Intent(app.currentActivity, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });

        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sessionExpiredDialog.dismiss();
                // Hands shutdown to ExitActivity with the application context, after the dialog is
                // gone.
                ExitActivity.exitApplication(getApplicationContext());
            }
        });

        title2.setTypeface(typeface);

        // The view is inflated and wired before this check, so a call blocked by the guard builds
        // a dialog that is never shown.
        if ((sessionExpiredDialog == null || !sessionExpiredDialog.isShowing()) && !app.currentActivity.isFinishing()) {
            sessionDialogShown = true;
            sessionExpiredDialog = alertDialogBuilder.create();
            sessionExpiredDialog.setCanceledOnTouchOutside(false);
            sessionExpiredDialog.show();

            // Both listeners are attached after show(), and each resets the shared static flag so
            // that later checks see no session dialog.
            sessionExpiredDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialog.dismiss();
                    sessionDialogShown = false;
                }
            });
            sessionExpiredDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface di) {
                    di.cancel();
                    sessionDialogShown = false;
                }
            });
        }
    }

    /**
     * Concatenating with "" turns a null message into the text "null" instead of failing. The
     * style is applied before show(), and the last snackbar stays in the field.
     */
    public void showSnackbar(View view, String message, int style, int duration) {
        snackbar = Snackbar.make(
                view,
                "" + message,
                duration
        );
        SnackbarStyler.applyStyle(this, snackbar, style);
        snackbar.show();
    }

    @Override
    public void onConnectivityChanged(ConnectivityEvent event) {
        // Acts only on a state value of 1 while the "login" preference is true. The purchase query
        // runs only when the purchase state is 0.
        if (event.getState().getValue() == 1 && prefs.getBoolean("login", false)) {
            if (app.getPurchaseState() == 0) {
                app.queryPurchases();
            }
        }
    }

    /**
     * Sends the logout request through RetrofitApisClass. Checked exceptions raised while building
     * the client (certificate, key store, key management, IO) are printed and not rethrown. A
     * failure callback does nothing, and on success the body is cast to success_message and its
     * success value is read.
     */
    public void logout() {
        try {
            RetrofitApisClass retrofitApisClass = new RetrofitApisClass();
            retrofitApisClass.logout(getBaseContext(), new Callback() {
                @Override
                public void onFailure(Call call, Throwable t) {

                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (response.isSuccessful()) {
                        success_message responseObj = (success_message) response.body();
                        responseObj.getSuccess().intValue();
                    }
                }
            });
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Routes returns by request code: 500 does nothing, 600 reloads contacts, 703 calls
        // onUpdateResult, and 666 records the update flow result.
        if (requestCode == 500) {

        } else if (requestCode == 600) {
            // Runs only while app.currentActivity is an AddFriendActivity. The code handed on is 0
            // if the permission is now granted and 1 otherwise.
            if (app.currentActivity instanceof AddFriendActivity) {
                if (hasContactsPermission()) {
                    fetchContacts(0);
                } else {
                    fetchContacts(1);
                }
            }
        } else if (requestCode == 703) {
            onUpdateResult(3);
        } else if (requestCode == 666) {
            // RESULT_OK stores flex_update_init 1 and RESULT_CANCELED stores 0, each only while
            // app.syncState is 0. On cancel, an app_update_type of 1 also closes the app.
            if (resultCode == RESULT_OK) {
                if (app != null && app.syncState == 0) {
                    if (prefs != null) {
                        prefs.edit().putInt("flex_update_init", 1).apply();
                    }
                }
            } else if (resultCode == RESULT_CANCELED) {
                if (app != null && app.syncState == 0) {
                    if (prefs != null) {
                        prefs.edit().putInt("flex_update_init", 0).apply();
                    }
                }
                if (prefs.getInt("app_update_type", -1) == 1) {
                    ExitActivity.exitApplication(this);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each instance registers its own callbacks here and unregisters them in onDestroy.
        getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
        setContentView(R.layout.activity_base);

        // The instance fields start null, so each helper is created once per activity instance.
        if (realm == null) {
            realm = Realm.getDefaultInstance();
        }

        if (utils == null) {
            utils = new Utils();
        }

        if (helper == null) {
            helper = new com.alnovel.android.Util.ImageLoader();
        }

        prefs = this.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        packageName = getApplicationContext().getPackageName();
        baseUrl = getResources().getString(R.string.BASE_URL);

        // app stays null until this line, so everything below that reads app, including
        // fetchContacts, must run after it.
        app = (App) getApplication();
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;


        // Which activity is checked depends on app.currentActivity, not on this instance.
        // ExpenseMainActivity, LoginActivity and AddFriendActivity skip the automatic contact
        // load.
        if (!(app.currentActivity instanceof ExpenseMainActivity) &&
                !(app.currentActivity instanceof LoginActivity) &&
                !(app.currentActivity instanceof AddFriendActivity)) {
            fetchContacts(0);
        }

        regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/myriadregular.ttf");
        typeface = Typeface.createFromAsset(getAssets(), "fonts/myriad.ttf");

        // mainlayout comes from activity_base, so this lookup depends on setContentView having run
        // above.
        mainLayout = findViewById(R.id.mainlayout);

        // A one-shot listener: it removes itself during the first global layout pass.
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int heightDiff = mainLayout.getRootView().getHeight() - mainLayout.getHeight();

                mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Each onCreate replaces any earlier fragment with a new one.
        bottomSheetFragment = new ErrorBottomSheetFragment();

        // Both branches add the same window flag and differ only in the colour. API M and above
        // get a white status bar; older levels use the status_bar_color resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.parseColor("#FFFFFF"));
        }else{
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar_color));
        }
    }

    /**
     * Moves focus to the PIN input of the UPI credential screen once it is laid out.
     */
    class FocusOnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        Activity activity;
        int viewId;


        /**
         * Resolves the "form_item_input" id by name in the credential activity's own package.
         * getIdentifier returns 0 when no such id exists.
         */
        FocusOnLayoutListener(Activity activity) {
            this.activity = activity;
            viewId = activity.getResources().getIdentifier("id/form_item_input", null,
                    this.activity.getPackageName());
        }

        @Override public void onGlobalLayout() {
            // With no id found, the listener removes itself without moving focus, so it never runs
            // again.
            if (viewId == 0) {
                ViewTreeObserver obs = this.activity.getWindow().getDecorView()
                        .getViewTreeObserver();
                obs.removeOnGlobalLayoutListener(this);
                return;
            }

            // Focus is requested once and the listener is then removed, so later layout passes
            // leave focus alone.
            View pinView = activity.findViewById(viewId);
            pinView.requestFocus();
            ViewTreeObserver obs = this.activity.getWindow().getDecorView().getViewTreeObserver();
            obs.removeOnGlobalLayoutListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Balances the registration in onCreate; any exception thrown here is caught and
            // ignored.
            getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        } catch(Exception e) {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the registration made in onResume, so session broadcasts reach only the resumed
        // activity.
        if (localBroadcastManager != null && sessionExpiredReceiver != null) {
            localBroadcastManager.unregisterReceiver(sessionExpiredReceiver);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Granted: load with code 0. Denied in ExpenseMainActivity or AddFriendActivity: code 0 if
        // a rationale may still be shown, otherwise 1. Denied elsewhere on API M and above: the
        // rationale case shows a non-cancelable type 1003 sheet with DON'T ALLOW and ALLOW;
        // otherwise a cancelable type 600 sheet with GO TO SETTINGS.
        if (requestCode == 897) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) fetchContacts(0);
            else {
                if (app.currentActivity instanceof ExpenseMainActivity ||
                        app.currentActivity instanceof AddFriendActivity) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                        fetchContacts(0);
                    } else {
                        fetchContacts(1);
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                            showBottomSheet(
                                    1003,
                                    "Contacts Access Permission",
                                    "Please provide Contacts Permission to show you the Contacts.",
                                    "DON'T ALLOW", "ALLOW", false);
                        } else {
                            showBottomSheet(600,
                                    "Contacts Access Permission",
                                    "Please provide Contacts Permission to show you the Contacts.",
                                    "", "GO TO SETTINGS", true);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        localBroadcastManager = LocalBroadcaster.getInstance(getBaseContext());
        // Registered again on every resume and removed in onPause, so the two stay paired.
        LocalBroadcaster.getInstance(BaseActivity.this).registerReceiver(sessionExpiredReceiver, new IntentFilter("session_expired"));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    long lastTime = 0l;

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so onConnectivityChanged runs only while
        // the activity is started.
        ConnectionMonitor.getInstance().register(this, this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ConnectionMonitor.getInstance().unregister(this);
    }

    /**
     * An inner class, so it uses the outer activity's content resolver and contactsListener. The
     * weak reference is used only to check whether that activity is still alive after loading.
     */
    private class ContactsLoadTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<Activity> activityRef;
        String mobileNumber;
        Cursor cursor;
        App app;
        int requestCode;

        public ContactsLoadTask(String mobilenumber, BaseActivity activity, App app, int requestCode) {
            this.activityRef = new WeakReference<>(activity);
            this.mobileNumber = mobilenumber;
            this.app = app;
            this.requestCode = requestCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work. Setting lastSyncVersion to 0 stops
            // fetchContacts from starting a second task until onPostExecute sets it back.
            app.lastSyncVersion = 0;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            long startTimeForContacts = SystemClock.uptimeMillis();
            String[] projection = {
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER
            };
            cursor = null;
            try {
                // Queries phone rows sorted by upper-cased display name, so the order ignores
                // case. A SecurityException leaves cursor null: no entries are added, but
                // onPostExecute still runs.
                cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null,
                        "upper(" + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + ") ASC");
            } catch (SecurityException se) {

            }
            if (cursor != null) {
                try {
                    String columns[] = cursor.getColumnNames();
                    HashSet<String> seen = new HashSet<String>();
                    int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                    int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    int normalizedNumberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER);


                    // Keeps only digits so that it can be compared with each normalized number,
                    // e.g. "+1 (555) 010-2000" becomes "15550102000".
                    mobileNumber = mobileNumber.replaceAll("[^0-9]", "");

                    String c = "";
                    // Each row is one phone number, so a contact with several numbers produces
                    // several rows.
                    while (cursor.moveToNext()) {
                        String number = cursor.getString(numberIndex);
                        String normalizedNumber = cursor.getString(normalizedNumberIndex);
                        c += "displayNumber: " + number + ", normalizedNumber: " + normalizedNumber +
                                ", displayName: " + cursor.getString(nameIndex) + " /n ";

                        seen.add(normalizedNumber);
                        // Skip the user's own number
                        if (number != null && !number.isEmpty() && normalizedNumber != null &&
                                !normalizedNumber.replaceAll("[^0-9]", "").equals(mobileNumber)) {
                            // Keyed by normalized number, so a number listed under two names keeps
                            // the name of the later row in sort order. Rows with no number, no
                            // normalized number, or the user's own digits are not added.
                            app.pendingParams.put(normalizedNumber, cursor.getString(nameIndex));
                        }
                    }
                } finally {
                    // The cursor is closed even if reading a row throws.
                    cursor.close();
                }
            }
            long endTimeForContacts = SystemClock.uptimeMillis();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // lastSyncVersion is always set back to 1. The listener is called only when the
            // activity is still alive and not finishing.
            final Activity activity = activityRef.get();
            // Reset before the liveness check, so fetchContacts can start new loads even when the
            // activity is gone.
            app.lastSyncVersion = 1;

            if (activity == null || activity.isFinishing()) {
                return;
            } else {

                // This is the contactsListener of the activity that launched the task, read when
                // loading ends; a listener set during the load is the one called.
                if (contactsListener != null) {
                    contactsListener.onIndexSelected(requestCode);
                }
            }
        }
    }
}
