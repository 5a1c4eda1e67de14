/*
 * Runs a six-box one-time-code screen inside a parent bottom sheet, in one of two modes picked by
 * the "otp_fragment_type" argument: password mode, which also takes a new password and posts it
 * with the code, and email mode, which shows the registered address and a button that opens a mail
 * app. onCreateView reads the arguments, inflates the form into mainContainer and starts a
 * 30-second timer that hides the resend button until it ends. The digit boxes share watchers and
 * listeners that move focus box to box and mark filled boxes red. A successful password reset
 * swaps the form for a success sheet whose button dismisses the parent. otpFragmentType, mobileNo
 * and attemptCount are read across all of these paths, so the arguments must be parsed before any
 * view is built.
 */
package com.alnovel.android.Fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alnovel.android.ApiClient;
import com.alnovel.android.App;
import com.alnovel.android.LoginActivity;
import com.alnovel.android.R;
import com.alnovel.android.RetrofitInterface;
import com.alnovel.android.Util.Utils;
import com.alnovel.android.widgets.CustomTypefaceSpan;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Stack;

import models.Forgot_Pass_Change;
import models.successMessTimeLimit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles its own clicks: the single onClick switches on the view id for verify, resend, open-mail
 * and show/hide, and initViews registers this fragment as the listener on each of those views.
 */
public class ForgotPasswordOtpFragment extends Fragment implements View.OnClickListener {
    View rootView;
    RelativeLayout mainContainer;
    App app;
    /**
     * successLayout, proceedButton and the other success-sheet views stay null until
     * showSuccessSheet runs; verificationLayout belongs to the OTP form.
     */
    RelativeLayout successLayout, verificationLayout, proceedButton;
    EditText otpDigit1, otpDigit2, otpDigit3, otpDigit4, otpDigit5, otpDigit6, newPassword;
    TextView cancelButton, proceedText, title, title2,counter, mainError, passwordError,otpError, resendOtpButton, enterOtpText, passwordText, minText, emailId, openGmailButton, showButton;
    ProgressBar progressBar;
    RelativeLayout progressBarLayout;
    LinearLayout spamLayout, newPasswordLayout;
    InputMethodManager inputMethodManager;
    Animation shakeAnimation;
    Typeface myriadRegularTypeface;
    Typeface myriadBoldTypeface;
    Utils utils;
    ImageView verifyButton;
    SharedPreferences prefs;
    /**
     * otpLayoutView is the inflated OTP form; the timer callbacks test it for null before touching
     * views, and a successful reset removes it from mainContainer.
     */
    View otpLayoutView ,successSheetView;
    /**
     * Assigned only in password mode, where the success button writes the country code and number
     * back into this activity's inputs.
     */
    LoginActivity loginActivity;

    /**
     * Holds the most recent resend timer; it is cancelled in onDestroyView, after a successful
     * reset and when fillOtp receives a code.
     */
    CountDownTimer countDownTimer = null;

    /**
     * Compared with the "otp_fragment_type" argument; onCreateView handles any value other than
     * TYPE_PASSWORD through the email branch, but initViews hides the password views only for an
     * exact TYPE_EMAIL.
     */
    private static int TYPE_EMAIL = 1;
    private static int TYPE_PASSWORD = 2;

    String prefsFileName = "MyPrefsFile";
    /**
     * In password mode this comes from the arguments, otherwise from app.customPrefs with "" as
     * the default; showSuccessSheet splits it at '-' and sendEmailOtp hands it to
     * ApiClient.createApi.
     */
    String mobileNo;
    /**
     * Counts started timers. startCountDown starts a timer only while this is at most 4, so at
     * most five timers run: values 0 through 4 each start one, and a sixth call finds 5 and hides
     * both the resend button and the spinner.
     */
    int attemptCount = 0;
    String registeredMail = "";
    /**
     * Stays -1 until showSuccessSheet sets it to 1; it is public, so code outside the fragment can
     * check whether the success sheet is up.
     */
    public int sheetState = -1;
    /**
     * Stays -1 unless the "opening_from" argument is present; only the value 2 changes the success
     * text to "Set" instead of "Reset".
     */
    int openingFrom = -1;

    /**
     * Stays 0 when there are no arguments, which matches neither type constant.
     */
    int otpFragmentType = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment framework attaches the returned
        // view itself.
        rootView = inflater.inflate(R.layout.fragment_forgot_password_otp, container, false);
        // prefs is assigned only when an activity is present; the later getActivity() calls in
        // this method assume one anyway.
        if (getActivity() != null)
            prefs = getActivity().getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        utils = new Utils();

        app = (App) getActivity().getApplication();
        // Arguments are parsed before findMainLayout and initViews because the view setup and the
        // first countdown branch on otpFragmentType and mobileNo.
        if(getArguments() != null){
            otpFragmentType = getArguments().getInt("otp_fragment_type");
            // Only password mode casts the host to LoginActivity; in email mode loginActivity
            // stays null.
            if(otpFragmentType == TYPE_PASSWORD) {
                mobileNo = getArguments().getString("mobile_no");
                loginActivity = (LoginActivity) getActivity();
            }else
                mobileNo = (String) app.customPrefs.getString("mobile_no", "");

            // The key check keeps openingFrom at -1 when the caller did not supply it, instead of
            // getInt's default of 0.
            if(getArguments().containsKey("opening_from"))
                openingFrom = getArguments().getInt("opening_from");

            // This can be null when the key is missing; it is displayed only in email mode.
            registeredMail = getArguments().getString("registered_mail");
        }

