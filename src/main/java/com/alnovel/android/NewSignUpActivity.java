/*
 * Completes sign-up in three steps. onCreate reads the verified number and token, and initViews
 * wires the fields. A tap on proceed runs signUpClickListener, which checks the input and calls
 * performSignUp. That request may first wait for a registration-id refresh, then it posts. On
 * success it stores the session and opens the main screen on a cleared task; on any failure it
 * brings the button back. The progress bar's visibility doubles as the "request in flight" state
 * that both the click path and onBackPressed rely on.
 */
package com.alnovel.android;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnovel.android.Expense.ExpenseMainActivity;
import com.alnovel.android.Fragment.BaseBottomSheetDialogFragment;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Currency;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import listeners.ConfirmClickListener;
import models.user_signup;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The last sign-up step, opened once the mobile number is verified (extras "mobile_no" and
 * "mobVerToken"): it sends the name, e-mail, password and referral code with the verification
 * token to "signup" and, on success, keeps the session as a login does and opens the main screen.
 * Back asks through BackConfirmationFragment (type 3), which answers on dialogListener.
 */
public class NewSignUpActivity extends BaseActivity implements View.OnClickListener, ConfirmClickListener {

    /**
     * Set to this in onCreate, so it stays null until then.
     */
    public ConfirmClickListener dialogListener;

    /**
     * These default to empty text, so missing extras send "" in the request and show an empty
     * number rather than null.
     */
    String mobileNo = "", mobVerToken = "";
    /**
     * These are filled on each valid tap and read later by the response callback, so they hold the
     * values as submitted, not whatever the fields show when the answer arrives.
     */
    String userName, emailId, password;

    RelativeLayout mainLayout;
    TextView titleView;
    TextView mobileView;
    EditText nameEdit;
    EditText emailEdit;
    EditText passwordEdit;
    EditText refCodeEdit;
    TextView nameErrorView;
    TextView emailErrorView;
    TextView passwordErrorView;
    RelativeLayout proceedButton;
    TextView proceedTextView;
    ProgressBar signUpProgressBar;
    Animation shakeAnimation;
    InputMethodManager inputMethodManager;

    /**
     * One sheet instance is reused for every back press; its arguments are set again before each
     * show.
     */
    BaseBottomSheetDialogFragment backConfirmationSheet;

    /**
     * This allows only one registration-id refresh per screen instance. After that, the sign-up is
     * sent even if reg_id is still empty.
     */
    boolean regIdRequested = false;

