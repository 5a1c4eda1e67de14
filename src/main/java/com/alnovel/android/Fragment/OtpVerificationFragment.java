/*
 * Runs the six-box one-time-code screen of mobile verification. Digits typed into the boxes or
 * passed to autoFillOtp reach verifyOtp, which checks that there are six of them and calls
 * submitOtp. submitOtp posts the code with the host's enteredMobileNo, and its callback branches
 * on the server's success code. Resend goes through resendOtp, which restarts a 30-second
 * countdown that resendCount limits. Methods share state through the visibility of progressBar,
 * which marks a verification in flight, through retryMode, which showError sets to pick what Retry
 * re-runs, and through resendTimer. The host activity must be a MobileVerificationActivity, since
 * many calls cast getActivity() to it.
 */
package com.alnovel.android.Fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alnovel.android.ApiClient;
import com.alnovel.android.BaseActivity;
import com.alnovel.android.MobileVerificationActivity;
import com.alnovel.android.NewSignUpActivity;
import com.alnovel.android.R;
import com.alnovel.android.RetrofitApisClass;
import com.alnovel.android.Util.Utils;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import models.Mob_Ver;
import models.mob_ver_otp;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles clicks on the next, resend, retry and edit views, and also on each code box. The boxes
 * have no case in onClick, so their clicks do nothing there.
 */
public class OtpVerificationFragment extends Fragment implements View.OnClickListener {
    /**
     * Last keyboard state seen by the global layout listener. It starts false, so the first
     * "shown" layout swaps the header images.
     */
    boolean keyboardVisible = false;
    TextView subtitleText;
    public ImageView logoImage;
    RelativeLayout rootLayout;
    ImageView nextButton;
    TextView errorText, counterText;
    EditText otpBox1, otpBox2, otpBox3, otpBox4, otpBox5, otpBox6;
    ScrollView scrollView;
    /**
     * Number of countdowns started so far. startResendCountdown only runs a new one while this is
     * at most 4.
     */
    TextView errorBannerText;int resendCount=0;
    Utils utils;
    ImageView editIcon;
    ImageView smallImage;
    /**
     * Created once in onCreate and reused by both dialog methods, which replace its arguments
     * before each show.
     */
    BaseBottomSheetDialogFragment otpDialog;
    InputMethodManager inputMethodManager;
    TextView enterOtpText;
    /**
     * Holds at most one live countdown. Each new start cancels the previous one, and it is also
     * cancelled on view destroy, on errors, before a dialog and on auto-fill.
     */
    CountDownTimer resendTimer;
    ProgressBar progressBar;
    RelativeLayout topErrorLayout;
    TextView retryText;
    TextView resendOtpText;
    RelativeLayout progressBarLayout;
    Typeface myriadFont, myriadRegularFont;
    View fragmentView;
    /**
     * 1 makes Retry call verifyOtp, and any other value makes it call resendOtp. The default is 0
     * and only showError changes it.
     */
    int retryMode=0;

