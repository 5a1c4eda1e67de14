/*
 * Launch activity that sends the user to the next screen based on stored preferences. onCreate
 * looks up its views, starts a device-details request and asks Firebase Dynamic Links for a
 * referrer code to save. Routing happens in onNewIntent, which onConnectionChange calls with the
 * current intent whenever connectivity reports connected. On the first run, or when neither login
 * flag is set, it opens StartingActivity; a logged-in user goes to ExpenseMainActivity, and anyone
 * else goes to LoginActivity. Each target opens after a short delay and the splash then finishes.
 * prefs, app and statusCode are inherited.
 */
package com.alnovel.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnovel.android.Expense.ExpenseMainActivity;
import com.alnovel.android.Util.Utils;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.zplesac.connectionbuddy.models.ConnectivityEvent;

import java.util.Set;

public class SplashScreen extends BaseActivity {

    String prefsFileName6 = "MyPrefsFile";
    RelativeLayout errorLayout;
    RelativeLayout mainLayout5;
    ProgressBar progressBar;
    TextView errorText;
    Utils utils8;
    /**
     * Set true at the start of onNewIntent and false when connectivity drops.
     */
    boolean isConnected = false;

    @Override
    public void onConnectionChange(ConnectivityEvent event) {
        // 1 means the device is connected
        if (event.getState().getValue() == 1) {
            // On connect the error layout hides and routing runs again with the current intent, so
            // a splash started offline moves on once the network returns. Every connected event
            // schedules another delayed navigation.
            errorLayout.setVisibility(View.GONE);
            onNewIntent(getIntent());
        } else {
            // Any other state shows the error layout with its message and schedules no navigation.
            isConnected = false;
            errorLayout.setVisibility(View.VISIBLE);
            errorText.setText("Unable to connect. Check your connection");
        }
    }

    /**
     * Reads the display density factor; for example, 2.0 on an xhdpi screen, where one dp is two
     * pixels.
     */
    public void logDisplayDensity(Context context) {
        float density = context.getResources().getDisplayMetrics().density;


    }

    /**
     * Resolves any dynamic link in the launch intent. The success listener is registered against
     * this activity, so it is removed when the activity stops. It stores a non-empty
     * "referrercode" query parameter under "referrerCode" in app.prefs.
     */
    void handleReferralLink() {
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(
                        this,
                        new OnSuccessListener() {
                            public void handleLinkData(PendingDynamicLinkData pendingDynamicLinkData) {
                                Uri deepLink = null;
                                // The result is null when the intent carried no dynamic link, so
                                // deepLink stays null and nothing is saved.
                                if (pendingDynamicLinkData != null) {
                                    deepLink = pendingDynamicLinkData.getLink();
                                }
                                if (deepLink != null) {
                                    Set<String> queryParams = deepLink.getQueryParameterNames();
                                    String referrerCode = deepLink.getQueryParameter("referrercode");

                                    // The non-short-circuit & evaluates both sides, but the right
                                    // side never touches app, so the write happens only when app
                                    // is non-null and the code has at least one character.
                                    if (app != null & (referrerCode != null && !referrerCode.isEmpty())) {
                                        // apply writes to disk in the background without blocking
                                        // the UI thread.
                                        app.prefs.edit().putString("referrerCode", referrerCode).apply();
                                    }


                                }
                            }

                            @Override
                            public void onSuccess(Object result) {
                                handleLinkData((PendingDynamicLinkData) result);
                            }
                        });
    }

    /**
     * new Handler() binds to the calling thread's Looper. After 1000 ms the runnable opens the
     * main expense screen, finishes the splash and turns off the transition animation. It is
     * reached from onNewIntent on the logged-in path.
     */
    public void navigateToExpenseMain() {
        new Handler().postDelayed(new Runnable() {
            public void run() {


                Intent intent = new Intent(SplashScreen.this, ExpenseMainActivity.class);
                startActivity(intent);
                finish();
                // Zero resource ids disable both the enter and the exit animation for this switch.
                overridePendingTransition(0, 0);


            }
        }, 1000);

    }