        // Loaded once and replayed on the password field whenever password validation fails.
        shakeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
        // Must run before initViews, which adds the OTP form to mainContainer.
        findMainLayout();
        initViews();
        // The parent's class depends on the mode: password mode sits inside
        // ForgotPasswordBottomSheetFragment and email mode inside VerificationBottomSheetFragment,
        // and each parent is told it may now be cancelled.
        if(otpFragmentType == TYPE_PASSWORD) {
            ForgotPasswordBottomSheetFragment forgotPasswordBottomSheetFragment = (ForgotPasswordBottomSheetFragment) getParentFragment();
            if (forgotPasswordBottomSheetFragment != null)
                forgotPasswordBottomSheetFragment.updateCancelable(true);
        }else{
            VerificationBottomSheetFragment verificationBottomSheetFragment = (VerificationBottomSheetFragment) getParentFragment();
            if(verificationBottomSheetFragment != null)
                verificationBottomSheetFragment.applyCancelable(true);
        }
        return rootView;
    }


    @Override
    public void onDestroyView() {
        // The timer is cancelled here so its onTick and onFinish stop updating a view tree that is
        // gone.
        super.onDestroyView();
        cancelCountDown();
    }

    void cancelCountDown(){
        // The null check covers calls that come before startCountDown has created a timer.
        if(countDownTimer != null)
            countDownTimer.cancel();
    }


    /**
     * A box holding exactly one character gets the red "filled" background; an empty box goes back
     * to the plain background.
     */
    void updateDigitBackground(EditText etView) {
        if (etView != null && etView.getText().toString().length() == 1)
            etView.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_red));
        else
            etView.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg));
    }

    //Initialising Views
    public void initViews() {
        // The form is inflated against mainContainer for layout parameters only and added to it
        // explicitly, and the reference is kept so a successful reset can remove it.
        otpLayoutView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_forgot_password_mainlayout,mainContainer,false);
        mainContainer.addView(otpLayoutView);

        otpDigit1 = otpLayoutView.findViewById(R.id.et1);
        otpDigit2 = otpLayoutView.findViewById(R.id.et2);
        otpDigit3 = otpLayoutView.findViewById(R.id.et3);
        otpDigit4 = otpLayoutView.findViewById(R.id.et4);
        otpDigit5 = otpLayoutView.findViewById(R.id.et5);
        otpDigit6 = otpLayoutView.findViewById(R.id.et6);
        emailId = otpLayoutView.findViewById(R.id.emailID);
        openGmailButton = otpLayoutView.findViewById(R.id.open_gmail_app);
        spamLayout = otpLayoutView.findViewById(R.id.spam_layout);
        title2 = otpLayoutView.findViewById(R.id.title_2);
        newPassword = otpLayoutView.findViewById(R.id.newpassword);
        newPasswordLayout = otpLayoutView.findViewById(R.id.newpasswordlayout);
        cancelButton = otpLayoutView.findViewById(R.id.cancel);
        verifyButton = otpLayoutView.findViewById(R.id.verify);
        title = otpLayoutView.findViewById(R.id.title);
        enterOtpText = otpLayoutView.findViewById(R.id.enterotp_text);
        verificationLayout = otpLayoutView.findViewById(R.id.verification_layout);
        minText = otpLayoutView.findViewById(R.id.min_text);
        mainError = otpLayoutView.findViewById(R.id.main_error);
        progressBar = otpLayoutView.findViewById(R.id.ProgressBar);
        passwordError = otpLayoutView.findViewById(R.id.passworderror);
        otpError = otpLayoutView.findViewById(R.id.otperror);
        resendOtpButton = otpLayoutView.findViewById(R.id.resend_otp);
        counter = otpLayoutView.findViewById(R.id.counter);
        progressBarLayout = otpLayoutView.findViewById(R.id.prog_bar_layout);
        showButton = otpLayoutView.findViewById(R.id.show);

        // Both typefaces are loaded from the app's assets; the bold one is also used for the
        // highlighted tail of the title span.
        myriadRegularTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriadregular.ttf");
        myriadBoldTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriad.ttf");

        // Focus starts on the password field, ahead of the digit boxes.
        newPassword.requestFocus();

        otpDigit1.setTypeface(myriadBoldTypeface);
        otpDigit2.setTypeface(myriadBoldTypeface);
        otpDigit3.setTypeface(myriadBoldTypeface);
        otpDigit4.setTypeface(myriadBoldTypeface);
        otpDigit5.setTypeface(myriadBoldTypeface);
        otpDigit6.setTypeface(myriadBoldTypeface);
        enterOtpText.setTypeface(myriadBoldTypeface);
        title2.setTypeface(myriadBoldTypeface);

        // In email mode every password-related view is hidden, so only the digit boxes, the
        // address and the mail button remain.
        if(otpFragmentType == TYPE_EMAIL){
            newPassword.setVisibility(View.GONE);
            passwordError.setVisibility(View.GONE);
            minText.setVisibility(View.GONE);
            title2.setVisibility(View.GONE);
            newPasswordLayout.setVisibility(View.GONE);
        }

        //Setting Listeners
        otpDigit1.addTextChangedListener(new OtpDigitTextWatcher(otpDigit1));
        // Each digit box gets its own watcher built with that box, so the shared
        // OtpDigitTextWatcher class can switch on the id of the box that changed.
        otpDigit2.addTextChangedListener(new OtpDigitTextWatcher(otpDigit2));
        otpDigit3.addTextChangedListener(new OtpDigitTextWatcher(otpDigit3));
        otpDigit4.addTextChangedListener(new OtpDigitTextWatcher(otpDigit4));
        otpDigit5.addTextChangedListener(new OtpDigitTextWatcher(otpDigit5));
        otpDigit6.addTextChangedListener(new OtpDigitTextWatcher(otpDigit6));

        // Key listeners handle delete in an empty box by stepping back, and touch listeners
        // re-mark the highlights on tap; both are created per box, like the watchers.
        otpDigit1.setOnKeyListener(new OtpDigitKeyListener(otpDigit1));
        otpDigit2.setOnKeyListener(new OtpDigitKeyListener(otpDigit2));
        otpDigit3.setOnKeyListener(new OtpDigitKeyListener(otpDigit3));
        otpDigit4.setOnKeyListener(new OtpDigitKeyListener(otpDigit4));
        otpDigit5.setOnKeyListener(new OtpDigitKeyListener(otpDigit5));
        otpDigit6.setOnKeyListener(new OtpDigitKeyListener(otpDigit6));

        otpDigit1.setOnTouchListener(new OtpDigitTouchListener());
        otpDigit2.setOnTouchListener(new OtpDigitTouchListener());
        otpDigit3.setOnTouchListener(new OtpDigitTouchListener());
        otpDigit4.setOnTouchListener(new OtpDigitTouchListener());
        otpDigit5.setOnTouchListener(new OtpDigitTouchListener());
        otpDigit6.setOnTouchListener(new OtpDigitTouchListener());

        cancelButton.setOnClickListener(this);
        verifyButton.setOnClickListener(this);
        resendOtpButton.setOnClickListener(this);
        openGmailButton.setOnClickListener(this);
        showButton.setOnClickListener(this);
        // The password watcher clears its error, toggles the show button and strips spaces as the
        // user types.
        newPassword.addTextChangedListener(passwordWatcher);

        // The first timer starts as soon as the form exists, so resend stays hidden for the first
        // 30 seconds and attemptCount becomes 1.
        startCountDown();
        String message;
        String messageOnly;

        // message is the plain prefix and messageOnly the whole title, so the bold, dark span runs
        // from the prefix's length to the end. In password mode the prefix "Enter OTP sent to " is
        // 18 characters long, so only the mobile number is styled. In email mode the span covers
        // characters 20 to 34, which is "Email Address:".
        if(otpFragmentType == TYPE_PASSWORD) {
            message = "Enter OTP sent to ";
            messageOnly = "Enter OTP sent to "+ mobileNo;
            verificationLayout.setVisibility(View.GONE);
        }else {
            message = "OTP is sent to your ";
            messageOnly = "OTP is sent to your " + "Email Address:";
            verificationLayout.setVisibility(View.VISIBLE);
            emailId.setText(registeredMail);
        }


        SpannableStringBuilder spannable = new SpannableStringBuilder(messageOnly);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#212121"));

        // SPAN_INCLUSIVE_INCLUSIVE means text inserted at either edge of the span would take the
        // bold style too.
        spannable.setSpan(
                new CustomTypefaceSpan("", myriadBoldTypeface),
                message.length(),
                messageOnly.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannable.setSpan(
                colorSpan,
                message.length(),
                messageOnly.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        title.setText(spannable);
        // This sets the base colour for the unstyled prefix; the ForegroundColorSpan overrides it
        // for the styled tail.
        title.setTextColor(getResources().getColor(R.color.colorPrimaryText));

        newPassword.setTypeface(myriadRegularTypeface);
        cancelButton.setTypeface(myriadRegularTypeface);
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

    }

    //Success layout after reset password
    public void showSuccessSheet() {
        // The success sheet is added on top of mainContainer; the success path in
        // submitNewPassword removes otpLayoutView first, so the sheet is the only child left.
        successSheetView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_forgot_password_success_sheet,mainContainer,false);
        successLayout = successSheetView.findViewById(R.id.successlayout);
        passwordText = successSheetView.findViewById(R.id.passwordtext);
        proceedText = successSheetView.findViewById(R.id.proceed_tv);
        proceedButton = successSheetView.findViewById(R.id.proceed_button);
        successLayout.setBackground(getResources().getDrawable(R.drawable.bottomsheet_bg));
        // Set before the sheet is added, so anything that reads sheetState sees 1 once the success
        // view exists.
        sheetState = 1;
        mainContainer.addView(successSheetView);
        passwordText.setTypeface(myriadBoldTypeface);
        // Consumes clicks so they don't reach the views below the sheet
        successLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        // The text and the button label depend on the mode; the button is made visible in both
        // branches.
        if(otpFragmentType == TYPE_EMAIL) {
            passwordText.setText("Email Verification Successful!");
            proceedButton.setVisibility(View.VISIBLE);
            proceedText.setText("DONE");
        }else if(otpFragmentType == TYPE_PASSWORD){
            proceedText.setText("LOGIN");
            // An openingFrom of 2 shows the "Set" wording; any other value, including the default
            // -1, shows "Reset".
            if(openingFrom == 2)
                passwordText.setText("Password Set Successfully");
            else
                passwordText.setText("Password Reset Successfully");
            proceedButton.setVisibility(View.VISIBLE);
        }
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click path follows the mode: password mode closes its parent and copies the
                // number back into the login screen, and email mode only dismisses its parent.
                if(otpFragmentType == TYPE_PASSWORD) {
                    ForgotPasswordBottomSheetFragment forgotPasswordBottomSheetFragment = (ForgotPasswordBottomSheetFragment) getParentFragment();
                    if (forgotPasswordBottomSheetFragment != null)
                        forgotPasswordBottomSheetFragment.dismissDialog();

                    // Expects mobileNo in the form code-number and splits it at the first '-'. For
                    // example, "44-12345" puts "44" into countryCodeView and "12345" into
                    // mobileEdit.
                    String myNum = mobileNo;
                    int ind = myNum.indexOf('-');
                    String a = myNum.substring(0, ind);
                    // loginActivity is non-null here because onCreateView assigns it whenever the
                    // mode is TYPE_PASSWORD.
                    loginActivity.countryCodeView.setText(a);
                    String b = myNum.substring(ind + 1);
                    loginActivity.mobileEdit.setText(b);
                }else{
                    VerificationBottomSheetFragment verificationBottomSheetFragment = (VerificationBottomSheetFragment) getParentFragment();
                    if(verificationBottomSheetFragment != null)
                        verificationBottomSheetFragment.dismissDialog();
                }
            }
        });
    }

    //Timer for showing the progress bar and counter for resending OTP
    public void startCountDown(){
        // Clears the old seconds text and hides resend before deciding whether another timer is
        // allowed.
        counter.setText("");
        resendOtpButton.setVisibility(View.GONE);
        // The attemptCount check caps resends: every call that passes it starts one 30-second
        // timer and then increments the counter.
        if(attemptCount <= 4){
            progressBarLayout.setVisibility(View.VISIBLE);
            // A 30000 ms timer that ticks every 1000 ms; onTick writes the whole seconds left, and
            // integer division drops the remainder, so 29500 ms shows as "29".
            countDownTimer = new CountDownTimer(1000 * 30, 1000) {
                public void onTick(long millisUntilFinished) {
                    // The checks skip updates once the form views are no longer set.
                    if(otpLayoutView != null && resendOtpButton !=null && progressBarLayout != null) {
                        resendOtpButton.setVisibility(View.GONE);
                        progressBarLayout.setVisibility(View.VISIBLE);
                        String counterInterval = String.valueOf(millisUntilFinished / 1000);
                        counter.setText(counterInterval);
                    }
                }

                public void onFinish() {

                    // onFinish runs after the increment at the end of startCountDown, so it sees
                    // the updated count. Timers one to four end with attemptCount between 1 and 4
                    // and reveal resend, which allows four resends. The fifth timer ends with
                    // attemptCount at 5 and hides both resend and the spinner.
                    if(attemptCount <= 4){
                        if(otpLayoutView != null) {
                            resendOtpButton.setVisibility(View.VISIBLE);
                            progressBarLayout.setVisibility(View.GONE);
                        }
                    }else{
                        if(otpLayoutView != null) {
                            resendOtpButton.setVisibility(View.GONE);
                            progressBarLayout.setVisibility(View.GONE);
                        }
                    }
                }
            }.start();
            // Incremented after start() returns; start() returns at once and the callbacks run
            // later on the main thread.
            attemptCount++;
        }else {
            // Reached when the cap is already used up, so neither resend nor the spinner is shown
            // again.
            resendOtpButton.setVisibility(View.GONE);
            progressBarLayout.setVisibility(View.GONE);
        }
    }

    public void findMainLayout() {
        // mainContainer is the host into which initViews and showSuccessSheet add their inflated
        // layouts.
        mainContainer = rootView.findViewById(R.id.mainlayout);
    }

    //OTP Key Listener for the Delete key
    class OtpDigitKeyListener implements View.OnKeyListener {
        View otpDigitView;

        private OtpDigitKeyListener(View v) {
            otpDigitView = v;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only a delete key going down is handled: in an empty box it moves focus back one box
            // with the cursor at the end and moves the red mark there. For example, delete in an
            // empty et3 focuses et2 and repaints et3 plain. In a box that still holds a digit
            // nothing extra happens, and the EditText deletes that digit itself.
            int currentId = 0;
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {

                if (v instanceof EditText) {
                    EditText etOtp = (EditText) v;
                    currentId = etOtp.getId();
                    switch (currentId) {
                        // The first box has no box before it, so delete there needs no extra
                        // handling.
                        case R.id.et1:
                            break;

                        case R.id.et2: {
                            int length = ((EditText) v).getText().toString().length();
                            if (length == 0) {
                                otpDigit1.requestFocus();
                                otpDigit1.setSelection(otpDigit1.length());
                                otpDigit1.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_red));
                                otpDigit2.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg));
                            }
                        }
                        break;
                        case R.id.et3: {
                            int length = ((EditText) v).getText().toString().length();
                            if (length == 0) {
                                otpDigit2.requestFocus();
                                otpDigit2.setSelection(otpDigit2.length());
                                otpDigit2.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_red));
                                otpDigit3.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg));
                            }
                        }
                        break;

                        case R.id.et4: {
                            int length = ((EditText) v).getText().toString().length();
                            if (length == 0) {
                                otpDigit3.requestFocus();
                                otpDigit3.setSelection(otpDigit3.length());
                                otpDigit3.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_red));
                                otpDigit4.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg));
                            }
                        }
                        break;

                        case R.id.et5: {
                            int length = ((EditText) v).getText().toString().length();
                            if (length == 0) {
                                otpDigit4.requestFocus();
                                otpDigit4.setSelection(otpDigit4.length());
                                otpDigit4.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_red));
                                otpDigit5.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg));
                            }
                        }
                        break;

                        case R.id.et6: {
                            int length = ((EditText) v).getText().toString().length();
                            if (length == 0) {
                                otpDigit5.requestFocus();
                                otpDigit5.setSelection(otpDigit5.length());
                                otpDigit5.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_red));
                                otpDigit6.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg));
                            }
                        }
                        break;


                        default:
                            break;


                    }

                }
            }
            // Returning false leaves the key event to the EditText, so its normal delete still
            // runs.
            return false;
        }
    }

    //OTP Touch Listener for OTP Edittexts
    class OtpDigitTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            // Tapping a box focuses it with the cursor at the end, marks it red, and re-evaluates
            // every other box through updateDigitBackground, so among the others only the filled
            // ones stay red.
            int currentId = v.getId();
            switch (currentId) {

                case R.id.et1:

                    otpDigit1.requestFocus();
                    otpDigit1.setSelection(otpDigit1.length());

                    otpDigit1.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_red));
                    updateDigitBackground(otpDigit2);
                    updateDigitBackground(otpDigit3);
                    updateDigitBackground(otpDigit4);
                    updateDigitBackground(otpDigit5);
                    updateDigitBackground(otpDigit6);
                    break;
                case R.id.et2:
                    otpDigit2.requestFocus();
                    otpDigit2.setSelection(otpDigit2.length());

                    otpDigit2.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_red));
                    updateDigitBackground(otpDigit1);
                    updateDigitBackground(otpDigit3);
                    updateDigitBackground(otpDigit4);
                    updateDigitBackground(otpDigit5);
                    updateDigitBackground(otpDigit6);
                    break;
                case R.id.et3:
                    otpDigit3.requestFocus();
                    otpDigit3.setSelection(otpDigit3.length());

                    otpDigit3.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_red));
                    updateDigitBackground(otpDigit1);
                    updateDigitBackground(otpDigit2);
                    updateDigitBackground(otpDigit4);
                    updateDigitBackground(otpDigit5);
                    updateDigitBackground(otpDigit6);
                    break;
                case R.id.et4:
                    otpDigit4.requestFocus();
                    otpDigit4.setSelection(otpDigit4.length());

                    otpDigit4.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_red));
                    updateDigitBackground(otpDigit1);
                    updateDigitBackground(otpDigit2);
                    updateDigitBackground(otpDigit3);
                    updateDigitBackground(otpDigit5);
                    updateDigitBackground(otpDigit6);
                    break;
                case R.id.et5:
                    otpDigit5.requestFocus();
                    otpDigit5.setSelection(otpDigit5.length());

                    otpDigit5.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_red));
                    updateDigitBackground(otpDigit1);
                    updateDigitBackground(otpDigit2);
                    updateDigitBackground(otpDigit3);
                    updateDigitBackground(otpDigit4);
                    updateDigitBackground(otpDigit6);
                    break;
                case R.id.et6:
                    otpDigit6.requestFocus();
                    otpDigit6.setSelection(otpDigit6.length());

                    otpDigit6.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_red));
                    updateDigitBackground(otpDigit1);
                    updateDigitBackground(otpDigit2);
                    updateDigitBackground(otpDigit3);
                    updateDigitBackground(otpDigit4);
                    updateDigitBackground(otpDigit5);
                    break;
                default:
                    break;
            }
            // Returning false lets the EditText finish its own touch handling, such as showing the
            // keyboard.
            return false;
        }
    }

    /**
     * Watches the text as a whole: it clears the OTP error on any change and moves focus to the
     * password field once the text reaches six characters.
     */
    TextWatcher otpWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int a, int before, int count) {
            if (s.length() == 6){
                newPassword.requestFocus();
            }
            otpError.setVisibility(View.GONE);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int a, int before, int count) {
            // Any edit hides a previous password error.
            passwordError.setVisibility(View.GONE);
            // The show/hide toggle appears only while the field has text.
            if (s.length() > 0) {
                showButton.setVisibility(View.VISIBLE);
            } else {
                showButton.setVisibility(View.GONE);
            }
            if (newPassword.getText().length() >= 4) {
                minText.setVisibility(View.GONE);
            } else {
                minText.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Spaces are stripped after each edit. The setText call fires this watcher again, but
            // the second pass finds no space, so it stops after one round.
            String cs = s.toString();
            if (cs.length() > 0){
                if(cs.contains(" ")) {
                    newPassword.setText(newPassword.getText().toString().replaceAll(" ", ""));
                    // The cursor is moved back to the end, because setText resets the selection.
                    newPassword.setSelection(newPassword.getText().length());
                }
            }
        }
    };

    //OTP Text Watcher for OTP Edittexts
    public class OtpDigitTextWatcher implements TextWatcher {
        /**
         * The box this watcher was built for; its id picks the switch branch below.
         */
        private View digitView;

        private OtpDigitTextWatcher(View v) {
            digitView = v;
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            // Any edit in any box hides the OTP error.
            if (otpError != null && otpError.getVisibility() == View.VISIBLE)
                otpError.setVisibility(View.GONE);
            String text = arg0.toString();
            int currentId = digitView.getId();
            // One character in a box sends focus to the next box and marks it red. Two characters,
            // typed into a box that already held one, are split so that the first stays and the
            // second goes to the next box. An emptied box causes no focus change.
            switch (currentId) {
                case R.id.et1:
                    // The first box is marked red on every change, including when it is emptied;
                    // boxes 2 to 5 are marked only when they reach one character.
                    otpDigit1.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.edittext_bg_red));

                    if (text.length() == 1) {
                        otpDigit2.requestFocus();
                    } else if (text.length() == 2) {
                        // The setText calls re-enter these watchers, and each one-character result
                        // pushes focus forward. For example, "47" in et2 sets et2 to "4" (focus to
                        // et3) and et3 to "7" (focus to et4), and then the explicit requestFocus
                        // returns focus to et3.
                        otpDigit1.setText("" + arg0.charAt(0));
                        otpDigit2.setText("" + arg0.charAt(1));
                        otpDigit2.requestFocus();
                        otpDigit2.setSelection(otpDigit2.length());

                    }
                    break;
                case R.id.et2:

                    if (text.length() == 1) {
                        otpDigit3.requestFocus();
                        otpDigit2.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.edittext_bg_red));
                    } else if (text.length() == 2) {
                        otpDigit2.setText("" + arg0.charAt(0));
                        otpDigit3.setText("" + arg0.charAt(1));
                        otpDigit3.requestFocus();
                        otpDigit3.setSelection(otpDigit3.length());
                    }
                    break;
                case R.id.et3:

                    if (text.length() == 1) {
                        otpDigit4.requestFocus();
                        otpDigit3.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.edittext_bg_red));
                    } else if (text.length() == 2) {
                        otpDigit3.setText("" + arg0.charAt(0));
                        otpDigit4.setText("" + arg0.charAt(1));
                        otpDigit4.requestFocus();
                        otpDigit4.setSelection(otpDigit4.length());
                    }

                    break;
                case R.id.et4:


                    if (text.length() == 1) {
                        otpDigit5.requestFocus();
                        otpDigit4.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.edittext_bg_red));
                    } else if (text.length() == 2) {
                        otpDigit4.setText("" + arg0.charAt(0));
                        otpDigit5.setText("" + arg0.charAt(1));
                        otpDigit5.requestFocus();
                        otpDigit5.setSelection(otpDigit5.length());
                    }

                    break;


                case R.id.et5:


                    if (text.length() == 1) {
                        otpDigit6.requestFocus();
                        otpDigit5.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.edittext_bg_red));
                    } else if (text.length() == 2) {
                        otpDigit5.setText("" + arg0.charAt(0));
                        otpDigit6.setText("" + arg0.charAt(1));
                        otpDigit6.requestFocus();
                        otpDigit6.setSelection(otpDigit6.length());
                    }

                    break;
                case R.id.et6:


                    // The last box has no next box, so one digit there sends focus to the password
                    // field.
                    if (text.length() == 1) {
                        otpDigit6.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.edittext_bg_red));
                        otpDigit6.setSelection(otpDigit6.length());
                        newPassword.requestFocus();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void afterTextChanged(Editable arg0) {

        }

    }

    //Click Handling
    @Override
    public void onClick(View v) {
        // All four buttons come through here; verify and resend both check the network first and
        // show the same connection message when it is down.
        switch (v.getId()) {
            case R.id.verify:
                mainError.setVisibility(View.GONE);
                if (utils.isNetworkAvailable(getActivity())) {
                    if (otpDigit1 != null) {
                        // The code is built from the trimmed text of all six boxes, so six
                        // characters in total are needed to pass the check below.
                        String otp = otpDigit1.getText().toString().trim()
                                + otpDigit2.getText().toString().trim()
                                + otpDigit3.getText().toString().trim()
                                + otpDigit4.getText().toString().trim()
                                + otpDigit5.getText().toString().trim()
                                + otpDigit6.getText().toString().trim();
                        if (!otp.isEmpty() && otp.length() == 6) {
                            // Only password mode has a submit path after the code check.
                            if(otpFragmentType == TYPE_PASSWORD) {
                                // The blank check trims, but the length check below counts the raw
                                // text, so "ab" fails with the minimum-length message.
                                if (newPassword.getText().toString().trim().equals("")) {
                                    passwordError.setVisibility(View.VISIBLE);
                                    passwordError.setText("Enter a valid password");
                                    newPassword.startAnimation(shakeAnimation);
                                    minText.setVisibility(View.GONE);
                                } else if (newPassword.getText().length() < 4) {
                                    passwordError.setVisibility(View.VISIBLE);
                                    passwordError.setText("Minimum 4 characters required");
                                    newPassword.startAnimation(shakeAnimation);
                                    minText.setVisibility(View.GONE);
                                } else {
                                    // Verify is hidden and the spinner shown while the request
                                    // runs; every result branch in submitNewPassword shows verify
                                    // again, except success, which replaces the form.
                                    verifyButton.setVisibility(View.INVISIBLE);
                                    progressBar.setVisibility(View.VISIBLE);
                                    passwordError.setVisibility(View.GONE);
                                    otpError.setVisibility(View.GONE);
                                    // The checked exceptions that ApiClient.createApi declares are
                                    // caught here and only printed.
                                    try {
                                        submitNewPassword();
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
                        } else {
                            // Fewer than six characters in the boxes shows the OTP error and
                            // leaves the other fields unchanged.
                            otpError.setVisibility(View.VISIBLE);
                            otpError.setText("Enter a valid OTP");
                            break;
                        }
                    }
                    break;
                } else
                {
                    mainError.setVisibility(View.VISIBLE);
                    mainError.setText("Error connecting. Check Internet & Retry");
                }
                break;

            case R.id.resend_otp:
                if (utils.isNetworkAvailable(getActivity())) {

                    // The resend endpoint depends on the mode: the password path sends mobileNo,
                    // and the email path builds its client with it.
                    if (otpFragmentType == TYPE_PASSWORD) {
                        try {
                            resendPasswordOtp();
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
                    } else {
                        try {
                            sendEmailOtp();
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

                    // The next timer starts right away, without waiting for the resend response,
                    // and counts against the attemptCount cap.
                    startCountDown();
                }else{
                    mainError.setVisibility(View.VISIBLE);
                    mainError.setText("Error connecting. Check Internet & Retry");
                }
                break;

            case R.id.open_gmail_app:
                if (getActivity() != null) {
                    // The intent from createEmailIntent is always non-null, because its fallback
                    // builds a chooser anyway.
                    Intent userActionSendIntentEmail = createEmailIntent();
                    getActivity().startActivity(userActionSendIntentEmail);
                }
                break;
            case R.id.show:
                // With the flag true the first press shows the text as plain and labels the button
                // "HIDE"; the next press masks it again with "SHOW" and so on, each press flipping
                // the flag.
                if (!passwordVisible) {
                    showButton.setText("SHOW");
                    newPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordVisible = true;
                    // Changing the transformation method resets the cursor, so moving it to the
                    // end is posted to run after that change has been applied.
                    newPassword.post(new Runnable() {
                        public void run() {
                            newPassword.setSelection(newPassword.getText().length());

                        }
                    });
                } else {
                    showButton.setText("HIDE");
                    newPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordVisible = false;
                    newPassword.post(new Runnable() {
                        public void run() {
                            newPassword.setSelection(newPassword.getText().length());
                        }
                    });
                }
                break;
        }
    }

    /**
     * Flipped by the show button; while it is true, the next press switches the password to plain
     * text.
     */
    boolean passwordVisible = true;

    //Reset Password API Call
    public void submitNewPassword() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // The second argument to createApi is empty here; sendEmailOtp passes mobileNo in its
        // place.
        RetrofitInterface retrofitInterface = ApiClient.createApi(getContext().getApplicationContext(), "");
        if (otpDigit1 != null) {
            // Unlike the check in onClick, this concatenates the box text without trimming.
            String otpString = otpDigit1.getText().toString()
                    + otpDigit2.getText().toString()
                    + otpDigit3.getText().toString()
                    + otpDigit4.getText().toString()
                    + otpDigit5.getText().toString()
                    + otpDigit6.getText().toString();


            // The new password, mobileNo and the six-digit code go in one request, and the result
            // comes back asynchronously through the callback below.
            Call<Forgot_Pass_Change> forgot_pass_changeCall = retrofitInterface.post_Forgot_Change_Password(newPassword.getText().toString(), mobileNo, otpString);

            forgot_pass_changeCall.enqueue(new Callback<Forgot_Pass_Change>() {
                @Override
                public void onResponse(Call<Forgot_Pass_Change> call, Response<Forgot_Pass_Change> response) {
                    // Success codes in the body map to results: 1 shows the success sheet, -1
                    // means the number is unregistered, -2 means a wrong code, -10 means too many
                    // attempts, -99 shows the server's own message, and anything else shows a
                    // generic error.
                    if (response.isSuccessful()) {
                        Forgot_Pass_Change forgot_pass_change = response.body();
                        if (response.body().getSuccess() == 1) {

                            prefs.edit();
                            // The resend timer is stopped before the form that holds its views is
                            // removed.
                            cancelCountDown();
                            // isAdded guards against the fragment having left its activity while
                            // the request was in flight, since the callback may arrive afterwards.
                            if (isAdded()) {
                                mainContainer.removeView(otpLayoutView);
                                showSuccessSheet();
                            }
                        } else if (response.body().getSuccess() == -1) {

                            if (isAdded()) {
                                otpError.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                verifyButton.setVisibility(View.VISIBLE);
                                otpError.setText("Number is not registered. Please Signup.");
                            }

                        } else if (response.body().getSuccess() == -2) {
                            if (isAdded()) {
                                otpError.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                verifyButton.setVisibility(View.VISIBLE);
                                otpError.setText("Incorrect OTP");
                            }

                        } else if (response.body().getSuccess() == -10) {
                            if (isAdded()) {
                                // The -10 body carries a waiting time, which utils.formatTime
                                // turns into the text shown after "retry after".
                                String cooldown_time = utils.formatTime(forgot_pass_change.getTime());
                                otpError.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                verifyButton.setVisibility(View.VISIBLE);
                                otpError.setText("No of attempts exceeded. Please retry after " + cooldown_time);
                            }
                        } else {
                            if (isAdded()) {
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                    verifyButton.setVisibility(View.VISIBLE);
                                    mainError.setVisibility(View.VISIBLE);
                                    String error_mess = "";

                                    // Only -99 shows the server's message; every other unlisted
                                    // code gets the generic error string.
                                    if (response.body().getSuccess() == -99) {
                                        error_mess = response.body().getMessage();
                                    } else {
                                        error_mess = getResources().getString(R.string.error_message);
                                    }
                                    mainError.setText(error_mess);
                                }
                            }
                        }
                    } else {
                        // Non-2xx replies get the generic error, and verify is shown again.
                        if (isAdded()) {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                                verifyButton.setVisibility(View.VISIBLE);
                                mainError.setVisibility(View.VISIBLE);
                                mainError.setText(getResources().getString(R.string.error_message));
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<Forgot_Pass_Change> call, Throwable t) {
                    // Transport failures, where no HTTP reply arrived, show the connection
                    // message.
                    if (isAdded()) {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                            verifyButton.setVisibility(View.VISIBLE);
                            mainError.setVisibility(View.VISIBLE);
                            String error_mess = "Error connecting. Check Internet & Retry";
                            mainError.setText(error_mess);
                        }
                    }
                }
            });

        }
    }

    //Resend Password Otp API Call
    public void resendPasswordOtp() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // Requests a new password code for mobileNo; on code 1 nothing changes on screen, since
        // onClick has already restarted the timer.
        RetrofitInterface retrofitInterface = ApiClient.createApi(getContext().getApplicationContext(), "");

        Call<successMessTimeLimit> call_For_Pass_ResOtp = retrofitInterface.post_For_Pass_ResOtp(mobileNo);
        call_For_Pass_ResOtp.enqueue(new Callback<successMessTimeLimit>() {
            @Override
            public void onResponse(Call<successMessTimeLimit> call, Response<successMessTimeLimit> response) {
                if (response.isSuccessful()) {
                    // Success needs no UI change, because the countdown was restarted when resend
                    // was tapped.
                    if (response.body().getSuccess() == 1) {

                    } else if (response.body().getSuccess() == -1) {

                        if (isAdded()) {
                            if (mainError != null) {
                                mainError.setVisibility(View.VISIBLE);
                                mainError.setText("Number not registered. Please Signup.");
                            }
                        }

                    }  else {
                        if (isAdded()) {
                            if (mainError != null) {
                                mainError.setVisibility(View.VISIBLE);
                                String error_mess = "";

                                if (response.body().getSuccess() == -99) {
                                    error_mess = response.body().getMessage();
                                } else {
                                    error_mess = getResources().getString(R.string.errorSubHeading);
                                }
                                mainError.setText(error_mess);
                            }
                        }
                    }

                } else {
                    if (isAdded()) {
                        if (mainError != null) {
                            mainError.setVisibility(View.VISIBLE);
                            if (getActivity() != null && getActivity().getResources() != null)
                                mainError.setText(getActivity().getResources().getString(R.string.errorSubHeading));
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<successMessTimeLimit> call, Throwable t) {
                // Network failures show the E005 string in mainError.
                if (isAdded()) {

                    if (mainError != null) {
                        mainError.setVisibility(View.VISIBLE);
                        mainError.setText(getResources().getString(R.string.E005));
                    }
                }

            }
        });
    }

    //Resend Email Otp API Call
    public void sendEmailOtp() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // mobileNo is handed to createApi, and the call itself takes no parameters.
        RetrofitInterface retrofitInterface = ApiClient.createApi(getContext().getApplicationContext(), mobileNo);
        Call<successMessTimeLimit> post_email_resOtp = retrofitInterface.post_Email_ResOtp();

        post_email_resOtp.enqueue(new Callback<successMessTimeLimit>() {
            @Override
            public void onResponse(Call<successMessTimeLimit> call, Response<successMessTimeLimit> response) {
                if (response.isSuccessful()) {
                    // The response codes are handled as in resendPasswordOtp: 1 leaves the screen
                    // as it is, -1 reports an unregistered number, -99 shows the server's message,
                    // and anything else shows errorSubHeading.
                    if (response.body().getSuccess() == 1) {

                    } else if (response.body().getSuccess() == -1) {

                        if (mainError != null) {
                            mainError.setVisibility(View.VISIBLE);
                            mainError.setText("Number not registered. Please Signup.");
                        }

                    }  else {
                        if (isAdded()) {
                            if (mainError != null) {
                                mainError.setVisibility(View.VISIBLE);
                                String error_mess = "";

                                if (response.body().getSuccess() == -99) {
                                    error_mess = response.body().getMessage();
                                } else {
                                    error_mess = getResources().getString(R.string.errorSubHeading);
                                }
                                mainError.setText(error_mess);
                            }
                        }
                    }
                } else {
                    if (mainError != null) {
                        mainError.setVisibility(View.VISIBLE);
                        if (getActivity() != null && getActivity().getResources() != null)
                            mainError.setText(getActivity().getResources().getString(R.string.errorSubHeading));
                    }

                }
            }

            @Override
            public void onFailure(Call<successMessTimeLimit> call, Throwable t) {
                if (isAdded()) {
                    if (mainError != null) {
                        mainError.setVisibility(View.VISIBLE);
                        mainError.setText(getResources().getString(R.string.E005));
                    }
                }
            }
        });
    }

    //Builds a chooser for the installed mail apps
    public Intent createEmailIntent() {
        // Finds the apps that handle a mailto SENDTO intent and collects each one's launch intent,
        // so the chooser opens the mail app itself rather than a compose screen.
        Stack<Intent> intentStack = new Stack<Intent>();
        Intent queryIntent = new Intent(Intent.ACTION_SENDTO);
        queryIntent.setType("message/rfc822");
        // The mailto URI has no address, which is enough to match apps that handle mail.
        String text = "mailto:" + "";

        queryIntent.setData(Uri.parse(text));
        PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> queryResult = pm.queryIntentActivities(queryIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (!queryResult.isEmpty()) {
            for (ResolveInfo resolveInfo : queryResult) {
                // Packages without a launch intent are left out, since there is nothing to start
                // for them.
                if (pm.getLaunchIntentForPackage(resolveInfo.activityInfo.packageName) != null)
                    intentStack.add(pm.getLaunchIntentForPackage(resolveInfo.activityInfo.packageName));
            }
        }

        if (!intentStack.isEmpty()) {
            // remove(0) takes the first intent added, because Stack is a Vector; it becomes the
            // chooser's target, and the rest go in EXTRA_INITIAL_INTENTS as extra entries.
            Intent finalIntent = intentStack.remove(0);
            Intent chooserIntent = Intent.createChooser(finalIntent, "choose the email App");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentStack.toArray(new Parcelable[intentStack.size()]));

            return chooserIntent;
        } else {
            // When no mail app qualifies, a chooser over an empty intent is returned, so the
            // caller still gets something to start.
            return Intent.createChooser(new Intent(), "Choose the app");
        }
    }

    public void fillOtp(String otp) {
        final Utils utils = new Utils();
        // The code is accepted only when it is non-null, exactly six characters long and passes
        // utils.isValidOtp; anything else is ignored without feedback.
        if (otp != null && otp.length() == 6 && utils.isValidOtp(otp)) {
            // otpDigit1 is null until initViews has run, so a code that arrives before the form
            // exists is dropped.
            if (otpDigit1 != null) {
                if (attemptCount <= 4) {
                    resendOtpButton.setVisibility(View.GONE);
                    progressBarLayout.setVisibility(View.GONE);
                } else {
                    progressBarLayout.setVisibility(View.GONE);
                    resendOtpButton.setVisibility(View.GONE);
                }
                // Once a code is filled in, the timer is cancelled and resend stays hidden.
                if (countDownTimer != null)
                    countDownTimer.cancel();
                // Each setText fires that box's watcher, which moves focus forward; after the
                // sixth digit, focus ends on the password field.
                otpDigit1.setText("" + otp.charAt(0));
                otpDigit2.setText("" + otp.charAt(1));
                otpDigit3.setText("" + otp.charAt(2));
                otpDigit4.setText("" + otp.charAt(3));
                otpDigit5.setText("" + otp.charAt(4));
                otpDigit6.setText("" + otp.charAt(5));
            }
        }
    }
}
