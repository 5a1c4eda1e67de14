package com.alnovel.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnovel.android.Expense.ExpenseMainActivity;
import com.alnovel.android.Fragment.BaseBottomSheetDialogFragment;

import java.util.Currency;
import java.util.Locale;
import java.util.TimeZone;

import listeners.ConfirmClickListener;
import models.user_signup;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The last sign-up step, opened once the mobile number is verified (extras "mobile_no" and
 * "mobVerToken"): it sends the name, email and password with the verification token to "signup"
 * and, on success, keeps the session as a login does and opens the main screen.
 */
public class NewSignUpActivity extends BaseActivity implements View.OnClickListener, ConfirmClickListener {

    public ConfirmClickListener dialogListener;
    String mobileNo = "", mobVerToken = "";
    EditText nameEdit, emailEdit, passwordEdit;
    TextView signUpButton, errorView;
    ProgressBar progressBar;
    BaseBottomSheetDialogFragment confirmSheet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_sign_up);
        if (getIntent().getExtras() != null) {
            mobileNo = getIntent().getStringExtra("mobile_no");
            mobVerToken = getIntent().getStringExtra("mobVerToken");
        }
        nameEdit = findViewById(R.id.name);
        emailEdit = findViewById(R.id.email);
        passwordEdit = findViewById(R.id.password);
        signUpButton = findViewById(R.id.signup);
        errorView = findViewById(R.id.error);
        progressBar = findViewById(R.id.ProgressBar);
        signUpButton.setOnClickListener(this);
        confirmSheet = new BaseBottomSheetDialogFragment();
        dialogListener = this;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.signup) {
            String name = nameEdit.getText().toString().trim();
            String email = emailEdit.getText().toString().trim();
            String password = passwordEdit.getText().toString();
            if (name.isEmpty() || !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches() || password.length() < 4) {
                errorView.setText("Enter your name, a valid email and a password of at least 4 characters");
                errorView.setVisibility(View.VISIBLE);
                return;
            }
            errorView.setVisibility(View.GONE);
            signUp(name, email, password);
        }
    }

    void signUp(final String name, final String email, String password) {
        progressBar.setVisibility(View.VISIBLE);
        signUpButton.setEnabled(false);
        try {
            Call<user_signup> call = ApiClient.createApi(getApplicationContext(), "").post_User_Signup(
                    prefs.getString("reg_id", ""), mobileNo, email, name, password, 0, 0, 0, mobVerToken,
                    utils.getAndroidId(getApplicationContext()), prefs.getString("referrerCode", ""), "",
                    prefs.getString("locationCurrency", ""), app.getNetworkCountry(), TimeZone.getDefault().getID());
            call.enqueue(new Callback<user_signup>() {
                @Override
                public void onResponse(Call<user_signup> call, Response<user_signup> response) {
                    progressBar.setVisibility(View.GONE);
                    signUpButton.setEnabled(true);
                    if (response.isSuccessful() && response.body().getSuccess() == 1) {
                        user_signup body = response.body();
                        if (body.getLocationCountry() != null && !body.getLocationCountry().isEmpty()) {
                            prefs.edit().putString("locationCurrency", Currency.getInstance(new Locale("", body.getLocationCountry())).getCurrencyCode()).apply();
                        }
                        prefs.edit().putString("mappedUserId", body.getMappedUserId())
                                .putString("googleBillingTokens", "[]")
                                .putString("refCode", body.getRefCode())
                                .putString("check", body.getCheck())
                                .putString("memVal", body.getMemVal())
                                .putString("email_id", email)
                                .putString("user_name", name)
                                .putString("token", body.getToken())
                                .putBoolean("login", true).apply();
                        app.customPrefs.put("mobile_no", mobileNo);
                        try {
                            prefs.edit().putString("user_id", utils.getUserIdFromToken(body.getToken())).apply();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        app.logUserId();
                        Intent intent = new Intent(NewSignUpActivity.this, ExpenseMainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    } else {
                        errorView.setText(response.isSuccessful() && response.body().getSuccess() == -99
                                ? response.body().getMessage() : getResources().getString(R.string.errorSubHeading));
                        errorView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFailure(Call<user_signup> call, Throwable t) {
                    progressBar.setVisibility(View.GONE);
                    signUpButton.setEnabled(true);
                    errorView.setText(errorSubMessage(t));
                    errorView.setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            progressBar.setVisibility(View.GONE);
            signUpButton.setEnabled(true);
        }
    }

    /**
     * Back asks through the confirmation sheet (type 3) before leaving sign-up.
     */
    @Override
    public void onBackPressed() {
        if (!isBottomSheetShown()) {
            Bundle bundle = new Bundle();
            bundle.putInt("from", 32);
            bundle.putInt("type", 3);
            confirmSheet.setArguments(bundle);
            confirmSheet.show(getSupportFragmentManager(), "baseBottomsheetDialogFragment");
        }
    }

    /**
     * "YES" on the type 3 sheet leaves sign-up for the login screen.
     */
    @Override
    public void onConfirmButtonClick(String msg, int from) {
        if (from == 3 && msg.equals("YES")) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }
}