    @Override
    public void onBackPressed() {
        // Both branches call super.onBackPressed, so back behaves the same for any statusCode.
        if (statusCode >= 1) {
            super.onBackPressed();
        } else super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        utils8 = new com.alnovel.android.Util.Utils();
        errorLayout = (RelativeLayout) findViewById(R.id.errorlayout);
        errorText = (TextView) findViewById(R.id.error_text);
        mainLayout5 = (RelativeLayout) findViewById(R.id.mainlayout);
        progressBar = (ProgressBar) findViewById(R.id.ProgressBar);

        // onCreate itself schedules no navigation; the screen change comes only from onNewIntent.
        new RetrofitApisClass().checkDeviceDetails(getApplicationContext(), false, this);


        handleReferralLink();
        logDisplayDensity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onNewIntent(Intent buttonIntent) {
        super.onNewIntent(buttonIntent);
        // setIntent is needed because the code below reads getIntent(), not the parameter.
        setIntent(buttonIntent);

        isConnected = true;

        Uri data = getIntent().getData();

        // Intent data changes only the first-run delay; the decisions and targets are otherwise
        // identical.
        if ((getIntent().getData() != null)) {

            Uri uri = getIntent().getData();



            // my_first_time defaults to true, so a fresh install with no stored value counts as a
            // first run.
            boolean isfirsttime = prefs.getBoolean("my_first_time", true);
            String RegID = prefs.getString("reg_id", "");


            if (isfirsttime) {
                // The flag is cleared before the delayed start, so the next launch takes the else
                // branch even if this navigation never runs.
                prefs.edit().putBoolean("my_first_time", false).apply();
                boolean isLoggedIn = prefs.getBoolean("login", false);
                mainLayout5.postDelayed(new Runnable() {
                    public void run() {
                        Intent intent = new Intent(SplashScreen.this, StartingActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                    }
                }, 600);
            }
            else {
                // "login" is checked before "login_act_visited", and both default to false.
                if(prefs.getBoolean("login", false)){
                    navigateToExpenseMain();
                }
                else  if (prefs.getBoolean("login_act_visited", false)) {
                    // A user who has seen the login screen but is not logged in goes straight to
                    // LoginActivity.
                    mainLayout5.postDelayed(new Runnable() {
                        public void run() {
                            Intent intent = new Intent(SplashScreen.this, LoginActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                    }, 300);

                } else {
                    // With neither flag set, the user goes back to onboarding.
                    mainLayout5.postDelayed(new Runnable() {
                        public void run() {
                            Intent intent = new Intent(SplashScreen.this, StartingActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                    }, 300);

                }
            }

        }

        else {



            // Same decision as the branch above, with a 300 ms first-run delay instead of 600 ms.
            boolean isfirsttime = prefs.getBoolean("my_first_time", true);
            String RegID = prefs.getString("reg_id", "");

            if (isfirsttime) {
                prefs.edit().putBoolean("my_first_time", false).apply();
                boolean isLoggedIn = prefs.getBoolean("login", false);
                mainLayout5.postDelayed(new Runnable() {
                    public void run() {

                        Intent intent = new Intent(SplashScreen.this, StartingActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                    }
                }, 300);
            } else {
                if(prefs.getBoolean("login", false)){
                    navigateToExpenseMain();
                }
                else  if (prefs.getBoolean("login_act_visited", false)) {
                    mainLayout5.postDelayed(new Runnable() {
                        public void run() {
                            Intent intent = new Intent(SplashScreen.this, LoginActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();

                        }
                    }, 300);

                } else {
                    mainLayout5.postDelayed(new Runnable() {
                        public void run() {
                            Intent intent = new Intent(SplashScreen.this, StartingActivity.class);
                            startActivity(intent);

                            overridePendingTransition(0, 0);
                            finish();
                        }
                    }, 300);

                }
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
}
