/*
 * First step of email verification inside a VerificationBottomSheetFragment. It shows the address
 * passed in the "email" argument, highlighted in bold and accent colour, and on Proceed asks the
 * server to send an OTP. onClick checks connectivity, starts the request through sendOtp and at
 * once tells the parent to show the OTP entry page, without waiting for the reply. The Retrofit
 * callback later changes this fragment's views only when the request failed: it restores the
 * Proceed button, hides the progress bar, shows an error and resets otpRequestState. Cancel
 * dismisses the parent sheet.
 */
package com.alnovel.android.Fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alnovel.android.ApiClient;
import com.alnovel.android.App;
import com.alnovel.android.BaseActivity;
import com.alnovel.android.R;
import com.alnovel.android.Util.Utils;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import models.successMessTimeLimit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EmailOtpFragment extends Fragment implements View.OnClickListener {

    View rootView;
    InputMethodManager inputMethodManager;
    TextView cancelButton, titleView, emailTextView, errorView;
    ProgressBar progressBar;
    String email;
    ImageView proceedButton;
    /**
     * Set back to 0 by every error path of the callback.
     */
    int otpRequestState = 0;
    Typeface regularTypeface, titleTypeface;
    SharedPreferences prefs;
    Utils utils;
    App app;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment is attached when created; getActivity() is not null-checked here.
        prefs = getActivity().getSharedPreferences("MyPrefsFile", 0);
        utils = new Utils();
        // The application context is cast to App, so App must be the manifest's application class.
        app = (App) getActivity().getApplicationContext();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_verification, container, false);
        // Arguments carrying an "email" key are required; null arguments throw here.
        email = getArguments().getString("email");
        setupViews();
        return rootView;
    }

    private void setupViews() {

        emailTextView = rootView.findViewById(R.id.email_text);
        proceedButton = rootView.findViewById(R.id.proceed);
        cancelButton = rootView.findViewById(R.id.cancel);
        titleView = rootView.findViewById(R.id.title);
        errorView = rootView.findViewById(R.id.error);

        progressBar = rootView.findViewById(R.id.ProgressBar);

        regularTypeface = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/myriadregular.ttf");
        titleTypeface = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/myriad.ttf");
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // The prefix is exactly 61 characters long, so any change to this wording must also change
        // the span start below.
        String emailText = "In order to verify your email address we will send an OTP to " + email;

        SpannableStringBuilder sb = new SpannableStringBuilder(emailText);
        final StyleSpan bss = new StyleSpan(Typeface.BOLD); // Span to make text bold
        final ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)); // Span to change color of the text

        // 61 is where the email address starts in emailText
        sb.setSpan(bss, 61, emailText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE); // make bold
        // INCLUSIVE_INCLUSIVE lets text inserted at either edge inherit the style, and ending at
        // emailText.length() makes the span cover the whole address.
        sb.setSpan(fcs, 61, emailText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE); // change color

        emailTextView.setText(sb);

        cancelButton.setOnClickListener(this);
        proceedButton.setOnClickListener(this);

        titleView.setTypeface(titleTypeface);
    }


    public void sendOtp() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // Read from the app's custom preferences with "" as the default, and handed to
        // ApiClient.createApi along with the context.
        String mobileNo = (String) app.customPrefs.get("mobile_no", "");

        Callback<successMessTimeLimit> cb = new Callback<successMessTimeLimit>() {
            @Override
            public void onResponse(Call<successMessTimeLimit> call, Response<successMessTimeLimit> response) {
                // A success value of 1 means the OTP was sent, and the callback then leaves the
                // views untouched; response.body() is assumed non-null for successful responses.
                if (response.isSuccessful()) {
                    if (response.body().getSuccess() != 1) {
                        // -10 signals that the attempt limit was reached; the body's time is
                        // turned by utils.formatWaitTime into the wait shown to the user.
                        if (response.body().getSuccess() == -10) {
                            final String date = utils.formatWaitTime(response.body().getTime());
                            // The reply can arrive after the fragment is detached; returning early
                            // avoids touching views or calling getResources, which throws when the
                            // fragment is not added.
                            if (proceedButton == null || !isAdded())
                                return;
                            proceedButton.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            errorView.setVisibility(View.VISIBLE);
                            if (getActivity() != null && getActivity().getResources() != null) {
                                errorView.setText("No. of attempts exceeded. Please retry after " + date);
                            }
                            otpRequestState = 0;
                        } else {
                            if (proceedButton == null || !isAdded())
                                return;
                            proceedButton.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            errorView.setVisibility(View.VISIBLE);
                            // -99 carries a server-written message; any other code besides 1 falls
                            // back to the generic error string.
                            String errorMessage = response.body().getSuccess() == -99
                                    ? response.body().getMessage()
                                    : getResources().getString(R.string.errorSubHeading);
                            if (getActivity() != null && getActivity().getResources() != null) {
                                errorView.setText(errorMessage);
                            }
                            otpRequestState = 0;
                        }
                    }
                } else {
                    // HTTP error status: the same recovery, with the generic error string.
                    if (proceedButton != null && isAdded()) {
                        proceedButton.setVisibility(View.VISIBLE);
                        errorView.setVisibility(View.VISIBLE);
                        if (getActivity() != null && getActivity().getResources() != null) {
                            errorView.setText(getActivity().getResources().getString(R.string.errorSubHeading));
                        }
                        progressBar.setVisibility(View.GONE);
                        otpRequestState = 0;
                    }
                }
            }

            @Override
            public void onFailure(Call<successMessTimeLimit> call, Throwable t) {
                // Network or conversion failure; BaseActivity.errorSubMessage turns the throwable
                // into display text. Only the activity null check guards the text here, with no
                // isAdded test.
                if (proceedButton != null) {
                    proceedButton.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.VISIBLE);
                    if (getActivity() != null) {
                        errorView.setText(((BaseActivity) getActivity()).errorSubMessage(t));
                    }
                    progressBar.setVisibility(View.GONE);
                    otpRequestState = 0;
                }
            }
        };
        // enqueue runs the call asynchronously, and Retrofit on Android delivers callbacks on the
        // main thread, which is why the callback may update views directly.
        ApiClient.createApi(getContext().getApplicationContext(), mobileNo).post_Email_SendOtp().enqueue(cb);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                // The cast assumes the parent is a VerificationBottomSheetFragment.
                if (getParentFragment() != null) {
                    ((VerificationBottomSheetFragment) getParentFragment()).dismissDialog();
                }
                break;
            case R.id.proceed:
                if (utils.isNetworkAvailable(getActivity())) {
                    // The checked exceptions are declared by sendOtp; each is only printed, and
                    // the page switch below still happens.
                    try {
                        sendOtp();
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
                    // Runs straight after enqueuing, passing 1 and the email, so the OTP page
                    // appears while the request is still in flight.
                    if (getParentFragment() != null) {
                        ((VerificationBottomSheetFragment) getParentFragment()).showOtpFragment(1, email);
                    }
                } else {
                    // Without a connection no request is made, and the user stays on this page.
                    errorView.setVisibility(View.VISIBLE);
                    errorView.setText("Error connecting. Check Internet & Retry");
                }
                break;
        }
    }
}
