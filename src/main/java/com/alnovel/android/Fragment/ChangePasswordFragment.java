/*
 * Runs a bottom-sheet form that changes the signed-in user's password and shows the result in
 * place. onCreateView inflates the form and initViews binds the views and text watchers. A
 * debounced click on verify runs validateAndSubmit, whose local checks gate changePassword. That
 * method sends an asynchronous Retrofit request and maps the returned success code to a field
 * error, a general error or the success overlay. While a request is in flight the progress bar
 * replaces the verify button and the dialog cannot be cancelled, and each failure path restores
 * both.
 */
package com.alnovel.android.Fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnovel.android.App;
import com.alnovel.android.BaseActivity;
import com.alnovel.android.R;
import com.alnovel.android.Util.Utils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import models.Forgot_Pass_Change;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangePasswordFragment extends BaseBottomSheetFragment implements View.OnClickListener {

    /**
     * Elapsed-realtime milliseconds of the last click that onClick accepted; it is updated only
     * for accepted clicks.
     */
    private long lastClickTime=0;

    SharedPreferences sharedPreferences;
    String prefsFileName = "MyPrefsFile";
    Typeface regularTypeface, boldTypeface;

    InputMethodManager inputMethodManager;

    App app;
    Utils utils;

    boolean isBusy = false;

    /**
     * mainLayout hosts the success overlay, and containerLayout is the form that is hidden once
     * the change succeeds.
     */
    RelativeLayout mainLayout, containerLayout, proceedButton, successLayout;
    ImageView verifyButton;
    EditText oldPasswordField, newPasswordField;
    TextView titleText, oldPasswordError, newPasswordError, mainErrorText,showText, title2Text, title3Text,proceedText,passwordSuccessText;
    ProgressBar progressBar;

    Animation shakeAnimation;
    View rootView, successSheetView;
    /**
     * True while the new-password field is masked; the show/hide label toggles it.
     */
    boolean passwordHidden=true;

    /**
     * Needs rootView to be inflated and the fragment attached, since it uses getActivity for the
     * keyboard service, the animation and the fonts.
     */
    private void initViews() {
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        shakeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
        oldPasswordField = (EditText) rootView.findViewById(R.id.oldpassword);
        newPasswordField = (EditText) rootView.findViewById(R.id.newpassword);
        mainLayout = (RelativeLayout) rootView.findViewById(R.id.mainlayout);
        containerLayout = (RelativeLayout) rootView.findViewById(R.id.relativelayout1);
        verifyButton = (ImageView) rootView.findViewById(R.id.verify);
        titleText = (TextView) rootView.findViewById(R.id.title);
        oldPasswordError=(TextView) rootView.findViewById(R.id.error1);
        newPasswordError =(TextView) rootView.findViewById(R.id.error2);
        mainErrorText = (TextView)rootView.findViewById(R.id.mainerror);
        title2Text = (TextView) rootView.findViewById(R.id.title_2);
        title3Text = (TextView) rootView.findViewById(R.id.title_3);
        showText = (TextView) rootView.findViewById(R.id.show);
        progressBar = (ProgressBar) rootView.findViewById(R.id.ProgressBar);
        regularTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriadregular.ttf");
        boldTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriad.ttf");


        verifyButton.setOnClickListener(this);
        showText.setOnClickListener(this);



        titleText.setTypeface(boldTypeface);
        oldPasswordField.setTypeface(regularTypeface);
        newPasswordField.setTypeface(regularTypeface);
        title2Text.setTypeface(boldTypeface);
        title3Text.setTypeface(boldTypeface);

        oldPasswordField.addTextChangedListener(oldPasswordWatcher);
        newPasswordField.addTextChangedListener(newPasswordWatcher);

    }

    /**
     * Strips spaces from the current password as they are typed. The setText call fires this
     * watcher again, but the second pass finds no space and stops. For example, typing "ab cd"
     * leaves "abcd" with the cursor moved to position 4.
     */
    TextWatcher oldPasswordWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable editable) {
            String edittext = editable.toString();
            if (edittext.length() > 0) {
                if (edittext.contains(" ")) {
                    oldPasswordField.setText(oldPasswordField.getText().toString().replaceAll(" ", ""));
                    oldPasswordField.setSelection(oldPasswordField.getText().length());
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count,
                                      int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any edit clears the field error and the general error and resets the text colour
            // that a failed attempt turned red.
            oldPasswordError.setVisibility(View.GONE);
            mainErrorText.setVisibility(View.GONE);
            oldPasswordField.setTextColor(getResources().getColor(R.color.colorPrimaryText));
        }
    };

    /**
     * Unlike the current-password watcher, this one keeps spaces, so only the trim check in
     * validateAndSubmit catches a blank new password.
     */
    TextWatcher newPasswordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            newPasswordError.setVisibility(View.GONE);
            mainErrorText.setVisibility(View.GONE);
            newPasswordField.setTextColor(getResources().getColor(R.color.colorPrimaryText));
            // The show/hide toggle is offered only while the new password has text.
            if(s.length()>0){
                showText.setVisibility(View.VISIBLE);
            }else{
                showText.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * The value passed to createApi is the stored mobile number, the new password and the old
     * password joined in that order. For example, "9000", "abcd" and "wxyz" give "9000abcdwxyz".
     * The checked exceptions declared here reach validateAndSubmit, which catches them and
     * restores the idle state.
     */
    public void changePassword() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        String userid = "";
        // Falls back to an empty string if no mobile number is stored, so the value passed to
        // createApi then starts directly with the new password.
        userid = (String) app.customPrefs.getString("mobile_no","");
        String newPassword = newPasswordField.getText().toString();
        String oldPassword = oldPasswordField.getText().toString();
        String tokenString = userid + newPassword + oldPassword;

        retrofit2.Call<Forgot_Pass_Change> call = com.alnovel.android.ApiClient.createApi(getContext().getApplicationContext(), tokenString).post_User_Change_Password(newPassword, oldPassword);
        // Retrofit on Android delivers these callbacks on the main thread, so they can update the
        // views directly; response.body() is read without a null check.
        call.enqueue(new Callback<Forgot_Pass_Change>() {
            @Override
            public void onResponse(Call<Forgot_Pass_Change> call, Response<Forgot_Pass_Change> response) {
                if (response.isSuccessful()) {
                    // 1 means success; -1 flags the current password; -2 flags the new password;
                    // -11 means the session ended; -10 means too many attempts. -99 shows the
                    // server's message, and any other code shows the generic error.
                    if (response.body().getSuccess().intValue() == 1) {
                        containerLayout.setVisibility(View.GONE);
                        if (getActivity() != null)
                            showSuccessSheet();
                        // Hides the keyboard after the form is hidden so that it does not cover
                        // the success overlay.
                        inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

                    } else if (response.body().getSuccess().intValue() == -1) {
                        // Re-enables cancelling, which validateAndSubmit turned off before the
                        // request was sent.
                        if (getDialog() != null)
                            getDialog().setCancelable(true);
                        progressBar.setVisibility(View.GONE);
                        verifyButton.setVisibility(View.VISIBLE);
                        oldPasswordField.startAnimation(shakeAnimation);
                        if (getActivity() != null)
                            oldPasswordField.setTextColor(getActivity().getResources().getColor(R.color.transaction_failed));
                        oldPasswordError.setVisibility(View.VISIBLE);
                        oldPasswordError.setText("Incorrect Current Password");
                    } else if (response.body().getSuccess().intValue() == -2) {
                        if (getDialog() != null)
                            getDialog().setCancelable(true);
                        progressBar.setVisibility(View.GONE);
                        verifyButton.setVisibility(View.VISIBLE);
                        newPasswordField.startAnimation(shakeAnimation);
                        if (getActivity() != null)
                            newPasswordField.setTextColor(getActivity().getResources().getColor(R.color.transaction_failed));
                        newPasswordError.setVisibility(View.VISIBLE);
                        newPasswordError.setText("Minimum 4 characters required");
                    }
                    else if (response.body().getSuccess().intValue() == -11) {
                        if (getDialog() != null)
                            getDialog().setCancelable(true);
                        mainErrorText.setVisibility(View.VISIBLE);
                        mainErrorText.setText("You have been logged out. Login again");
                        progressBar.setVisibility(View.GONE);
                        verifyButton.setVisibility(View.VISIBLE);


                    }
                    else if (response.body().getSuccess().intValue() == -10) {
                        String errorMsg = null;

                        // The retry wait comes from the response's time field, formatted by Utils,
                        // and is added to the end of the message.
                        String retryTime = utils.formatTime(response.body().getTime());

                        errorMsg = "No. of attempts exceeded. Please retry after " + retryTime;

                        mainErrorText.setVisibility(View.VISIBLE);
                        mainErrorText.setText(errorMsg);
                        if (getDialog() != null)
                            getDialog().setCancelable(true);
                        progressBar.setVisibility(View.GONE);
                        verifyButton.setVisibility(View.VISIBLE);
                    }


                    else {
                        mainErrorText.setVisibility(View.VISIBLE);
                        String errorMsgSubHeading = null;

                        // The Integer is unboxed for this comparison, and -99 is the only code
                        // whose text comes from the server.
                        if (response.body().getSuccess() == -99)
                            errorMsgSubHeading = response.body().getMessage();
                        else if (getActivity() != null)
                            errorMsgSubHeading = getActivity().getResources().getString(R.string.errorSubHeading);
                        // If the fragment is detached, the text is left unchanged but the error
                        // view still becomes visible.
                        if (getActivity() != null && getActivity().getResources() != null)
                            mainErrorText.setText(errorMsgSubHeading);
                        if (getDialog() != null)
                            getDialog().setCancelable(true);
                        progressBar.setVisibility(View.GONE);
                        verifyButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Runs for a non-2xx HTTP status, where no success code is read.
                    mainErrorText.setVisibility(View.VISIBLE);
                    if (getActivity() != null && getActivity().getResources() != null)
                        mainErrorText.setText(getActivity().getResources().getString(R.string.errorSubHeading));
                    if (getDialog() != null)
                        getDialog().setCancelable(true);
                    progressBar.setVisibility(View.GONE);
                    verifyButton.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onFailure(Call<Forgot_Pass_Change> call, Throwable t) {
                // Runs when the request could not complete; the message text comes from the host
                // BaseActivity, which the cast requires the activity to be.
                mainErrorText.setVisibility(View.VISIBLE);
                if (getDialog() != null)
                    getDialog().setCancelable(true);
                if (getActivity() != null)
                    mainErrorText.setText(((BaseActivity) getActivity()).errorSubMessage(t));
                progressBar.setVisibility(View.GONE);
                verifyButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Adds the success layout on top of the form inside mainLayout instead of opening a new
     * dialog. It is inflated with attachToRoot false so that it can be added explicitly with
     * addView.
     */
    public void showSuccessSheet(){

        successSheetView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_forgot_password_success_sheet, mainLayout, false);
        successLayout = (RelativeLayout) successSheetView.findViewById(R.id.successlayout);
        passwordSuccessText = (TextView) successSheetView.findViewById(R.id.passwordtext);
        proceedText = (TextView) successSheetView.findViewById(R.id.proceed_tv);
        proceedButton = (RelativeLayout) successSheetView.findViewById(R.id.proceed_button);



        successLayout.setBackground(getResources().getDrawable(R.drawable.bottomsheet_bg));
        proceedText.setText("OKAY");
        mainLayout.addView(successSheetView);
        passwordSuccessText.setTypeface(boldTypeface);

        // This empty listener consumes taps on the overlay so that they do not reach the hidden
        // form underneath.
        successLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Do Nothing
            }
        });

        passwordSuccessText.setText("Password Changed Successfully");
        proceedButton.setVisibility(View.VISIBLE);
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dismissAllowingStateLoss still closes the sheet if the host's state has already
                // been saved.
                dismissAllowingStateLoss();
            }
        });



    }

    @Override
    public void onClick(View view) {
        // Drops any click within 1000 ms of the last accepted one. For example, with a click
        // accepted at 5000 ms, a click at 5600 is ignored, and a click at 6100 is accepted and
        // becomes the new reference.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        switch (view.getId()) {

            case R.id.close:
                dismiss();
                break;
            case R.id.show:

               // When the password is visible, this masks it again and relabels the toggle SHOW;
               // the else branch unmasks it and shows HIDE.
               if(!passwordHidden) {
                   showText.setText("SHOW");
                   newPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                   passwordHidden = true;
                   // Changing the transformation method can reset the cursor, so moving it to the
                   // end is posted to run after that change.
                   newPasswordField.post(new Runnable() {
                       @Override
                       public void run() {
                           newPasswordField.setSelection(newPasswordField.getText().length());
                       }
                   });
               }
               else{

                   showText.setText("HIDE");
                   newPasswordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                   passwordHidden = false;
                   newPasswordField.post(new Runnable() {
                       @Override
                       public void run() {
                           newPasswordField.setSelection(newPasswordField.getText().length());
                       }
                   });
               }

                break;

            case R.id.verify:
                validateAndSubmit();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The App instance is kept because changePassword reads the mobile number from its
        // customPrefs.
        app = (App) getActivity().getApplication();
        sharedPreferences = getActivity().getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        utils = new Utils();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        // On show, the sheet is forced to the expanded state, and later drags are turned back into
        // expanded. The work is posted to a Handler so that it runs after the show callback, when
        // the design_bottom_sheet view can be found.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstance);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {


                Handler handle = new Handler();
                handle.post(new Runnable() {
                    @Override
                    public void run() {
                        BottomSheetDialog d = (BottomSheetDialog) dialog;
                        FrameLayout bottomSheet = (FrameLayout) d
                                .findViewById(R.id.design_bottom_sheet);
                        BottomSheetBehavior.from(bottomSheet)
                                .setState(BottomSheetBehavior.STATE_EXPANDED);

                        if (bottomSheet != null) {
                            final BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                            behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                                @Override
                                public void onStateChanged(View bottomSheet, int newState) {
                                    // keep the sheet expanded instead of letting it be dragged down
                                    if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                                        // Any drag start is answered by setting the state back to
                                        // expanded, so the sheet cannot be pulled down to close
                                        // it.
                                        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                                    }
                                }

                                @Override
                                public void onSlide(View bottomSheet, float slideOffset) {
                                    // Replaces the sheet's touch listener on every slide. The
                                    // listener lets ACTION_DOWN through and consumes every other
                                    // touch event on the sheet view.
                                    bottomSheet.setOnTouchListener(new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View v, MotionEvent event) {
                                            int action = event.getAction();

                                            if (action == MotionEvent.ACTION_DOWN)
                                                return false;
                                            return true;
                                        }
                                    });


                                }
                            });

                        }
                    }
                });
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // initViews must run only after this inflation, because it looks up all views through
        // rootView.
        rootView = inflater.inflate(R.layout.fragment_change_password, container, false);
        initViews();
        return rootView;
    }

    /**
     * Checks run in order, and the first one that fails shows its message and stops. A hidden
     * verify button means a request is already in flight, so it is reported like having no
     * network, which prevents a double submission. The length check comes before the blank check,
     * so "    " in the new-password field passes the length check and then fails the trim check.
     * The current-password field never keeps spaces, so only its length check can fail.
     */
    public void validateAndSubmit() {
        mainErrorText.setVisibility(View.GONE);
        if (!utils.isNetworkAvailable(getActivity()) || verifyButton.getVisibility() != View.VISIBLE) {
            mainErrorText.setVisibility(View.VISIBLE);
            mainErrorText.setText(getResources().getString(R.string.E005));

        } else if (oldPasswordField.getText().length() < 4) {
            oldPasswordField.startAnimation(shakeAnimation);
            oldPasswordError.setText("Minimum 4 characters required");
            oldPasswordError.setVisibility(View.VISIBLE);

        }
        else if (oldPasswordField.getText().toString().trim().equals("")) {
            oldPasswordField.startAnimation(shakeAnimation);
            oldPasswordError.setText("Enter a valid password");
            oldPasswordError.setVisibility(View.VISIBLE);

        }

         else if (newPasswordField.getText().length() < 4) {
            newPasswordField.startAnimation(shakeAnimation);
            newPasswordError.setText("Minimum 4 characters required");
            newPasswordError.setVisibility(View.VISIBLE);

        } else if (newPasswordField.getText().toString().trim().equals("")) {
            newPasswordField.startAnimation(shakeAnimation);
            newPasswordError.setText("Enter a valid password");
            newPasswordError.setVisibility(View.VISIBLE);

        }
        else {
            // Enters the busy state that the request callbacks or showIdleState later undo.
            progressBar.setVisibility(View.VISIBLE);
            verifyButton.setVisibility(View.INVISIBLE);
            getDialog().setCancelable(false);
            // Each checked exception from building the request is printed and the form is returned
            // to idle, because no callback will arrive.
            try {
                changePassword();
            } catch (CertificateException e) {
                e.printStackTrace();
                showIdleState();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                showIdleState();
            } catch (KeyStoreException e) {
                e.printStackTrace();
                showIdleState();
            } catch (KeyManagementException e) {
                e.printStackTrace();
                showIdleState();
            } catch (IOException e) {
                e.printStackTrace();
                showIdleState();
            }
        }
    }

    /**
     * Undoes the busy state from validateAndSubmit, letting the user cancel the dialog and press
     * verify again.
     */
    private void showIdleState() {
        if (getDialog() != null)
            getDialog().setCancelable(true);
        progressBar.setVisibility(View.GONE);
        verifyButton.setVisibility(View.VISIBLE);
    }


}
