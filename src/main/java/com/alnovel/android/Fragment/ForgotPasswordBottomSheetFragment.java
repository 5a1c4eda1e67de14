/*
 * Runs a two-step password recovery flow inside an expanded bottom sheet. A mobile-number screen
 * and an OTP screen take turns in one FrameLayout, shown through the child fragment manager under
 * the tags "forgotpassword_number" and "forgotpassword_otp". The back key steps backwards through
 * those screens and their overlays before closing the sheet, subject to cancelableFlag.
 * updateCancelable keeps that flag in step with the dialog's own settings. It also drives the SMS
 * Retriever: startSmsRetriever2 records whether listening started, and the registered receiver
 * extracts the code into otp and passes it to the OTP screen.
 */
package com.alnovel.android.Fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alnovel.android.App;
import com.alnovel.android.R;
import com.alnovel.android.Util.Utils;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class ForgotPasswordBottomSheetFragment extends BaseBottomSheetFragment {
    App app;
    /**
     * Read by the back-key handler and changed only through setCancelableFlag, which
     * updateCancelable calls along with the dialog settings. Defaults to true.
     */
    boolean cancelableFlag;
    FrameLayout containerLayout;
    ForgotPasswordOtpFragment otpFragment;
    /**
     * Copied into the OTP screen's arguments under "mobile_no". The value at the moment
     * showOtpScreen runs is the one that screen receives.
     */
    public String mobileNo;
    /**
     * Stays -1 unless the "opening_from" argument is present. onCreate reads it, and showOtpScreen
     * forwards it to the OTP screen.
     */
    int openingFrom;
    /**
     * The last code taken from a retrieved SMS by utils.extractOtp. Starts empty.
     */
    public String otp;
    View rootView;
    /**
     * Holds 0 at first and after a message is handled, and 1 once the retriever has started. It
     * becomes -1 when starting fails or when the broadcast reports status 15, the timeout code in
     * the Play services common status codes.
     */
    public int retrieverState;
    Utils utils;

    public ForgotPasswordBottomSheetFragment() {
        this.retrieverState = 0;
        this.otp = "";
        this.mobileNo = "";
        this.openingFrom = -1;
        this.cancelableFlag = true;
        this.utils = new Utils();
    }

    public Dialog onCreateDialog(Bundle bundle) {
        // The parent's onCreateDialog must return a BottomSheetDialog, because the result is cast
        // to one.
        Dialog onCreateDialog = super.onCreateDialog(bundle);
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) onCreateDialog;
        bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialogInterface) {
                // The sheet opens fully rather than at its peek height.
                BottomSheetBehavior.from((FrameLayout) ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet)).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        bottomSheetDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                // Only the back key on release is handled here. The press and all other keys go to
                // default handling.
                if (i != KeyEvent.KEYCODE_BACK || keyEvent.getAction() != KeyEvent.ACTION_UP) {
                    return false;
                }
                // A present OTP screen means the user is on the second step. Its sheetState and
                // progressBar fields are read directly.
                ForgotPasswordOtpFragment forgotPasswordOtpFragment = (ForgotPasswordOtpFragment) ForgotPasswordBottomSheetFragment.this.getChildFragmentManager().findFragmentByTag("forgotpassword_otp");
                if (forgotPasswordOtpFragment != null) {
                    int sheetState = forgotPasswordOtpFragment.sheetState;
                    // In state -1 the number screen comes back, given this sheet's original
                    // arguments as on first creation, unless the progress bar is showing. In that
                    // case the press is swallowed. State 1 closes the sheet, and any other state
                    // consumes the press with no effect.
                    if (sheetState == -1) {
                        View progressBar = forgotPasswordOtpFragment.progressBar;
                        if (progressBar == null || progressBar.getVisibility() != View.VISIBLE) {
                            EnterMobileNumberFragment2 forgotPasswordMobileNoFragment = new EnterMobileNumberFragment2();
                            Bundle arguments = ForgotPasswordBottomSheetFragment.this.getArguments();
                            forgotPasswordMobileNoFragment.setArguments(arguments);
                            ForgotPasswordBottomSheetFragment.this.showFragment(forgotPasswordMobileNoFragment, "forgotpassword_number");
                        }
                    } else if (sheetState == 1) {
                        ForgotPasswordBottomSheetFragment.this.onDismiss(dialogInterface);
                    }
                    return true;
                }
                // Without an OTP screen, the press acts only when the sheet is cancelable. Each
                // press undoes one layer: open search returns to the country list, an open list is
                // hidden, and otherwise the sheet closes. For example, with search open it takes
                // three presses to close. When not cancelable, the press is consumed and nothing
                // changes.
                if (ForgotPasswordBottomSheetFragment.this.isCancelableFlag()) {
                    EnterMobileNumberFragment2 forgotPasswordMobileNoFragment2 = (EnterMobileNumberFragment2) ForgotPasswordBottomSheetFragment.this.getChildFragmentManager().findFragmentByTag("forgotpassword_number");
                    if (forgotPasswordMobileNoFragment2 != null) {
                        if (forgotPasswordMobileNoFragment2.searchLayout != null && forgotPasswordMobileNoFragment2.searchLayout.getVisibility() == View.VISIBLE) {
                            forgotPasswordMobileNoFragment2.countryListContainer.setVisibility(View.VISIBLE);
                            forgotPasswordMobileNoFragment2.countrySearchInput.setText("");
                            forgotPasswordMobileNoFragment2.searchLayout.setVisibility(View.GONE);
                            if (forgotPasswordMobileNoFragment2.inputMethodManager != null) {
                                // The keyboard is hidden using this sheet's root window token.
                                forgotPasswordMobileNoFragment2.inputMethodManager.hideSoftInputFromWindow(ForgotPasswordBottomSheetFragment.this.rootView.getWindowToken(), 0);
                            }
                            if (ForgotPasswordBottomSheetFragment.this.app != null) {
                                forgotPasswordMobileNoFragment2.closeIcon.setImageResource(R.drawable.closesvgnormal);
                            }
                            return true;
                        }
                        if (forgotPasswordMobileNoFragment2.countryListContainer != null && forgotPasswordMobileNoFragment2.countryListContainer.getVisibility() == View.VISIBLE) {
                            forgotPasswordMobileNoFragment2.countryListContainer.setVisibility(View.GONE);
                            return true;
                        }
                    }
                    ForgotPasswordBottomSheetFragment.this.onDismiss(dialogInterface);
                    return true;
                }
                return true;
            }
        });
        return onCreateDialog;
    }

    /**
     * Does nothing when no dialog has been created.
     */
    public void dismissDialog() {
        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.rootView = layoutInflater.inflate(R.layout.base_bottom_handshake_layout, viewGroup, false);
        if (getDialog() != null && getDialog().getWindow() != null) {
            // The keyboard opens and the window resizes so the sheet stays above it.
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        this.containerLayout = (FrameLayout) this.rootView.findViewById(R.id.framelayout);
        // A null bundle means first creation, so the number screen is added. On recreation the
        // child fragment manager restores whichever screen was showing, so only the container
        // needs to be made visible.
        if (bundle == null) {
            EnterMobileNumberFragment2 forgotpasswordMobileNoFragment = new EnterMobileNumberFragment2();
            forgotpasswordMobileNoFragment.setArguments(getArguments());
            showFragment(forgotpasswordMobileNoFragment, "forgotpassword_number");
        } else {
            this.containerLayout.setVisibility(View.VISIBLE);
        }
        return this.rootView;
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getArguments() != null && getArguments().containsKey("opening_from")) {
            this.openingFrom = getArguments().getInt("opening_from");
        }
    }

    public boolean isCancelableFlag() {
        return this.cancelableFlag;
    }

    /**
     * Registered on the activity rather than the fragment, so it stays registered until
     * unregisterSmsReceiver runs or the receiver removes itself after a success. SEND_PERMISSION
     * limits delivery to senders holding that permission.
     */
    public void registerSmsReceiver() {
        if (getActivity() != null) {
            IntentFilter intentFilter = new IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
            // The registerReceiver overload with flags exists from API 26. Flag 2 is
            // Context.RECEIVER_EXPORTED, because the broadcast comes from Google Play services in
            // another process.
            if (Build.VERSION.SDK_INT >= 26) {
                getActivity().registerReceiver(this.smsReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null, 2);
            } else {
                getActivity().registerReceiver(this.smsReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null);
            }
        }
    }

    /**
     * Status 0 means success. The message text goes through utils.extractOtp and is stored in otp,
     * and it fills the OTP screen only if that screen is currently attached. Status 15 sets
     * retrieverState to -1, and any other failure leaves it unchanged. The receiver unregisters
     * itself only on success.
     */
    BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if ("com.google.android.gms.auth.api.phone.SMS_RETRIEVED".equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                int statusCode = ((Status) extras.get("com.google.android.gms.auth.api.phone.EXTRA_STATUS")).getStatusCode();
                if (statusCode != 0) {
                    if (statusCode == 15) {
                        retrieverState = -1;
                    }
                } else {
                    String str = (String) extras.get("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");
                    otp = utils.extractOtp(str);
                    if (getActivity() != null) {
                        ForgotPasswordOtpFragment forgotpasswordOtpFragment = (ForgotPasswordOtpFragment) ForgotPasswordBottomSheetFragment.this.getChildFragmentManager().findFragmentByTag("forgotpassword_otp");
                        if (forgotpasswordOtpFragment != null) {
                            forgotpasswordOtpFragment.fillOtp(otp);
                        }
                    }
                    retrieverState = 0;
                    unregisterSmsReceiver();
                }
            }
        }
    };

    public void setCancelableFlag(boolean b) {
        this.cancelableFlag = b;
    }

    /**
     * Builds a new OTP screen on each call and keeps it in otpFragment. The type value passes
     * through unchanged under "otp_fragment_type".
     */
    public void showOtpScreen(int OTP_FRAGMENT_TYPE) {
        int i = OTP_FRAGMENT_TYPE;
        this.otpFragment = new ForgotPasswordOtpFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("otp_fragment_type", i);
        bundle.putInt("opening_from", this.openingFrom);
        bundle.putString("mobile_no", this.mobileNo);
        this.otpFragment.setArguments(bundle);
        showFragment(this.otpFragment, "forgotpassword_otp");
    }

    /**
     * unregisterReceiver throws when the receiver is not registered. Swallowing the exception lets
     * a later call follow the receiver's own removal without failing.
     */
    public void unregisterSmsReceiver() {
        try {
            if (this.smsReceiver != null && getActivity() != null) {
                getActivity().unregisterReceiver(this.smsReceiver);
            }
        } catch (Exception unused) {
        }
    }

    /**
     * Keeps three settings in step: back-press cancelling and outside-touch cancelling on the
     * dialog, plus cancelableFlag for the custom back handler. If no dialog exists yet, none of
     * them change, including the flag.
     */
    public void updateCancelable(boolean b) {
        if (getDialog() != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("b :");
            sb.append(b);
            getDialog().setCancelable(b);
            getDialog().setCanceledOnTouchOutside(b);
            setCancelableFlag(b);
        }
    }

    /**
     * Replacing the container's content means only one of the two tagged screens is attached at a
     * time. The commit runs asynchronously, so a lookup by tag right after this call may not find
     * the new screen yet.
     */
    public void showFragment(Fragment fragment, String str) {
        this.containerLayout.setVisibility(View.VISIBLE);
        FragmentTransaction beginTransaction = getChildFragmentManager().beginTransaction();
        beginTransaction.replace(this.containerLayout.getId(), fragment, str);
        beginTransaction.commit();
    }

    /**
     * Starts a Play services SMS Retriever session. The listeners set retrieverState only when the
     * task completes, so right after this returns the state still holds its previous value. Does
     * nothing without an activity.
     */
    public void startSmsRetriever2() {
        if (getActivity() != null) {
            Task<Void> startSmsRetriever = SmsRetriever.getClient(getActivity()).startSmsRetriever();
            startSmsRetriever.addOnSuccessListener(new OnSuccessListener<Void>() {
                public void onSuccess(Void voidR) {
                    retrieverState = 1;
                }
            });
            startSmsRetriever.addOnFailureListener(new OnFailureListener() {
                public void onFailure(Exception exc) {
                    retrieverState = -1;
                    StringBuilder sb = new StringBuilder();
                    sb.append("smsretriever client on failure, e:");
                    sb.append(exc);
                }
            });
        }
    }
}