    /**
     * Sends an "OTPNotAutoRead" tracking event with the device id, the SIM and network country
     * codes, the number and the current epoch milliseconds. Any exception from the tracking call
     * is printed and swallowed, so the sign-up flow that calls this is never interrupted.
     */
    public void logOtpNotAutoRead(Context ctx, String numberToFetch){

        Map<String, Object>map=new HashMap<>();
        Utils utils=new Utils();

        map.put("event_name","OTPNotAutoRead");
        map.put("andrId",utils.getAndroidId(ctx));
        map.put("simInfo",getSimInfo(ctx));
        map.put("mobile_no",numberToFetch);
        map.put("time_at",System.currentTimeMillis());

        try {
            new RetrofitApisClass().trackEvents(ctx,map);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog exists before any view does, so showOtpDialog can use it as soon as a
        // callback arrives.
        otpDialog = new BaseBottomSheetDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        fragmentView = inflater.inflate(R.layout.fragment_enter_otp, container, false);
        // utils must be set before initViews, which uses it to style the prompt text.
        utils = new Utils();
        initViews();
        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        // Stops the countdown so its tick and finish callbacks no longer update views of a view
        // hierarchy that is being torn down.
        if(resendTimer!=null){
            resendTimer.cancel();
        }
        super.onDestroyView();
    }


    /**
     * Joins the six boxes without trimming and posts the result with the host's number. The reply
     * arrives asynchronously, and verifyOtp shows the spinner right after this returns. Success
     * code 1 moves on to sign-up, -1 opens the dialog, -10 shows a lockout message, -2 shows an
     * invalid-code message, and anything else shows the error banner.
     */
    public void submitOtp() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        String otpStr= otpBox1.getText().toString()+otpBox2.getText().toString()+otpBox3.getText().toString()
                +otpBox4.getText().toString()+otpBox5.getText().toString()+otpBox6.getText().toString();

        // Uses the application context to build the client.
        ApiClient.createApi(getContext().getApplicationContext(),"")
                .post_Mob_Ver_Otp(((MobileVerificationActivity)getActivity()).enteredMobileNo,otpStr)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, Throwable t) {
                        // A network failure shows the banner in retry mode 1, so Retry resubmits
                        // the code. The next line then hides the resend link that showError just
                        // made visible.
                        if (getActivity() != null) {
                            showError(((BaseActivity)getActivity()).errorSubMessage(t),1,1);
                        }
                        resendOtpText.setVisibility(View.GONE);
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        if (response.isSuccessful()) {
                            // 1 means the code was accepted, but the screen only moves on when no
                            // bottom sheet is open.
                            if (((mob_ver_otp) response.body()).getSuccess() == 1) {
                                // move to user profile screen
                                if(getActivity()!=null) {
                                    if (!((BaseActivity) getActivity()).isBottomSheetShown()) {
                                        // Hides the keyboard before switching screens. The number
                                        // and the token from the response go to the sign-up screen
                                        // as extras.
                                        inputMethodManager.hideSoftInputFromWindow(fragmentView.getWindowToken(), 0);
                                        Intent intent = new Intent(getActivity(), NewSignUpActivity.class);
                                        intent.putExtra("mobile_no", ((MobileVerificationActivity) getActivity()).enteredMobileNo);
                                        intent.putExtra("mobVerToken", ((mob_ver_otp) response.body()).getMobVerToken());
                                        startActivity(intent);
                                        // finish() only requests the close, so the host is still
                                        // reachable for the smsReceived check below.
                                        getActivity().finish();
                                        // The event is logged only when the host records that the
                                        // SMS was not received, meaning the code came in by hand.
                                        if(!((MobileVerificationActivity)getActivity()).smsReceived){
                                            logOtpNotAutoRead(getActivity().getApplicationContext(),((MobileVerificationActivity)getActivity()).enteredMobileNo);
                                        }
                                    }
                                    else
                                    {
                                        // A bottom sheet is already open, so this swaps the
                                        // spinner back to the next button to let the user submit
                                        // again.
                                        progressBar.setVisibility(View.GONE);
                                        nextButton.setVisibility(View.VISIBLE);
                                    }
                                }
                                } else if (((mob_ver_otp) response.body()).getSuccess() == -1) {

                                // isAdded is checked as well because showOtpDialog needs the
                                // activity's fragment manager.
                                if(getActivity()!=null && OtpVerificationFragment.this.isAdded() ) {
                                    showOtpDialog(((MobileVerificationActivity)getActivity()).enteredMobileNo);
                                }

                            } else if (((mob_ver_otp) response.body()).getSuccess() == -10){

                                // The server returns how long the lockout lasts. The formatted
                                // time is lower-cased and put into the message.
                                String timeStr=new Utils().formatTime(((mob_ver_otp)response.body()).getTime());

                                // Hides both the resend link and the countdown, so nothing can be
                                // requested during the lockout.
                                if (errorText != null && progressBar!=null) {
                                    errorText.setVisibility(View.VISIBLE);
                                    errorText.setText("No. of attempts exceeded. Please retry after " + timeStr.toLowerCase() + ".");
                                    progressBar.setVisibility(View.GONE);
                                    nextButton.setVisibility(View.VISIBLE);
                                    resendOtpText.setVisibility(View.GONE);
                                    progressBarLayout.setVisibility(View.GONE);
                                    scrollToBottom();
                                }
                            }
                            else if (((mob_ver_otp) response.body()).getSuccess() == -2) {
                                // error in otp
                                if (errorText != null && progressBar!=null) {
                                    errorText.setVisibility(View.VISIBLE);
                                    errorText.setText("Enter a valid OTP");
                                    progressBar.setVisibility(View.GONE);
                                    nextButton.setVisibility(View.VISIBLE);
                                    // The resend link is only shown when no countdown is running,
                                    // so a running countdown is not replaced by the link.
                                    if(progressBarLayout !=null && progressBarLayout.getVisibility()!=View.VISIBLE) {
                                        resendOtpText.setVisibility(View.VISIBLE);
                                    }
                                    scrollToBottom();
                                }

                            }

                            else{
                                // -99 shows the server's own message, and every other code shows
                                // the generic sub-heading. Both go through showError in mode 1.
                                String errorSub=null;
                                if(isAdded()) {
                                    errorSub = getResources().getString(R.string.errorSubHeading);

                                    if(((mob_ver_otp)response.body()).getSuccess()==-99){
                                        errorSub=((mob_ver_otp) response.body()).getMessage();
                                    }

                                    showError(errorSub,1,1);
                                }
                            // Runs whether or not the fragment is still attached, and undoes the
                            // link that showError shows.
                            resendOtpText.setVisibility(View.GONE);

                        }

                        }
                        else {
                            // A non-2xx reply gets the generic banner without its body being read.
                            String errorSub=null;
                            if(isAdded()) {
                                errorSub = getResources().getString(R.string.errorSubHeading);
                                showError(errorSub,1,1);
                            }
                            resendOtpText.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * Does nothing if a bottom sheet is already open, so dialogs never stack. It stops the
     * countdown, then shows the shared dialog with "from" 23 and the number. The dialog is not
     * cancelable, so it cannot be dismissed by back or outside touch.
     */
    public void showOtpDialog(String mobNo){
        if(getActivity()!=null) {
            if(!((BaseActivity)getActivity()).isBottomSheetShown()) {

                if(resendTimer!=null){
                    resendTimer.cancel();
                }

                Bundle bundle = new Bundle();
                bundle.putInt("from", 23);
                bundle.putString("mob_no", mobNo);
                otpDialog.setArguments(bundle);
                otpDialog.setCancelable(false);
                otpDialog.show(getActivity().getSupportFragmentManager(), otpDialog.getTag());
            }
        }
    }

    /**
     * Asks the server to send a new code to the host's number. Code 1 needs no further work
     * because resendOtp has already started the countdown. -1 opens the dialog, -10 shows the
     * lockout, and other codes show the banner in mode 2, so Retry calls resendOtp again.
     */
    public void requestResendOtp() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        ApiClient.createApi(getContext().getApplicationContext(),"")
                .post_Mob_Ver_ResOtp(((MobileVerificationActivity)getActivity()).enteredMobileNo)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, Throwable t) {
                        if (getActivity() != null) {
                            // Mode 2 makes Retry re-run resendOtp rather than resubmit the code.
                            showError(((BaseActivity)getActivity()).errorSubMessage(t),1,2);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        if (response.isSuccessful()) {
                            if (((Mob_Ver) response.body()).getSuccess() == 1) {

                            } else if (((Mob_Ver) response.body()).getSuccess() == -1) {

                                if(getActivity()!=null) {
                                    showOtpDialog(((MobileVerificationActivity)getActivity()).enteredMobileNo);
                                    }
                                }
                             else if (((Mob_Ver) response.body()).getSuccess() == -10){

                                    // Same lockout handling as in submitOtp, but using the time
                                    // from this reply.
                                    String timeStr=new Utils().formatTime(((Mob_Ver)response.body()).getTime());

                                if (errorText != null && progressBar!=null) {
                                    errorText.setVisibility(View.VISIBLE);
                                    errorText.setText("No. of attempts exceeded. Please retry after " + timeStr.toLowerCase() + ".");
                                    progressBar.setVisibility(View.GONE);
                                    nextButton.setVisibility(View.VISIBLE);
                                    resendOtpText.setVisibility(View.GONE);
                                    progressBarLayout.setVisibility(View.GONE);
                                    scrollToBottom();
                                }
                            }


                            else{
                                String errorSub=null;
                                if(isAdded()){
                                    errorSub=getResources().getString(R.string.errorSubHeading);

                                    // -99 swaps the generic sub-heading for the server's message.
                                    if(((Mob_Ver)response.body()).getSuccess()==-99){
                                        errorSub=((Mob_Ver) response.body()).getMessage();
                                    }

                                    showError(errorSub,1,2);
                                }

                            }

                        }
                        else{
                            // Non-2xx replies show the generic banner in mode 2.
                            String errorSub=null;
                            if(isAdded()){
                                errorSub=getResources().getString(R.string.errorSubHeading);
                                showError(errorSub,1,2);
                            }

                        }
                    }
                });
    }

    /**
     * Clears the inline error, then takes one of three paths. If the host flags wrongOtp as 1, it
     * opens the dialog and sends nothing. If the trimmed code is not six characters long, it shows
     * the inline error. Otherwise it submits. For example, boxes holding "1","2","","4","5","6"
     * join to "12456" (length 5) and only the error appears.
     */
    public void verifyOtp() {
        errorText.setVisibility(View.GONE);
        if (getActivity() != null) {
            if (((MobileVerificationActivity)getActivity()).wrongOtp==1){
                showOtpDialog(((MobileVerificationActivity)getActivity()).enteredMobileNo);
            }
            else {
                if (otpBox1 != null) {
                    String otpStr= otpBox1.getText().toString().trim()+otpBox2.getText().toString().trim()+otpBox3.getText().toString().trim()
                            +otpBox4.getText().toString().trim()+otpBox5.getText().toString().trim()+otpBox6.getText().toString().trim();
                    if (otpStr.isEmpty() || otpStr.length() != 6) {
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText("Enter a valid OTP");
                        scrollToBottom();
                    } else {
                            // With a bottom sheet open, nothing is sent and the button stays as it
                            // is.
                            if(!((BaseActivity)getActivity()).isBottomSheetShown()) {
                                try {
                                    submitOtp();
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
                                // The spinner goes up after the request is queued. Its visibility
                                // is the in-flight flag that resendOtp and autoFillOtp check.
                                progressBar.setVisibility(View.VISIBLE);
                                nextButton.setVisibility(View.GONE);
                            }

                    }

                }
            }
        }
        }


    /**
     * Ignored while a verification is in flight, that is, while the spinner is visible. Otherwise
     * it empties all six boxes, which fires each box's watcher and hides the inline error. Then it
     * requests a new code: through the resend API when the host's verificationState is 1, or else
     * through the host's full send. Finally it restarts the countdown and SMS listening.
     */
    public void resendOtp() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        if (progressBar.getVisibility() != View.VISIBLE) {
            otpBox1.setText("");
            otpBox2.setText("");
            otpBox3.setText("");
            otpBox4.setText("");
            otpBox5.setText("");
            otpBox6.setText("");
                if(getActivity()!=null) {
                    if (((MobileVerificationActivity)getActivity()).verificationState == 1) {
                        try {
                            requestResendOtp();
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

                    else{
                        ((MobileVerificationActivity)getActivity()).sendMobileVerification(((MobileVerificationActivity)getActivity()).enteredMobileNo);
                    }

                    // The banner is only animated away when it is visible and already laid out
                    // with a height.
                    if(topErrorLayout.getVisibility()==View.VISIBLE && topErrorLayout.getHeight()>0){
                        Utils.hideWithAnimation(getActivity(),topErrorLayout,getResources().getDimension(2131165288));
                    }

                    resendOtpText.setVisibility(View.GONE);
                    progressBarLayout.setVisibility(View.VISIBLE);
                    // Each call adds one to resendCount, so once the fifth countdown has run the
                    // resend link stays hidden.
                    startResendCountdown();
                    ((MobileVerificationActivity)getActivity()).registerSmsReceiver();

                    // The SMS retriever is restarted only when the host's smsStatus is -1 or 0.
                    if(((MobileVerificationActivity)getActivity()).smsStatus==-1 || ((MobileVerificationActivity)getActivity()).smsStatus==0 ) {
                        ((MobileVerificationActivity) getActivity()).startSmsRetriever3();
                    }

                }

        }

    }

    @Override
    public void onClick(View view) {
        // The code boxes also use this listener, but they fall through the switch without any
        // effect.
        switch (view.getId()) {
            case R.id.next:
                verifyOtp();
                break;

            case R.id.resendOTP:
                try {
                    resendOtp();
                } catch (CertificateException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (KeyStoreException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                }
                break;

            case R.id.edit:
                // Asks the host to open bottom sheet 2.
                if(getActivity()!=null){
                    ((MobileVerificationActivity)getActivity()).showBottomSheet(2);
                }
                break;

            case R.id.retry:
                // Retry first hides the banner and the resend link, then repeats the failed action
                // chosen by retryMode.
                if(topErrorLayout.getVisibility()==View.VISIBLE && topErrorLayout.getHeight()>0){
                    Utils.hideWithAnimation(getActivity(),topErrorLayout,getResources().getDimension(2131165288));
                }
                resendOtpText.setVisibility(View.GONE);
                if(retryMode==1){
                    verifyOtp();
                }
                else{
                    try {
                        resendOtp();
                    } catch (CertificateException e) {
                        e.printStackTrace();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (KeyStoreException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (KeyManagementException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }}

        /**
         * A box holding exactly one character gets the red background and any other box the plain
         * one. So on touch, filled boxes stay highlighted alongside the touched box.
         */
        void highlightOtpBox(EditText et){
            if(et!=null && et.getText().toString().length()==1){
                et.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_red));
            }
            else{
                et.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg));
            }
        }

    /**
     * Returns the SIM country code and the network country code joined by ", ", for the tracking
     * event.
     */
    public String getSimInfo(Context ctx){

        TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String sim1 = manager.getSimCountryIso();
        String sim2 = manager.getNetworkCountryIso();
        String info=sim1+", "+sim2;
        return info;
    }

    /**
     * Runs only while resendCount is at most 4. It hides the resend link, shows the countdown,
     * then restarts a 30 s timer that ticks every second. Counting the first run from initViews
     * plus four resends: resendCount goes 0→1 up to 4→5. The first four finishes reveal the link,
     * and the fifth finishes with 5 > 4, so the link stays hidden.
     */
    public void startResendCountdown() {

        if(resendCount<=4) {

            resendOtpText.setVisibility(View.GONE);
            progressBarLayout.setVisibility(View.VISIBLE);
                if(resendTimer!=null){
                    resendTimer.cancel();
                }
                // Cancelling first means two timers never write to counterText at once.
                resendTimer = new CountDownTimer(30000, 1000) {
                    @Override
                    public void onTick(long remainTime) {

                        if (fragmentView != null) {
                            // Integer division drops the remainder, so 12800 ms left shows "12".
                            String sec = String.valueOf(remainTime / 1000);
                            counterText.setText(sec);
                        }
                    }

                    @Override
                    public void onFinish() {
                        if (fragmentView != null) {

                            // resendCount has already been incremented by the time this runs, so
                            // the countdown started at count 4 ends hidden.
                            if(resendCount<=4) {
                                resendOtpText.setVisibility(View.VISIBLE);
                                progressBarLayout.setVisibility(View.GONE);
                            }
                            else{
                                resendOtpText.setVisibility(View.GONE);
                                progressBarLayout.setVisibility(View.GONE);
                            }
                        }
                    }
                }.start();
                resendCount++;
            }
        else{
            // Past the limit, no countdown runs and neither the link nor the counter is shown.
            resendOtpText.setVisibility(View.GONE);
            progressBarLayout.setVisibility(View.GONE);
        }
    }


        /**
         * Must run after fragmentView is inflated and utils is set. It binds the views, loads the
         * fonts and the keyboard service, and attaches the click, text, key and touch handlers to
         * each box. It puts focus on the first box, watches for keyboard changes, sets the prompt,
         * and starts the first countdown.
         */
        public void initViews () {
            logoImage = fragmentView.findViewById(R.id.img);
            rootLayout = fragmentView.findViewById(R.id.rootlayout);
            nextButton = fragmentView.findViewById(R.id.next);
            otpBox1 = fragmentView.findViewById(R.id.et1);
            otpBox2 = fragmentView.findViewById(R.id.et2);
            otpBox3 = fragmentView.findViewById(R.id.et3);
            otpBox4 = fragmentView.findViewById(R.id.et4);
            otpBox5 = fragmentView.findViewById(R.id.et5);
            otpBox6 = fragmentView.findViewById(R.id.et6);
            errorText = fragmentView.findViewById(R.id.error);
            subtitleText = fragmentView.findViewById(R.id.text_2);
            editIcon = fragmentView.findViewById(R.id.edit);
            topErrorLayout = fragmentView.findViewById(R.id.top_error_layout);
            resendOtpText = fragmentView.findViewById(R.id.resendOTP);
            progressBarLayout = fragmentView.findViewById(R.id.prog_bar_layout);
            scrollView = fragmentView.findViewById(R.id.scrollview);
            progressBar = fragmentView.findViewById(R.id.ProgressBar);
            counterText = fragmentView.findViewById(R.id.counter);
            errorBannerText = fragmentView.findViewById(R.id.error_banner);
            enterOtpText = fragmentView.findViewById(R.id.enterotptext);
            retryText = fragmentView.findViewById(R.id.retry);
            smallImage=fragmentView.findViewById(R.id.small_img);
            myriadRegularFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriadregular.ttf");
            myriadFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriad.ttf");
            inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            resendOtpText.setOnClickListener(this);
            nextButton.setOnClickListener(this);
            retryText.setOnClickListener(this);
            editIcon.setOnClickListener(this);
            otpBox1.requestFocus();
            otpBox1.setTypeface(myriadFont);
            otpBox2.setTypeface(myriadFont);
            otpBox3.setTypeface(myriadFont);
            otpBox4.setTypeface(myriadFont);
            otpBox5.setTypeface(myriadFont);
            otpBox6.setTypeface(myriadFont);
            resendOtpText.setTypeface(myriadFont);

            // Fires on every layout pass. keyboardVisible makes the header swap only once per
            // change in keyboard state.
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    Rect r = new Rect();
                    rootLayout.getWindowVisibleDisplayFrame(r);
                    int screenHeight = rootLayout.getRootView().getHeight();

                    // r.bottom is the position above soft keypad or device button.

                    int keypadHeight = screenHeight - (r.bottom - r.top);


                    // keyboard counts as shown when it covers more than a third of the screen
                    boolean isKeyboardShown = keypadHeight > screenHeight / 3;

                    // keyboardVisible so that the views are switched only once per change
                    if (isKeyboardShown && !keyboardVisible) {
                        keyboardVisible = true;

                        // The large logo and the subtitle give way to the small image while the
                        // keyboard takes space.
                        subtitleText.setVisibility(View.GONE);
                        logoImage.setVisibility(View.GONE);
                        smallImage.setVisibility(View.VISIBLE);

                    } else if (!isKeyboardShown && keyboardVisible) {
                        subtitleText.setVisibility(View.VISIBLE);
                        logoImage.setVisibility(View.VISIBLE);
                        smallImage.setVisibility(View.GONE);
                        keyboardVisible = false;
                    }
                }

            });

            otpBox1.addTextChangedListener  (new OtpTextWatcher(otpBox1));
            otpBox2.addTextChangedListener(new OtpTextWatcher(otpBox2));
            otpBox3.addTextChangedListener(new OtpTextWatcher(otpBox3));
            otpBox4.addTextChangedListener(new OtpTextWatcher(otpBox4));
            otpBox5.addTextChangedListener(new OtpTextWatcher(otpBox5));
            otpBox6.addTextChangedListener(new OtpTextWatcher(otpBox6));

            otpBox1.setOnKeyListener  (new OtpKeyListener(otpBox1));
            otpBox2.setOnKeyListener(new OtpKeyListener(otpBox2));
            otpBox3.setOnKeyListener(new OtpKeyListener(otpBox3));
            otpBox4.setOnKeyListener(new OtpKeyListener(otpBox4));
            otpBox5.setOnKeyListener(new OtpKeyListener(otpBox5));
            otpBox6.setOnKeyListener(new OtpKeyListener(otpBox6));

            otpBox1.setOnTouchListener(new OtpTouchListener());
            otpBox2.setOnTouchListener(new OtpTouchListener());
            otpBox3.setOnTouchListener(new OtpTouchListener());
            otpBox4.setOnTouchListener(new OtpTouchListener());
            otpBox5.setOnTouchListener(new OtpTouchListener());
            otpBox6.setOnTouchListener(new OtpTouchListener());

            otpBox1.setOnClickListener(this);
            otpBox2.setOnClickListener(this);
            otpBox3.setOnClickListener(this);
            otpBox4.setOnClickListener(this);
            otpBox5.setOnClickListener(this);
            otpBox6.setOnClickListener(this);

            if (getActivity() != null) {
                ((MobileVerificationActivity) getActivity()).backNavigationEnabled = true;
            }


            // Posted so the scroll runs after the first layout, when the scroll view knows its
            // full height.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            });

            // The first countdown starts as soon as the screen is built, so resendCount is 1 after
            // this.
            startResendCountdown();

            subtitleText.setTypeface(myriadFont);

            if (getActivity() != null) {
                String enterOtpStr = "Enter OTP sent to " + ((MobileVerificationActivity) getActivity()).enteredMobileNo;
                // "Enter OTP sent to " is 18 characters long, so the styled range covers only the
                // number. For a 10-digit number it runs from 18 to 28.
                enterOtpText.setText(utils.styleSubstring(enterOtpStr, 18, 18 + ((MobileVerificationActivity) getActivity()).enteredMobileNo.length(),
                        getActivity().getResources().getColor(R.color.colorPrimaryText), myriadFont, 1));
            }

            scrollToBottom();
        }

    /**
     * Only a six-character numeric code is written into the boxes, one digit each, after the
     * countdown and the link are hidden and the timer stopped. Each setText fires that box's
     * watcher and moves focus forward. verifyOtp then runs whenever no verification is in flight,
     * even for a rejected code, in which case it reports whatever the boxes hold.
     */
    public void autoFillOtp(String otp) {

            Utils utils=new Utils();
            if(otp!=null && otp.length()==6 && utils.isNumeric(otp)) {
                      if(otpBox1!=null) {

                          // Both branches hide the countdown and the resend link.
                          if(resendCount<=4) {
                              progressBarLayout.setVisibility(View.GONE);
                              resendOtpText.setVisibility(View.GONE);
                          }
                          else{
                              resendOtpText.setVisibility(View.GONE);
                              progressBarLayout.setVisibility(View.GONE);
                          }

                          if(resendTimer!=null){
                            resendTimer.cancel();
                          }

                          otpBox1.setText("" + otp.charAt(0));
                          otpBox2.setText("" + otp.charAt(1));
                          otpBox3.setText("" + otp.charAt(2));
                          otpBox4.setText("" + otp.charAt(3));
                          otpBox5.setText("" + otp.charAt(4));
                          otpBox6.setText("" + otp.charAt(5));

                      }
            }

            // Skips starting a second verification while one is already in flight.
            if(progressBar!=null && progressBar.getVisibility()!=View.VISIBLE) {
                verifyOtp();
            }
    }

    /**
     * Waits 300 ms on a background thread, then scrolls to the bottom on the UI thread. Views just
     * made visible, such as the inline error, have time to lay out first, so the scroll can reach
     * them. It does nothing if the fragment has lost its activity or view.
     */
    void scrollToBottom() {
        new Thread() {
            @Override
            public void run() {
                try {
                    sleep(300);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (scrollView != null) {
                                    scrollView.fullScroll(View.FOCUS_DOWN);
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Attached to one box. It hides the inline error on any change. When the box gets one
     * character, it moves focus to the next box and turns this box red. When the box holds two
     * characters, it keeps the first and pushes the second into the next box.
     */
    public class OtpTextWatcher implements TextWatcher {
        private View boundView;

        private OtpTextWatcher(View boundView) {
            this.boundView = boundView;
        }

        @Override
        public void afterTextChanged(Editable Anystring) {

        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int start,
                                      int before, int count) {
        }

        @Override
        public void onTextChanged(CharSequence arg0, int start, int before,
                                  int count) {

            if(errorText!=null) {
                if (errorText.getVisibility() == View.VISIBLE) {
                    errorText.setVisibility(View.GONE);
                }
            }

            String str = arg0.toString();
            // Example: box 2 holds "4" and the user types "7", giving "47". Box 2 is set to "4"
            // and box 3 to "7". Those setText calls re-enter this watcher and briefly move focus
            // further ahead, but the explicit requestFocus leaves focus on box 3, with the caret
            // at its end.
            switch (boundView.getId()) {

                case R.id.et1:

                    // Box 1 turns red on every change, including when it is cleared. The other
                    // boxes only turn red when they receive one character.
                    otpBox1.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_red));
                    if (str.length() == 1) {
                        otpBox2.requestFocus();
                    } else if (str.length() == 2) {
                       otpBox1.setText(""+arg0.charAt(0));
                       otpBox2.setText(""+arg0.charAt(1));
                        otpBox2.requestFocus();
                        otpBox2.setSelection(otpBox2.length());
                    }
                    break;
                case R.id.et2:
                    if (str.length() == 1) {
                        otpBox3.requestFocus();
                        otpBox2.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_red));
                    }
                    else if (str.length() == 2) {
                        otpBox2.setText(""+arg0.charAt(0));
                        otpBox3.setText(""+arg0.charAt(1));
                        otpBox3.requestFocus();
                        otpBox3.setSelection(otpBox3.length());
                    }

                    break;
                case R.id.et3:
                    if (str.length() == 1) {
                        otpBox4.requestFocus();
                        otpBox3.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.edittext_bg_red));
                    }
                    else if (str.length() == 2) {
                        otpBox3.setText(""+arg0.charAt(0));
                        otpBox4.setText(""+arg0.charAt(1));
                        otpBox4.requestFocus();
                        otpBox4.setSelection(otpBox4.length());
                    }

                    break;
                case R.id.et4:
                    if (str.length() == 1) {
                        otpBox5.requestFocus();
                        otpBox4.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.edittext_bg_red));
                    }
                    else if (str.length() == 2) {
                        otpBox4.setText(""+arg0.charAt(0));
                        otpBox5.setText(""+arg0.charAt(1));
                        otpBox5.requestFocus();
                        otpBox5.setSelection(otpBox5.length());
                    }

                    break;
                case R.id.et5:
                    if (str.length() == 1) {
                        otpBox6.requestFocus();
                        otpBox5.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.edittext_bg_red));
                    }
                    else if (str.length() == 2) {
                        otpBox5.setText(""+arg0.charAt(0));
                        otpBox6.setText(""+arg0.charAt(1));
                        otpBox6.requestFocus();
                        otpBox6.setSelection(otpBox6.length());
                    }

                    break;
                case R.id.et6:
                    // Box 6 has no next box, so one character just keeps the caret at its end and
                    // turns the box red.
                    if (str.length() == 1) {
                        otpBox6.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.edittext_bg_red));
                        otpBox6.setSelection(otpBox6.length());
                    }

                   break;
            }
        }


    }

    /**
     * On delete key-down in an empty box, it moves focus and the red highlight back to the
     * previous box, with the caret at its end. Returning false lets the box's own delete handling
     * still run. Box 1 has no previous box and is left alone.
     */
    class OtpKeyListener implements View.OnKeyListener {
        View boundView;

        private OtpKeyListener(View boundView) {
            this.boundView = boundView;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                    if (v instanceof EditText) {
                        // on delete in an empty box, move focus back to the previous box
                        switch (v.getId()) {
                            case R.id.et1:
                                break;
                            case R.id.et2:
                                if (((EditText) v).getText().toString().length() == 0) {
                                    otpBox1.requestFocus();
                                    otpBox1.setSelection(otpBox1.length());
                                    otpBox1.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_red));
                                    otpBox2.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg));
                                }
                                break;
                            case R.id.et3:
                                if (((EditText) v).getText().toString().length() == 0) {
                                    otpBox2.requestFocus();
                                    otpBox2.setSelection(otpBox2.length());
                                    otpBox2.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_red));
                                    otpBox3.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg));
                                }
                                break;
                            case R.id.et4:
                                if (((EditText) v).getText().toString().length() == 0) {
                                    otpBox3.requestFocus();
                                    otpBox3.setSelection(otpBox3.length());
                                    otpBox3.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_red));
                                    otpBox4.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg));
                                }
                                break;
                            case R.id.et5:
                                if (((EditText) v).getText().toString().length() == 0) {
                                    otpBox4.requestFocus();
                                    otpBox4.setSelection(otpBox4.length());
                                    otpBox4.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_red));
                                    otpBox5.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg));
                                }
                                break;
                            case R.id.et6:
                                if (((EditText) v).getText().toString().length() == 0) {
                                    otpBox5.requestFocus();
                                    otpBox5.setSelection(otpBox5.length());
                                    otpBox5.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_red));
                                    otpBox6.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg));
                                }
                                break;
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * Handles every touch action on a box without filtering by type. It focuses the touched box,
     * puts the caret at its end, and turns it red, then recolors the other five boxes according to
     * whether each holds one character. Returning false leaves the normal touch handling in place.
     */
    class OtpTouchListener implements View.OnTouchListener
    {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (v.getId()) {
                    case R.id.et1:
                        OtpVerificationFragment.this.otpBox1.requestFocus();
                        OtpVerificationFragment.this.otpBox1.setSelection(otpBox1.length());
                        OtpVerificationFragment.this.otpBox1.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_red));
                        highlightOtpBox(otpBox2);
                        highlightOtpBox(otpBox3);
                        highlightOtpBox(otpBox4);
                        highlightOtpBox(otpBox5);
                        highlightOtpBox(otpBox6);
                        break;
                    case R.id.et2:
                        OtpVerificationFragment.this.otpBox2.requestFocus();
                        OtpVerificationFragment.this.otpBox2.setSelection(otpBox2.length());
                        OtpVerificationFragment.this.otpBox2.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_red));
                        highlightOtpBox(otpBox1);
                        highlightOtpBox(otpBox3);
                        highlightOtpBox(otpBox4);
                        highlightOtpBox(otpBox5);
                        highlightOtpBox(otpBox6);
                        break;
                    case R.id.et3:
                        OtpVerificationFragment.this.otpBox3.requestFocus();
                        OtpVerificationFragment.this.otpBox3.setSelection(otpBox3.length());
                        OtpVerificationFragment.this.otpBox3.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_red));
                        highlightOtpBox(otpBox1);
                        highlightOtpBox(otpBox2);
                        highlightOtpBox(otpBox4);
                        highlightOtpBox(otpBox5);
                        highlightOtpBox(otpBox6);
                        break;
                    case R.id.et4:
                        OtpVerificationFragment.this.otpBox4.requestFocus();
                        OtpVerificationFragment.this.otpBox4.setSelection(otpBox4.length());
                        OtpVerificationFragment.this.otpBox4.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_red));
                        highlightOtpBox(otpBox1);
                        highlightOtpBox(otpBox2);
                        highlightOtpBox(otpBox3);
                        highlightOtpBox(otpBox5);
                        highlightOtpBox(otpBox6);
                        break;
                    case R.id.et5:
                        OtpVerificationFragment.this.otpBox5.requestFocus();
                        OtpVerificationFragment.this.otpBox5.setSelection(otpBox5.length());
                        OtpVerificationFragment.this.otpBox5.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_red));
                        highlightOtpBox(otpBox1);
                        highlightOtpBox(otpBox2);
                        highlightOtpBox(otpBox3);
                        highlightOtpBox(otpBox4);
                        highlightOtpBox(otpBox6);
                        break;
                    case R.id.et6:
                        OtpVerificationFragment.this.otpBox6.requestFocus();
                        OtpVerificationFragment.this.otpBox6.setSelection(otpBox6.length());
                        OtpVerificationFragment.this.otpBox6.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_red));
                        highlightOtpBox(otpBox1);
                        highlightOtpBox(otpBox2);
                        highlightOtpBox(otpBox3);
                        highlightOtpBox(otpBox4);
                        highlightOtpBox(otpBox5);
                        break;
                }
               return false;
            }
        }

    /**
     * Shows the top banner with msg and animates it in, records mode into retryMode for the Retry
     * button, and stops the countdown in favour of the resend link. hideRetry 0 hides Retry, the
     * link and the countdown, and any other value shows Retry. Every caller in this class passes
     * 1. It always ends by swapping the spinner back to the next button.
     */
    public void showError(String msg,int hideRetry, int mode){
            if(topErrorLayout!=null) {
                topErrorLayout.setVisibility(View.VISIBLE);
                errorBannerText.setText(msg);
                if(topErrorLayout!=null) {
                    Utils.showWithAnimation(getActivity(),topErrorLayout,getResources().getDimension(2131165288));
                    }
                }

            retryMode=mode;

            if(resendTimer!=null)
            {
                resendTimer.cancel();
            }
            if(progressBarLayout!=null){
                progressBarLayout.setVisibility(View.GONE);
                resendOtpText.setVisibility(View.VISIBLE);
            }

        // Runs after the link was shown above, so hideRetry 0 removes it again.
        if(hideRetry==0){
            if(retryText!=null){
                retryText.setVisibility(View.GONE);
                resendOtpText.setVisibility(View.GONE);
                progressBarLayout.setVisibility(View.GONE);
            }
        }
        else{
            if(retryText!=null) {
                retryText.setVisibility(View.VISIBLE);
            }
        }
        // Clearing the spinner also clears the in-flight flag, so resend and auto-fill work again.
        progressBar.setVisibility(View.GONE);
        nextButton.setVisibility(View.VISIBLE);
    }


    /**
     * Same as showOtpDialog except that the dialog's "from" argument is 155. It also skips when a
     * bottom sheet is open and stops the countdown first.
     */
    public void showAltOtpDialog(String mobNo){
        if(getActivity()!=null) {
            if(!((BaseActivity)getActivity()).isBottomSheetShown()) {

                if(resendTimer!=null){
                    resendTimer.cancel();
                }

                Bundle bundle = new Bundle();
                bundle.putInt("from", 155);
                bundle.putString("mob_no", mobNo);
                otpDialog.setArguments(bundle);
                otpDialog.setCancelable(false);
                otpDialog.show(getActivity().getSupportFragmentManager(), otpDialog.getTag());
            }
        }
    }
}