    /** Any edit clears the error shown under the field edited. */
    TextWatcher errorWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The watcher is shared by three fields, and s is the Editable of the field being
            // edited. Comparing by identity picks that field, not another one that happens to hold
            // equal text.
            if (nameEdit.getText() == s) nameErrorView.setVisibility(View.GONE);
            if (emailEdit.getText() == s) emailErrorView.setVisibility(View.GONE);
            if (passwordEdit.getText() == s) passwordErrorView.setVisibility(View.GONE);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_sign_up);

        if (getIntent().getExtras() != null) {
            mobileNo = getIntent().getExtras().getString("mobile_no", "");
            mobVerToken = getIntent().getExtras().getString("mobVerToken", "");
        }

        initViews();

        backConfirmationSheet = new BaseBottomSheetDialogFragment();
        dialogListener = this;
    }

    private void initViews() {
        mainLayout = (RelativeLayout) findViewById(R.id.mainlayout);
        titleView = (TextView) findViewById(R.id.title);
        mobileView = (TextView) findViewById(R.id.mobilenumber);
        nameEdit = (EditText) findViewById(R.id.name);
        emailEdit = (EditText) findViewById(R.id.email);
        passwordEdit = (EditText) findViewById(R.id.password);
        refCodeEdit = (EditText) findViewById(R.id.refcode);
        nameErrorView = (TextView) findViewById(R.id.nameerror);
        emailErrorView = (TextView) findViewById(R.id.emailerror);
        passwordErrorView = (TextView) findViewById(R.id.passworderror);
        proceedButton = (RelativeLayout) findViewById(R.id.proceed_button);
        proceedTextView = (TextView) findViewById(R.id.proceed_tv);
        signUpProgressBar = (ProgressBar) findViewById(R.id.signup_bar);

        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        mobileView.setText(mobileNo);
        proceedTextView.setText("SIGN UP");

        // A referral link opened before sign-up left its code in referrerCode.
        refCodeEdit.setText(prefs.getString("referrerCode", ""));

        // The referral field is not watched because it has no error view.
        nameEdit.addTextChangedListener(errorWatcher);
        emailEdit.addTextChangedListener(errorWatcher);
        passwordEdit.addTextChangedListener(errorWatcher);
        proceedButton.setOnClickListener(this);

        titleView.setTypeface(typeface);
        nameEdit.setTypeface(regularTypeface);
        emailEdit.setTypeface(regularTypeface);
        passwordEdit.setTypeface(regularTypeface);
        refCodeEdit.setTypeface(regularTypeface);
        proceedTextView.setTypeface(regularTypeface);

        nameEdit.requestFocus();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.proceed_button) {
            signUpClickListener(view);
        }
    }

    /**
     * A name, an e-mail address that is empty or valid, and a password of at least 4 characters;
     * only the first field at fault shows its error. With no network nothing is checked.
     */
    public void signUpClickListener(View view) {
        // All errors are cleared first, so an error from an earlier tap never stays beside a new
        // one.
        nameErrorView.setVisibility(View.GONE);
        emailErrorView.setVisibility(View.GONE);
        passwordErrorView.setVisibility(View.GONE);

        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

        // Without a network this returns before the fields are read, so userName, emailId and
        // password keep the previous tap's values.
        if (!utils.isNetworkAvailable(this)) {
            showSnackbar(mainLayout, getResources().getString(R.string.E005), 1, 0);
            return;
        }

        userName = nameEdit.getText().toString().trim();
        emailId = emailEdit.getText().toString().trim();
        // The password is not trimmed, so spaces count toward the minimum: "ab  " has 4 characters
        // and passes.
        password = passwordEdit.getText().toString();

        if (userName.isEmpty()) {
            showFieldError(nameEdit, nameErrorView, "Enter your name");
        } else if (!emailId.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(emailId).matches()) {
            showFieldError(emailEdit, emailErrorView, "Enter a valid email address");
        } else if (password.length() < 4) {
            showFieldError(passwordEdit, passwordErrorView, "Minimum 4 characters required");
        } else {
            // Hiding the button stops a second tap while the request is out. The visible bar also
            // makes onBackPressed ask nothing.
            signUpProgressBar.setVisibility(View.VISIBLE);
            proceedButton.setVisibility(View.GONE);

            app.lastSyncVersion = 1;

            // The catch undoes the loading state and shows the generic error, so the user can tap
            // again.
            try {
                performSignUp();
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException
                     | KeyManagementException | IOException e) {
                e.printStackTrace();
                signUpProgressBar.setVisibility(View.GONE);
                proceedButton.setVisibility(View.VISIBLE);
                showSnackbar(mainLayout, getResources().getString(R.string.errorSubHeading), 1, -1);
            }
        }
    }

    /**
     * The else-if chain above calls this at most once per tap, so only one field shakes and takes
     * focus.
     */
    void showFieldError(EditText field, TextView errorView, String message) {
        field.startAnimation(shakeAnimation);
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(message);
        field.requestFocus();
    }

    /**
     * As a login does, the registration id is refreshed once when none is stored, and the sign-up
     * is sent after that.
     */
    public void performSignUp() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        String gcm = prefs.getString("reg_id", "");

        // First pass with no stored id: the flag is set and the refresh is given a callback that
        // runs performSignUp again. On that second pass regIdRequested is true, so the request
        // goes out with whatever reg_id now holds, even "".
        if (gcm.isEmpty() && !regIdRequested) {
            regIdRequested = true;

            app.refreshRegId(new Callable<Void>() {
                @Override
                public Void call() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
                    performSignUp();
                    return null;
                }
            });
            // The sign-up is posted from the refresh callback, not from here.
            return;
        }

        // refBy is the code typed on this screen, intentRefBy the one a referral link stored.
        Call<user_signup> call = ApiClient.createApi(getApplicationContext(), "").post_User_Signup(gcm, mobileNo, emailId,
                userName, password, 0, 0, 0, mobVerToken, utils.getAndroidId(getApplicationContext()),
                refCodeEdit.getText().toString().trim(), prefs.getString("referrerCode", ""),
                prefs.getString("locationCurrency", ""), app.getNetworkCountry(), TimeZone.getDefault().getID());
        // Retrofit on Android runs these callbacks on the main thread, so the views are changed
        // directly.
        call.enqueue(new Callback<user_signup>() {
            @Override
            public void onResponse(Call<user_signup> call, Response<user_signup> response) {

                // Success needs both an HTTP success and a body success of 1; any other code goes
                // to the else branch.
                if (response.isSuccessful() && response.body().getSuccess() == 1) {

                    // the same session values a login stores
                    user_signup body = response.body();

                    // A country code becomes its currency, for example "IN" gives Locale("", "IN")
                    // and then "INR", which is stored as locationCurrency. An empty or missing
                    // country keeps the stored currency.
                    if (body.getLocationCountry() != null && !body.getLocationCountry().isEmpty()) {
                        Currency currency = Currency.getInstance(new Locale("", body.getLocationCountry()));
                        prefs.edit().putString("locationCurrency", currency.getCurrencyCode()).apply();
                    }

                    prefs.edit().putString("mappedUserId", body.getMappedUserId()).apply();
                    // The new session starts with an empty JSON list, which
                    // Utils.saveGoogleBillingToken later reads and extends.
                    prefs.edit().putString("googleBillingTokens", "[]").apply();
                    prefs.edit().putString("refCode", body.getRefCode()).apply();
                    // Utils.generateChecksum uses this value as the HMAC key for the X-Check
                    // header.
                    prefs.edit().putString("check", body.getCheck()).apply();
                    prefs.edit().putBoolean("login", true).apply();
                    // The validity is written only when the server sends one; otherwise
                    // Utils.getMembershipState reads whatever memVal already held.
                    if (body.getMemVal() != null && !body.getMemVal().isEmpty()) {
                        prefs.edit().putString("memVal", body.getMemVal()).apply();
                    }
                    // This may be empty, since the e-mail is optional.
                    prefs.edit().putString("email_id", emailId).apply();
                    prefs.edit().putString("user_name", userName).apply();

                    // The number goes to customPrefs, not prefs; Utils.saveSettlement reads
                    // mobile_no from there.
                    app.customPrefs.put("mobile_no", mobileNo);

                    // The user id is taken from the token's JWT claims. A token that cannot be
                    // read is only logged, so sign-up still completes and user_id keeps its
                    // earlier value.
                    try {
                        prefs.edit().putString("user_id", utils.getUserIdFromToken(body.getToken())).apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    prefs.edit().putString("token", body.getToken()).apply();

                    app.logUserId();

                    Intent intent = new Intent(NewSignUpActivity.this, ExpenseMainActivity.class);
                    // Clearing the task removes sign-up and every earlier screen, so back cannot
                    // return to them.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    finish();

                } else {

                    // Showing the button again ends the loading state, which also lets back ask
                    // once more.
                    signUpProgressBar.setVisibility(View.GONE);
                    proceedButton.setVisibility(View.VISIBLE);

                    // Only -99 carries a message meant for display.
                    String message = response.isSuccessful() && response.body().getSuccess() == -99
                            ? response.body().getMessage() : getResources().getString(R.string.errorSubHeading);
                    // Any code other than -99 shows the generic error text.
                    showSnackbar(mainLayout, message, 1, -1);
                }
            }

            @Override
            public void onFailure(Call<user_signup> call, Throwable t) {
                // The shown text is chosen by errorSubMessage from the throwable.
                signUpProgressBar.setVisibility(View.GONE);
                proceedButton.setVisibility(View.VISIBLE);
                showSnackbar(mainLayout, errorSubMessage(t), 1, -1);
            }
        });
    }

    /**
     * Back asks through the confirmation sheet (type 3) before leaving sign-up; nothing is asked
     * while the sign-up is being sent.
     */
    @Override
    public void onBackPressed() {
        // While sending, back does nothing, and the screen is not finished either, because super
        // is not called. isBottomSheetShown keeps the sheet from being shown twice.
        if (signUpProgressBar.getVisibility() != View.VISIBLE && !isBottomSheetShown()) {
            Bundle bundle = new Bundle();
            bundle.putInt("from", 32);
            // onConfirmButtonClick acts only when from is 3.
            bundle.putInt("type", 3);
            backConfirmationSheet.setArguments(bundle);
            backConfirmationSheet.show(getSupportFragmentManager(), "baseBottomsheetDialogFragment");
        }
    }

    /**
     * "YES" on the type 3 sheet leaves sign-up for the login screen.
     */
    @Override
    public void onConfirmButtonClick(String msg, int from) {
        // Any other answer or source leaves the user on this screen.
        if (from == 3 && msg.equals("YES")) {
            Intent intent = new Intent(this, LoginActivity.class);
            // Login opens on a cleared task, so sign-up cannot be reached with back.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
    }
}
