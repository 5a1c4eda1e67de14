/*
 * Handles taps on app notifications: it dismisses the tapped notification, then picks a target
 * screen from the intent extras "noti_from", "action" and "clickact" and the "login",
 * "my_first_time" and "login_act_visited" preferences. Routing runs in onNewIntent, which
 * onConnectionChange also calls with the current intent whenever the connectivity state value is
 * 1. Logged-in users go through openFromNotification and others through navigateAfterSplash. Both
 * post a 300 ms delayed task on mainLayout4 that starts the next activity without animation and
 * finishes this one. onNewIntent stores notiFrom, action and clickAct first, because
 * openFromNotification's task reads those fields when it runs.
 */
package com.alnovel.android;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnovel.android.Expense.ExpenseMainActivity;
import com.alnovel.android.Fragment.BaseBottomSheetDialogFragment;
import com.zplesac.connectionbuddy.models.ConnectivityEvent;

public class NotificationSwitch extends BaseActivity {

    App app7;
    RelativeLayout errorLayout, mainLayout4;
    FrameLayout frameLayout;
    SharedPreferences prefs8;
    /**
     * notiFrom and action are written by onNewIntent and read later by the delayed task in
     * openFromNotification, so they keep the values of the last intent routed; prefsFileName5
     * names the preferences file opened in onCreate.
     */
    String notiFrom = null, action = null, prefsFileName5 = "MyPrefsFile", tempText1 = "", tempText2 = "", tempText3 = "";
    BaseBottomSheetDialogFragment splashFragment;
    TextView errorText;
    View inflatedLayout;
    /**
     * hasConnection is set true each time an intent is routed and false when connectivity drops.
     */
    boolean flagA = false, flagB = false, hasConnection = false;
    int inflatedHeight = 0, unusedCount = 0;
    /**
     * Simple class name under com.alnovel.android, resolved by reflection; it is only overwritten
     * when the extras contain "clickact", so a value from an earlier intent carries over to
     * intents without that key.
     */
    String clickAct;

    @Override
    public void onConnectionChange(ConnectivityEvent event1) {

        ConnectivityEvent event = event1;
        // Only a state value of 1 counts as connected; every other value shows the error layout.
        if (event.getState().getValue() == 1) {

            // Do here something when you have internet connection
            errorLayout.setVisibility(View.GONE);
            // Re-runs the full routing on the current intent, so each reconnection can route
            // again.
            onNewIntent(getIntent());
        } else {
            // Do here something when you don't have internet connection
            hasConnection = false;
            errorLayout.setVisibility(View.VISIBLE);
            errorText.setText("Unable to connect. Check your connection");
        }
    }

    /**
     * Forwards the bundle as extras to the chosen class, and finishes so this routing screen does
     * not remain on the back stack behind the target.
     */
    public void launchActivity(Class launchActivity, Bundle usebundle) {

        Intent phoneLauncherIntent = new Intent(NotificationSwitch.this, launchActivity);
        phoneLauncherIntent.putExtras(usebundle);
        startActivity(phoneLauncherIntent);
        overridePendingTransition(0, 0);
        finish();

    }

