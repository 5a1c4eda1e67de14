/*
 * Hosts a bottom-sheet dialog that starts on an EmailOtpFragment and can swap in a
 * ForgotPasswordOtpFragment. showFragment places each one in a single child frame under a tag that
 * the back handler later looks up. The dialog opens fully expanded. Its back key handling moves
 * between these screens according to the OTP fragment's sheetState and progress bar.
 * cancelableFlag, kept in step with the dialog by applyCancelable, decides whether back may close
 * the sheet when no OTP screen is present.
 */
package com.alnovel.android.Fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alnovel.android.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class VerificationBottomSheetFragment extends BaseBottomSheetFragment {

    View rootView;
    FrameLayout container;

    /**
     * Copied into the OTP fragment's arguments as "mobile_no" when showOtpFragment runs, so it
     * must be set before that call.
     */
    public String mobileNo = "";

    public void dismissDialog() {

        if (getDialog() != null)
            getDialog().dismiss();
    }

    /**
     * The tag "forgotpassword_otp" is the one the back handler searches for, so replacing it would
     * stop back from finding this screen.
     */
    public void showOtpFragment(int type, String mailId) {

        otpFragment = new ForgotPasswordOtpFragment();
        Bundle otpFragBundle = new Bundle();
        otpFragBundle.putInt("otp_fragment_type", type);
        otpFragBundle.putString("mobile_no", mobileNo);
        otpFragBundle.putString("registered_mail", mailId);
        otpFragment.setArguments(otpFragBundle);
        showFragment(otpFragment, "forgotpassword_otp");
    }

    ForgotPasswordOtpFragment otpFragment;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * The show listener sets the sheet to STATE_EXPANDED as soon as the dialog appears.
     */
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        // we want the bottomsheet to be opened at highest state
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog d = (BottomSheetDialog) dialogInterface;

                FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {

                // Only the release of back is handled, and it is always consumed, so the dialog's
                // own cancel on back does not run. A sheetState of -1 returns to the email step
                // unless its progress bar is showing, 1 dismisses, and any other value does
                // nothing.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {

                    ForgotPasswordOtpFragment frag = (ForgotPasswordOtpFragment) getChildFragmentManager().findFragmentByTag("forgotpassword_otp");
                    if (frag != null) {
                        if (frag.sheetState == -1) {
                            // go back to the email verification step unless progress is showing
                            if (!(frag.progressBar != null && frag.progressBar.getVisibility() == View.VISIBLE)) {
                                Fragment emailVerificationFragment = new EmailOtpFragment();
                                emailVerificationFragment.setArguments(getArguments());
                                showFragment(emailVerificationFragment, "emailverification");
                            }
                        } else if (frag.sheetState == 1) {
                            onDismiss(arg0);
                        }
                    } else {
                        // no otp fragment shown, dismiss if allowed
                        if (canBeCancelled()) {
                            onDismiss(arg0);
                        }
                    }

                    return true;
                }
                return false;
            }
        });
        return dialog;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.base_bottom_handshake_layout, container, false);
        if (getDialog() != null) {
            if (getDialog().getWindow() != null) {
                getDialog().getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }
        this.container = rootView.findViewById(R.id.framelayout);
        // On restore the child fragment manager brings back its own fragments, so the email step
        // is added only on first creation and the frame is just made visible.
        if (savedInstanceState == null) {
            EmailOtpFragment emailVerificationFragment = new EmailOtpFragment();
            emailVerificationFragment.setArguments(getArguments());
            showFragment(emailVerificationFragment, "emailverification");
        } else {
            this.container.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    boolean cancelableFlag = true;

    public boolean canBeCancelled() {
        return cancelableFlag;
    }

    /**
     * Swaps the single child frame to the given fragment under the given tag. commit schedules the
     * transaction, so findFragmentByTag sees the new fragment only after it has executed.
     */
    public void showFragment(Fragment fragment, String tag) {

        this.container.setVisibility(View.VISIBLE);
        FragmentTransaction t = getChildFragmentManager().beginTransaction();
        t.replace(this.container.getId(), fragment, tag);
        t.commit();
    }

    public void setCancelableFlag(boolean flag) {

        this.cancelableFlag = flag;
    }

    /**
     * Does nothing before the dialog exists. Otherwise it sets the dialog's own cancel rules and
     * cancelableFlag together, so back-key handling and touch-outside agree.
     */
    public void applyCancelable(boolean flag) {
        if (getDialog() != null) {
            getDialog().setCancelable(flag);
            getDialog().setCanceledOnTouchOutside(flag);
            setCancelableFlag(flag);
        }
    }

}
