/*
 * Runs phone-number verification inside one container: onCreate shows EnterMobileNumberFragment,
 * showOtpFragment swaps in OtpVerificationFragment, and sendMobileVerification posts the number
 * and reports each server result to whichever OTP fragment is currently added, found by its tag.
 * An SMS Retriever client plus a permission-guarded receiver can auto-fill the OTP, with smsStatus
 * tracking their progress. Back presses never leave directly; they open a shared bottom sheet
 * whose answer arrives in onConfirmButtonClick, which restarts at LoginActivity, returns to the
 * number screen, or only dismisses. A local broadcast registered in onResume re-runs
 * checkAppUpdate.
 */
package com.alnovel.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnovel.android.Fragment.BaseBottomSheetDialogFragment;
import com.alnovel.android.Fragment.EnterMobileNumberFragment;
import com.alnovel.android.Fragment.OtpVerificationFragment;
import com.alnovel.android.Util.Utils;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import listeners.ConfirmClickListener;
import models.Mob_Ver;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MobileVerificationActivity extends BaseActivity implements View.OnClickListener, ConfirmClickListener {

    RelativeLayout rootLayout;
    FrameLayout frameLayout;
    public BaseBottomSheetDialogFragment bottomSheetFragment4;
    public EnterMobileNumberFragment mobileNumberFragment;
    OtpVerificationFragment otpFragment;
    public ConfirmClickListener confirmListener;
    public boolean smsReceived = false;
    public boolean backNavigationEnabled = true;
    SharedPreferences prefs6;
    /**
     * enteredMobileNo and enteredCountryCode are restored from saved state in onCreate and written
     * back in onSaveInstanceState, so a typed number survives recreation; without saved state they
     * stay "".
     */
    public String enteredMobileNo = "", enteredCountryCode = "", smsOtp = "";
    /**
     * smsStatus is 1 once the retriever starts, 0 after a message is read, and -1 when starting
     * fails or the wait times out; wrongOtp is set to 1 only by a -1 server result.
     */
    public int smsStatus = 0, wrongOtp = 0;
    final String prefsName = "MyPrefsFile";
    public int verificationState = 0;//0-failed, 1-success

    /**
     * Relies on onCreate having created mobileNumberFragment first; showing it here makes the
     * number screen the first one seen.
     */
    private void initViews() {
        rootLayout = findViewById(R.id.rootlayout);
        frameLayout = (FrameLayout) findViewById(R.id.framelayout);
        showFragment(mobileNumberFragment, "MobileNumberFragment");
    }

    /**
     * The request is asynchronous: this returns at once and the callback maps the server's success
     * code onto verificationState and the OTP screen. The fragment is looked up by tag on each
     * result, so nothing is shown if it was replaced or removed in the meantime.
     */
    public void sendMobileVerification(String mobileNo) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        Call<Mob_Ver> call9 = ApiClient.createApi(getApplicationContext(), "").post_Mob_Ver(mobileNo);
        call9.enqueue(new Callback<Mob_Ver>() {
            @Override
            public void onResponse(Call<Mob_Ver> call9, Response<Mob_Ver> response) {
                if (response.isSuccessful()) {
                    // Only a code of 1 counts as verified; every other branch, including HTTP
                    // errors and failures, resets verificationState to 0.
                    if (response.body().getSuccess() == 1) {
                        verificationState = 1;
                    } else if (response.body().getSuccess() == -1) {
                        verificationState = 0;
                        wrongOtp = 1;
                        OtpVerificationFragment otpFrag = (OtpVerificationFragment) getSupportFragmentManager().findFragmentByTag("OTPFragment");
                        if (otpFrag != null && otpFrag.isAdded()) {
                            otpFrag.showOtpDialog(mobileNo);
                        }
                    } else if (response.body().getSuccess() == -10) {
                        verificationState = 0;
                        // The formatted retry time is lowercased so it reads naturally in the
                        // middle of the sentence below.
                        String timeStr = new Utils().formatRetryTime(response.body().getTime());
                        OtpVerificationFragment otpFrag = (OtpVerificationFragment) getSupportFragmentManager().findFragmentByTag("OTPFragment");
                        if (otpFrag != null && otpFrag.isAdded()) {
                            otpFrag.showError("No. of attempts exceeded. Please retry after " + timeStr.toLowerCase() + ".", 0, 2);
                        }
                    } else if (response.body().getSuccess() == -5) {
                        verificationState = 0;
                        OtpVerificationFragment otpFrag = (OtpVerificationFragment) getSupportFragmentManager().findFragmentByTag("OTPFragment");
                        if (otpFrag != null && otpFrag.isAdded()) {
                            otpFrag.showAltOtpDialog(mobileNo);
                        }

                    } else {
                        verificationState = 0;
                        OtpVerificationFragment otpFrag = (OtpVerificationFragment) getSupportFragmentManager().findFragmentByTag("OTPFragment");
                        if (otpFrag != null && otpFrag.isAdded()) {
                            // A -99 code shows the server's own message; any other unlisted code,
                            // say -3, falls back to the generic errorSubHeading string.
                            String msg = response.body().getSuccess() == -99 ? response.body().getMessage() : getResources().getString(R.string.errorSubHeading);
                            if (getResources() != null)
                                otpFrag.showError(msg, 1, 2);
                        }
                    }
                } else {
                    // A non-2xx HTTP response gets the same generic message as an unknown success
                    // code.
                    verificationState = 0;
                    OtpVerificationFragment otpFrag = (OtpVerificationFragment) getSupportFragmentManager().findFragmentByTag("OTPFragment");
                    if (otpFrag != null && otpFrag.isAdded()) {
                        if (getResources() != null)
                            otpFrag.showError(getResources().getString(R.string.errorSubHeading), 1, 2);
                    }

                }
            }

            @Override
            public void onFailure(Call<Mob_Ver> call9, Throwable t) {
                // Network or conversion failures show the text that errorSubMessage builds from
                // the throwable.
                verificationState = 0;
                OtpVerificationFragment otpFrag = (OtpVerificationFragment) getSupportFragmentManager().findFragmentByTag("OTPFragment");
                if (otpFrag != null && otpFrag.isAdded()) {
                    if (getResources() != null)
                        otpFrag.showError(errorSubMessage(t), 1, 2);
                }

            }
        });

    }



    public void showOtpFragment() {
        // A fresh fragment each time, so it starts with no entered OTP; its tag is what every
        // callback looks up.
        otpFragment = new OtpVerificationFragment();
        showFragment(otpFragment, "OTPFragment");
    }

    /**
     * Registered in onResume for the "app_update_available" local broadcast and removed in
     * onDestroy.
     */
    private BroadcastReceiver appUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkAppUpdate();

        }
    };

    public void checkAppUpdate() {
        if (app != null) {
            // Acts only while the number screen is added; on the OTP screen the broadcast changes
            // nothing.
            EnterMobileNumberFragment fragment = (EnterMobileNumberFragment) getSupportFragmentManager().findFragmentByTag("MobileNumberFragment");
            if (fragment != null && fragment.isAdded()) {
                // Marks the update dialog as handled once an update of type 1 is pending
                if (app.appUpdateType != 0 && app.appUpdateType == 1) {
                    if (app != null && !app.showAppUpdateManagerDialogcalledOnce) {
                        app.showAppUpdateManagerDialogcalledOnce = true;
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onConfirmButtonClick(String msg, int from) {
        if (from == 1) {
            if (msg.equals("YES")) {
                if (bottomSheetFragment4 != null && bottomSheetFragment4.isAdded()) {
                    bottomSheetFragment4.dismissAllowingStateLoss();
                }
                Intent intent3 = new Intent(this, LoginActivity.class);
                // Clearing the task removes this screen and everything below it, so back from
                // LoginActivity cannot return here; the transition is disabled and finish ends
                // this instance.
                intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent3);
                overridePendingTransition(0, 0);
                finish();

            } else {
                if (bottomSheetFragment4 != null && bottomSheetFragment4.isAdded()) {
                    bottomSheetFragment4.dismissAllowingStateLoss();
                }
            }
        } else if (from == 2) {
            if (msg.equals("YES")) {
                if (bottomSheetFragment4 != null)
                    bottomSheetFragment4.dismissAllowingStateLoss();
                // Screens are swapped only while the OTP fragment is still present; the replace
                // then removes it, so the next back press asks with type 1.
                OtpVerificationFragment otpFragment = (OtpVerificationFragment) getSupportFragmentManager().findFragmentByTag("OTPFragment");
                if (otpFragment != null) {
                    showFragment(mobileNumberFragment, "MobileNumberFragment");
                }
            } else {
                if (bottomSheetFragment4 != null)
                    bottomSheetFragment4.dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Only broadcasts from a sender holding SmsRetriever.SEND_PERMISSION are delivered.
     * Registering alone receives nothing until startSmsRetriever3 has started the retriever, which
     * is what sends SMS_RETRIEVED_ACTION.
     */
    public void registerSmsReceiver() {
        IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // From API 26 the overload with flags is used, and the exported flag lets Google Play
        // services, running in another process, deliver the broadcast.
        if (Build.VERSION.SDK_INT >= 26) {
            registerReceiver(smsReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(smsReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null);
        }
    }

    BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action reaching this receiver is ignored.
            if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                com.google.android.gms.common.api.Status status = null;
                Bundle extras = intent.getExtras();
                status = (com.google.android.gms.common.api.Status) extras.get(SmsRetriever.EXTRA_STATUS);
                switch (status.getStatusCode()) {
                    case CommonStatusCodes.SUCCESS:
                        // Get SMS message contents
                        smsReceived = true;
                        String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                        // The extracted OTP is kept in smsOtp even when the OTP screen is not
                        // showing, so it stays available later.
                        smsOtp = utils.extractOtp(message);
                        OtpVerificationFragment frag = (OtpVerificationFragment) getSupportFragmentManager().findFragmentByTag("OTPFragment");
                        if (frag != null && frag.isAdded()) {
                            frag.autoFillOtp(smsOtp);
                        }
                        smsStatus = 0;
                        // Unregistering after the first success stops a later message from
                        // overwriting smsOtp.
                        unregisterSmsReceiver();
                        break;
                    case CommonStatusCodes.TIMEOUT:
                        // Waiting for SMS timed out
                        smsStatus = -1;
                        break;
                }

            }

        }
    };

    /**
     * Replaces whatever the container holds and tags the new fragment, which is how the rest of
     * the activity finds it. The commit runs asynchronously and is not state-loss tolerant, so it
     * must happen before onSaveInstanceState.
     */
    public void showFragment(Fragment frag, String tag) {
        frameLayout.setVisibility(View.VISIBLE);
        FragmentTransaction frT = getSupportFragmentManager().beginTransaction();
        frT.replace(R.id.framelayout, frag, tag);
        frT.commit();
    }

    @Override
    public void onBackPressed() {
        // A false flag swallows exactly one back press and re-arms itself; that press does nothing
        // else.
        if (backNavigationEnabled == false) {
            backNavigationEnabled = true;
        } else {
            OtpVerificationFragment OtpFrag = (OtpVerificationFragment) getSupportFragmentManager().findFragmentByTag("OTPFragment");
            EnterMobileNumberFragment mobileFrag = (EnterMobileNumberFragment) getSupportFragmentManager().findFragmentByTag("MobileNumberFragment");
            // The OTP screen is checked first; super.onBackPressed is never called, so leaving
            // happens only through the bottom sheet's answer.
            if (OtpFrag != null) {
                showBottomSheet(2);
            } else if (mobileFrag != null) {
                // An open country list is closed before any prompt, so one press hides the list
                // and the next asks to leave.
                if ((mobileFrag.isCountryListVisible()) == true) mobileFrag.setCountryListVisibility(View.GONE);
                else showBottomSheet(1);
            } else
                showBottomSheet(1);

        }
    }


    /**
     * The single bottomSheetFragment4 instance is reused and its arguments replaced on each show,
     * and isBottomSheetShown keeps it from being shown twice at once.
     */
    public void showBottomSheet(int from) {
        if (isBottomSheetShown() == false) {
            Bundle bundle4 = new Bundle();

            bundle4.putInt("from", 32);
            // type holds the value passed in, which onBackPressed sets to 1 for the number screen
            // and 2 for the OTP screen.
            bundle4.putInt("type", from);
            bottomSheetFragment4.setArguments(bundle4);
            bottomSheetFragment4.setCancelable(true);
            bottomSheetFragment4.show(getSupportFragmentManager(), "baseBottomsheetDialogFragment");
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_verification);
        // Both fragments are created before initViews, which shows the first one, and before any
        // back press can show the sheet.
        mobileNumberFragment = new EnterMobileNumberFragment();
        bottomSheetFragment4 = new BaseBottomSheetDialogFragment();
        if (savedInstanceState != null) {
            enteredMobileNo = savedInstanceState.getString("entered_mobile_no");
            enteredCountryCode = savedInstanceState.getString("entered_mobile_countryCode");
        }
        prefs6 = getSharedPreferences(prefsName, MODE_PRIVATE);
        initViews();
        checkAppUpdate();
        confirmListener = this;

    }

    /**
     * The listeners use the raw type, so onSuccess receives an Object that is cast to Void and
     * forwarded to onSuccessVoid.
     */
    public void startSmsRetriever3() {
        // Starts the SMS Retriever; smsStatus records whether it could be started
        Task task = SmsRetriever.getClient(this).startSmsRetriever();

        task.addOnSuccessListener(new OnSuccessListener() {
            public void onSuccessVoid(Void aVoid) {
                smsStatus = 1;
            }

            @Override
            public void onSuccess(Object result) {
                onSuccessVoid((Void) result);
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                smsStatus = -1;
            }
        });
    }

    public void unregisterSmsReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, which happens when the SMS success path already unregistered it and
        // onDestroy calls again, so the exception is swallowed.
        try {
            if (smsReceiver != null)
                unregisterReceiver(smsReceiver);
        } catch (Exception e) {
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs whether or not the SMS receiver is still registered, since the helper tolerates
        // both cases.
        unregisterSmsReceiver();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(appUpdateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(appUpdateReceiver, new IntentFilter("app_update_available"));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the number and country code are saved; the OTP, SMS state and verification result
        // are not kept across recreation.
        outState.putString("entered_mobile_no", enteredMobileNo);
        outState.putString("entered_mobile_countryCode", enteredCountryCode);
    }

}