    /**
     * Three outcomes, each after 300 ms: first run ("my_first_time" missing or true) goes to
     * StartingActivity; otherwise "login_act_visited" true goes to LoginActivity carrying nextAct
     * and the original extras; otherwise StartingActivity again. Example: my_first_time false,
     * login_act_visited true, nextAct "expense_notif" starts LoginActivity with next_act
     * "expense_notif". nextAct is only used in the LoginActivity branch.
     */
    public void navigateAfterSplash(final String nextAct) {

        if (prefs8.getBoolean("my_first_time", true)) {

            mainLayout4.postDelayed(new Runnable() {
                @Override
                public void run() {

                    Intent phoneLauncherIntent = new Intent(NotificationSwitch.this, StartingActivity.class);
                    startActivity(phoneLauncherIntent);
                    overridePendingTransition(0, 0);
                    finish();
                }
            }, 300);

        } else {

            if (prefs8.getBoolean("login_act_visited", false)) {

                mainLayout4.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Intent phoneLauncherIntent = new Intent(NotificationSwitch.this, LoginActivity.class);

                        if (nextAct != null && !nextAct.isEmpty())
                            phoneLauncherIntent.putExtra("next_act", nextAct);

                        // putExtras merges after putExtra, so a "next_act" key already in the
                        // incoming extras replaces the value set just above.
                        if (getIntent().getExtras() != null)
                            phoneLauncherIntent.putExtras(getIntent().getExtras());

                        startActivity(phoneLauncherIntent);
                        overridePendingTransition(0, 0);
                        finish();
                    }
                }, 300);

            } else {

                mainLayout4.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Intent phoneLauncherIntent = new Intent(NotificationSwitch.this, StartingActivity.class);
                        startActivity(phoneLauncherIntent);
                        overridePendingTransition(0, 0);
                        finish();
                    }
                }, 300);

            }
        }
    }

    /**
     * Decides from the fields at run time, 300 ms after the call. A "general_notif" with action
     * "single" opens the clickAct class, and an expense or settlement one with action "single"
     * opens ExpenseMainActivity. For those two sources any other action starts nothing and leaves
     * this activity open. Every other notiFrom, including null, opens ExpenseMainActivity
     * regardless of action.
     */
    public void openFromNotification() {

        mainLayout4.postDelayed(new Runnable() {
            @Override
            public void run() {

                if ("general_notif".equals(notiFrom)) {

                    if (action.equals("single")) {

                        try {

                            // The class name is built by concatenation, e.g. clickAct "X" gives
                            // "com.alnovel.android.X"; a null clickAct gives
                            // "com.alnovel.android.null", which is not found and falls back to
                            // ExpenseMainActivity below.
                            launchActivity(Class.forName("com.alnovel.android." + clickAct), getIntent().getExtras());

                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                            launchActivity(ExpenseMainActivity.class, getIntent().getExtras());
                        }
                    }

                } else if ("expense_notif".equals(notiFrom) || "settlement_notif".equals(notiFrom)) {

                    if (action.equals("single")) {

                        Intent phoneLauncherIntent = new Intent(NotificationSwitch.this, ExpenseMainActivity.class);
                        phoneLauncherIntent.putExtras(getIntent().getExtras());
                        startActivity(phoneLauncherIntent);
                        overridePendingTransition(0, 0);
                        finish();
                    }

                } else {

                    Intent phoneLauncherIntent = new Intent(NotificationSwitch.this, ExpenseMainActivity.class);

                    phoneLauncherIntent.putExtras(getIntent().getExtras());

                    startActivity(phoneLauncherIntent);
                    overridePendingTransition(0, 0);
                    finish();

                }
            }
        }, 300);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        app7 = (App) getApplication();

        prefs8 = getSharedPreferences(prefsFileName5, MODE_PRIVATE);

        errorLayout = (RelativeLayout) findViewById(R.id.errorlayout);
        errorText = (TextView) findViewById(R.id.error_text);

        inflatedLayout = findViewById(R.id.inflatedlayout);

        splashFragment = new BaseBottomSheetDialogFragment();

        mainLayout4 = (RelativeLayout) findViewById(R.id.mainlayout);
        frameLayout = (FrameLayout) findViewById(R.id.framelayout);

        // The view's size is only known after the first layout pass, so the height is read from a
        // global layout callback and saved as "inflated_height" in the preferences.
        inflatedLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        int inflatedWidth = inflatedLayout.getWidth();
                        inflatedHeight = inflatedLayout.getHeight();

                        prefs8.edit().putInt("inflated_height", inflatedHeight).apply();

                        // Removing the listener makes the measurement run once; left attached,
                        // every later layout pass would rewrite the preference.
                        inflatedLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    }
                });

    }

    @Override
    public void onNewIntent(Intent intent1) {

        super.onNewIntent(intent1);
        setIntent(intent1);

        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {

            // Opened from recents: start over from the splash screen instead of replaying the notification
            Intent splashIntent = new Intent(NotificationSwitch.this, SplashScreen.class);
            // NEW_TASK with CLEAR_TASK discards the current task so SplashScreen starts as the
            // root of a fresh one, and the return skips the notification routing below.
            splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            overridePendingTransition(0, 0);

            startActivity(splashIntent);
            finish();
            return;

        } else {

            hasConnection = true;

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Extras are read from getIntent(), which setIntent above has just replaced, so each
            // value comes from the newest intent.
            if (getIntent().getExtras().containsKey("clickact")) {

                clickAct = getIntent().getExtras().getString("clickact");

            }

            // The notification to dismiss is named by "notification_id", defaulting to 1 when the
            // extra is absent.
            notificationManager.cancel(getIntent().getExtras().getInt("notification_id", 1));

            String notiFromExtra = getIntent().getExtras().getString("noti_from");

            // With no source given, a logged-in user reaches openFromNotification with whatever
            // notiFrom an earlier intent left; if none was set, that is null and
            // ExpenseMainActivity opens.
            if (notiFromExtra == null || notiFromExtra.isEmpty()) {

                if (prefs8.getBoolean("login", false)) {

                    openFromNotification();

                } else {

                    navigateAfterSplash("");
                }


            } else {

                if (getIntent().getExtras().getString("noti_from").equals("general_notif")) {

                    notiFrom = "general_notif";

                    action = getIntent().getExtras().getString("action");

                    // Opening a general notification resets the stored general notification count
                    // to 0.
                    prefs8.edit().putInt("total_general_notif_num", 0).apply();

                    // Unlike the other sources, a logged-in general notification launches at once
                    // here instead of through openFromNotification's 300 ms delay.
                    if (action.equals("single")) {

                        if (prefs8.getBoolean("login", false)) {

                            try {

                                launchActivity(Class.forName("com.alnovel.android." + clickAct), getIntent().getExtras());

                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                                launchActivity(ExpenseMainActivity.class, getIntent().getExtras());
                            }

                        } else {

                            navigateAfterSplash("general_notif");

                        }
                    }

                } else if (getIntent().getExtras().getString("noti_from").equals("expense_notif") || getIntent().getExtras().get("noti_from").equals("settlement_notif")) {

                    notiFrom = getIntent().getExtras().getString("noti_from");

                    action = getIntent().getExtras().getString("action");

                    if (action.equals("single")) {

                        if (prefs8.getBoolean("login", false)) {

                            openFromNotification();

                        } else {

                            navigateAfterSplash(notiFrom);
                        }
                    }

                } else {

                    // Any other non-empty source takes the same path as expenses;
                    // openFromNotification's final branch then opens ExpenseMainActivity.
                    notiFrom = getIntent().getExtras().getString("noti_from");

                    action = getIntent().getExtras().getString("action");

                    if (action.equals("single")) {

                        if (prefs8.getBoolean("login", false)) {

                            openFromNotification();

                        } else {

                            navigateAfterSplash(notiFrom);
                        }
                    }
                }

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
