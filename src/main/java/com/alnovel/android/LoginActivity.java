/*
 * Runs the sign-in screen: a dial-code picker, a mobile number field and a password field are
 * checked, sent to the login API through Retrofit, and a successful reply is stored in
 * SharedPreferences before routeNotification opens the next screen and finishes this one. The
 * country picker is a layout inflated into an overlay on each open. Its list comes either from
 * Utils, which is then saved to Realm, or from an async Realm query, and it is filtered as the
 * user types in a search panel. Realm is opened in onCreate and closed in onDestroy. The update
 * receiver is registered in onResume and removed in onDestroy. The visibility of loginProgressBar
 * is shared state that several handlers read as "a login request is in flight".
 */
package com.alnovel.android;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnovel.android.Expense.ExpenseMainActivity;
import com.alnovel.android.Util.Utils;
import com.alnovel.android.widgets.CustomEditText;

import adapters.CountryListAdapter;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import json.AnalyticsTracker;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import models.Login;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the click listener for every view that passes "this" to setOnClickListener. onClick
 * tells those views apart by id, so a new clickable view needs its own case there.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Shown while the form is collapsed. The mobile and password click cases hide it and show
     * layoutOne and mainLineView. Login and forgot-password reverse that.
     */
    public ImageView logoView;

    public RelativeLayout layoutOne;
    RelativeLayout fetchingLayout;
    public View mainLineView;

    /**
     * Built in login_click_listener as code + '-' + number, for example "+91" and "9876543210"
     * give "+91-9876543210". performLogin reads it as a field, so it must be set before that call.
     */
    String fullMobileNumber;
    String password;

    /**
     * Besides showing progress, its visibility acts as a busy flag: openForgotPassword, the
     * register case and checkAppUpdate all do nothing while it is VISIBLE.
     */
    ProgressBar loginProgressBar;

    TextView titleView;
    TextView forgotPasswordView;
    TextView numberErrorView;
    TextView passwordErrorView;
    public TextView countryCodeView;
    LinearLayout countryCodeContainer;
    public CustomEditText mobileEdit;
    public CustomEditText passwordEdit;
    TextView showPasswordView;
    TextView registerView;
    RelativeLayout proceedButton;
    TextView proceedTextView;
    Animation shakeAnimation;

    /**
     * Opened in onCreate, reopened by the country-code click if it was closed, and closed in
     * onDestroy. The async country query runs on this instance.
     */
    Realm realm;

    RelativeLayout loginContainer;

    View loadingView;

    int retryLimit = 5;

    /**
     * Set by the first back press that reaches the exit step, and cleared by exitResetRunnable
     * 2000 ms later. A second press inside that window exits.
     */
    boolean backPressedOnce = false;

    /**
     * Created when the activity object is built, so it posts to the main thread's looper.
     * onBackPressed uses it for the exit-window reset.
     */
    private Handler handler = new Handler();

    com.alnovel.android.Fragment.ErrorBottomSheetFragment loadingFragment;

    String searchQuery = "";

    String selectedCode = "";
    String selectedName = "";
    /**
     * Passed unchanged as the "email" argument of the forgot-password sheet.
     */
    String emailId = "";   // used in forgot password

    boolean dataLoaded = false;

    /**
     * Fetched in initViews and fetched again each time the country layout is inflated. Several
     * keyboard calls null-check it before use.
     */
    InputMethodManager inputMethodManager;

    RecyclerView countryRecyclerView;
    public CountryListAdapter countryAdapter;

    /**
     * Holds the latest async Realm query. Its change listeners are removed before a new query is
     * started, so only the newest query feeds realmChangeListener.
     */
    RealmResults countryResults;
    App app;

    RelativeLayout errorLayout;
    RelativeLayout countryListLayout;
    RelativeLayout mainLayout;
    ImageView searchButton;
    View countryListView;
    TextView countryTextView;
    TextView countryText2View;

    TextView countryTitleView;
    ImageView closeButton;
    ImageView searchIcon;
    RecyclerView searchRecyclerView;
    FrameLayout searchLayout;
    FrameLayout searchCardLayout;
    EditText countrySearchEdit;
    FrameLayout countryOverlayLayout;

    /**
     * Mirrors the transformation currently applied to passwordEdit. The "show" click case flips
     * both together with the SHOW/HIDE label.
     */
    boolean passwordHidden = true;

    /**
     * Rebuilt each time the country layout is inflated. It is indeterminate and cannot be
     * dismissed by touching outside it.
     */
    ProgressDialog progressDialog;
    Utils utils;
    Resources resources;
    boolean keyboardShown = false;

    boolean searchVisible = false;

    /**
     * Copied from the launching intent's "next_act" and "action" extras in onCreate. Both stay
     * null when there are no extras or when "log_out_gcm" is true, and routeNotification then
     * takes its default branch.
     */
    String nextAction = null;
    String actionType = null;
    int launchFlags = 0;

    /**
     * Name of the SharedPreferences file that onCreate and performLogin both open, so the session
     * keys written at login land in the same file as "login_act_visited".
     */
    String prefsName = "MyPrefsFile";



    SharedPreferences prefs;
    int pendingCount = 0;

    /**
     * Limits performLogin to one registration-id refresh per activity instance. The retry callback
     * calls performLogin again, and with this flag set it goes straight to the request even if the
     * id is still empty.
     */
    boolean regIdRequested = false;


    /**
     * Binds the fields of a freshly inflated country list layout and wires its listeners. It must
     * run after initViews, because it attaches a touch listener to countryOverlayLayout and sets
     * the typeface of titleView, and both of those are found by initViews.
     */
    public void initInflateCountryLayoutViews(View view) {

        countryRecyclerView = (RecyclerView) view.findViewById(R.id.rclView);
        closeButton = (ImageView) view.findViewById(R.id.close);
        searchIcon = (ImageView) view.findViewById(R.id.searchIcon);
        countryTitleView = (TextView) view.findViewById(R.id.title);
        countrySearchEdit = (EditText) view.findViewById(R.id.enter_country_code);

        countryTextView = (TextView) view.findViewById(R.id.text);
        countryText2View = (TextView) view.findViewById(R.id.text2);
        searchButton = (ImageView) view.findViewById(R.id.search);
        errorLayout = (RelativeLayout) view.findViewById(R.id.error_layout);
        countryListLayout = (RelativeLayout) view.findViewById(R.id.list_countries_layout);
        searchLayout = (FrameLayout) view.findViewById(R.id.searchlayout);
        searchCardLayout = (FrameLayout) view.findViewById(R.id.searchcardlayout);
        searchRecyclerView = (RecyclerView) view.findViewById(R.id.searchrecyclerview);


        inputMethodManager = (InputMethodManager) this.getSystemService(
                Context.INPUT_METHOD_SERVICE);

        progressDialog = new ProgressDialog(this);

        progressDialog.setIndeterminate(true);

        progressDialog.setCanceledOnTouchOutside(false);

        // Stays visible until setupCountryList or the search watcher has bound an adapter, and
        // each of them hides it.
        fetchingLayout = (RelativeLayout) view.findViewById(R.id.fetchinglayout);

        // initially set search layout visibility to gone
        searchLayout.setVisibility(View.GONE);


        // Every touch event is consumed, so taps that reach the overlay are absorbed.
        countryOverlayLayout.setOnTouchListener(new View.OnTouchListener(){
            // Returning true for the down event as well makes this listener take the whole gesture
            // instead of letting it pass on.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Consume the touch event
                    return true; // indicate event was handled
                }
                return true;
            }
        });



        // On finger-up it opens the search panel, forces the keyboard up and attaches the filter
        // watcher. Returning true consumes that up event. Every other action returns false, so the
        // field still handles down and move events itself.
        countrySearchEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    searchLayout.setVisibility(View.VISIBLE);
                    closeButton.setImageResource(R.drawable.closesvgnormal);
                    searchCardLayout.setBackground(getResources().getDrawable(R.drawable.bottomsheet_bg));
                    countrySearchEdit.setVisibility(View.VISIBLE);
                    countrySearchEdit.requestFocus();
                    if (inputMethodManager != null) {
                        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        inputMethodManager.showSoftInput(countrySearchEdit,
                                InputMethodManager.SHOW_FORCED);
                    }
                    // A non-empty result list from an earlier search is kept as it is. An empty
                    // one is cleared.
                    if (filteredCountries != null && filteredCountries.size() > 0) {

                    } else {
                        filteredCountries.clear();
                    }

                    setupCountrySearch();
                    return true;
                }
                return false;
            }
        });

        // Close runs hideCountrySearch and the search icon opens the search panel through onClick.
        // The two search layouts match no case there, so a tap on them does nothing beyond being
        // taken as a click.
        closeButton.setOnClickListener(this);
        searchIcon.setOnClickListener(this);
        searchLayout.setOnClickListener(this);
        searchCardLayout.setOnClickListener(this);

        titleView.setTypeface(typeface);
        countryTextView.setTypeface(typeface);
        countriesInitialized = true;
    }

    /**
     * Binds allCountries to the main country list with a new adapter and hides the fetching
     * indicator. It is called from the first-load path of the country-code click and from
     * realmChangeListener once the Realm query delivers.
     */
    void setupCountryList() {
        countryRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter receives countryCodeView. The listener below only closes the overlay and
        // hides the keyboard.
        CountryListAdapter adapter = new CountryListAdapter(this, allCountries, "enter_mobile_number_fragment",countryCodeView);
        countryRecyclerView.setAdapter(adapter);
        fetchingLayout.setVisibility(View.GONE);


        adapter.setListener(new CountryListAdapter.CountryItemListener() {

            @Override
            public void onItemClick(int index, Country country) {
                countryOverlayLayout.setVisibility(View.GONE);
                if (inputMethodManager != null) {
                    // countryListView is the inflated list root, so its window token is the one
                    // this activity's keyboard is attached to.
                    inputMethodManager.hideSoftInputFromWindow(
                            countryListView.getWindowToken(), 0);
                }
            }
        });
    }

    /**
     * Shared by the search watcher, which rebuilds it on each keystroke, and by the two
     * search-open paths, which may clear it first. Its elements are Country objects taken from
     * allCountries.
     */
    ArrayList filteredCountries = new ArrayList<>();
    boolean countriesInitialized = false;

    /**
     * Attaches a watcher that filters allCountries into filteredCountries on each text change.
     * Name and dial code are matched as case-insensitive substrings, and the code is matched as a
     * case-sensitive substring. For example, "ind" matches a name "India" after both are
     * lowercased, and "+9" matches a dial code "+91".
     */
    public void setupCountrySearch() {

        countrySearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence query, int start, int before, int count) {

                // An empty query, which hideCountrySearch and onBackPressed cause by clearing the
                // field, only empties filteredCountries. No new adapter is built in that case.
                if (query.length() == 0) {

                    if (filteredCountries != null) {
                        filteredCountries.clear();
                    }
                } else {

                    filteredCountries.clear();

                    // The cast is needed because allCountries is declared as a raw ArrayList. Both
                    // load paths fill it with Country objects.
                    for (Country country : (ArrayList<Country>) allCountries) {

                        if (country.nameText().toLowerCase().contains(query.toString().toLowerCase()) ||
                                country.codeText().contains(query) || country.dialCodeText().toLowerCase().contains(query.toString().toLowerCase())) {

                            filteredCountries.add(country);
                        }
                    }

                    // A new adapter is made for every non-empty keystroke, so the search list
                    // always shows the list just rebuilt above.
                    searchRecyclerView.setLayoutManager(new LinearLayoutManager(getBaseContext()));
                    countryAdapter = new CountryListAdapter(getBaseContext(), filteredCountries, "enter_mobile_number_fragment",countryCodeView);
                    searchRecyclerView.setAdapter(countryAdapter);
                    fetchingLayout.setVisibility(View.GONE);

                    countryAdapter.setListener(new CountryListAdapter.CountryItemListener() {

                        @Override
                        public void onItemClick(int index, Country country) {
                            countryOverlayLayout.setVisibility(View.GONE);

                            if (inputMethodManager != null) {
                                inputMethodManager.hideSoftInputFromWindow(
                                        countryListView.getWindowToken(), 0);
                            }
                        }
                    });

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Closes one level at a time. If the search panel is open, it closes the panel but keeps the
     * country overlay visible. Otherwise it closes the overlay. searchLayout is null until the
     * country layout has been inflated, and then nothing happens.
     */
    public void hideCountrySearch() {

        if (searchLayout != null) {
            if (searchLayout.getVisibility() == View.VISIBLE) {

                countryOverlayLayout.setVisibility(View.VISIBLE);

                // Clearing the text fires the search watcher with an empty query, which empties
                // filteredCountries before the panel is hidden.
                countrySearchEdit.setText("");
                searchLayout.setVisibility(View.GONE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(
                            searchLayout.getWindowToken(), 0);
                }
                if (app != null) {
                    closeButton.setImageResource(R.drawable.closesvgnormal);
                }

            } else {

                countryOverlayLayout.setVisibility(View.GONE);

            }

        }
    }

    /**
     * Records in shortInput whether the field held at most one character just before an edit, so a
     * lone leading zero can be told apart from a zero typed later.
     */
    TextWatcher mobileWatcher = new TextWatcher() {
        boolean shortInput = false;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            if (s.length() <= 1) {

                shortInput = true;

            } else {
                shortInput = false;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Any edit removes the red error styling and message that a failed validation or login
            // left on the number.
            mobileEdit.setTextColor(getResources().getColor(R.color.colorPrimaryText));

            numberErrorView.setVisibility(View.GONE);

            // if zero has been entered as first digit then remove it
            if (mobileEdit.getText().toString().matches("^0") && shortInput) {

                // String.matches must match the whole text, so this fires only when the field is
                // exactly "0". From empty, typing "0" gives prior length 0, so shortInput is true
                // and the text is cleared. setText re-enters this watcher with "0" → "", which
                // does not match, and the next line then resets the flag.
                mobileEdit.setText("");
                shortInput = false;
            }

            // if user entered 10 digit number then shift focus to password
            if (mobileEdit.getText().length() == 10 && (countryCodeView.getText().equals("+1") || countryCodeView.getText().equals("+91"))) {
                // This jump applies only when the dial-code view reads "+1" or "+91", the same two
                // codes that login_click_listener checks for exactly 10 digits.
                passwordEdit.requestFocus();
            }

            int index = mobileEdit.getText().toString().indexOf("0");
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };




    /**
     * Clears the password error styling on every edit and removes spaces after each change.
     */
    TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            passwordEdit.setTextColor(getResources().getColor(R.color.colorPrimaryText));
            passwordErrorView.setVisibility(View.GONE);
        }

        @Override
        public void afterTextChanged(Editable s) {
            String input = s.toString();
            if (input.length() > 0 && input.contains(" ")) {
                // setText re-enters this watcher. On that second pass the text has no space, so
                // the recursion stops after one level. For example, "ab c" becomes "abc" with the
                // cursor at the end.
                passwordEdit.setText(passwordEdit.getText().toString().replaceAll(" ", ""));
                passwordEdit.setSelection(passwordEdit.getText().length());
            }

            // Runs after any space removal, so the SHOW toggle reflects the final text.
            updateClearButton();
        }
    };

    /**
     * Shows the SHOW/HIDE toggle only while the password is non-empty.
     */
    public void updateClearButton() {
        if (passwordEdit.getText().toString().length() > 0) {
            showPasswordView.setVisibility(View.VISIBLE);
        } else {
            showPasswordView.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the forgot-password bottom sheet with these arguments: the email, where it was opened
     * from (1 from the link, 2 after the login reply code -50), and the current number and dial
     * code as prefill when the views exist.
     */
    private void showForgotPasswordSheet(String email, int openingFrom) {

        com.alnovel.android.Fragment.ForgotPasswordBottomSheetFragment forgotPasswordFragment = new com.alnovel.android.Fragment.ForgotPasswordBottomSheetFragment();
        Bundle forgotPasswordBundle = new Bundle();
        forgotPasswordBundle.putString("email", email);
        forgotPasswordBundle.putInt("opening_from", openingFrom);

        if(mobileEdit != null && mobileEdit.getText() != null){
            forgotPasswordBundle.putString("prefilled_mob_no", mobileEdit.getText().toString());
        }
        if(countryCodeView != null && countryCodeView.getText() != null){
            forgotPasswordBundle.putString("prefilled_countryCode", countryCodeView.getText().toString());
        }

        forgotPasswordFragment.setArguments(forgotPasswordBundle);

        forgotPasswordFragment.show(getSupportFragmentManager(), "forgotpasswordbottomsheetfragment");
    }

    /**
     * Opens the system details screen for this app's own package, with request code 5 passed to
     * startActivityForResult.
     */
    @Override
    public void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 5);
    }

    /**
     * Finds and wires the login form. onCreate must set utils and dialCode before calling it,
     * because the rounded background uses utils and the country code view starts with dialCode.
     */
    private void initViews() {

        loginContainer = (RelativeLayout) findViewById(R.id.l2);



        loginProgressBar = (ProgressBar) findViewById(R.id.login_bar);
        mobileEdit = (CustomEditText) findViewById(R.id.mobilenumber);
        countryOverlayLayout = (FrameLayout) findViewById(R.id.frameLayout);

        countryCodeContainer = (LinearLayout) findViewById(R.id.countryCodeCont);
        countryCodeView = (TextView) findViewById(R.id.countryCode);
        // dialCode is the stored "locationDialCode" preference, or "" when none is saved. A
        // "mobile_no" extra below can replace it.
        countryCodeView.setText(dialCode);
        countryCodeContainer.setOnClickListener(this);

        mainLayout = (RelativeLayout) findViewById(R.id.mainlayout);

        forgotPasswordView = (TextView) findViewById(R.id.forgotpassword);

        numberErrorView = (TextView) findViewById(R.id.numbererror);
        passwordErrorView = (TextView) findViewById(R.id.passworderror);

        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

        mainLineView = (View) findViewById(R.id.mainline);

        proceedButton = (RelativeLayout) findViewById(R.id.proceed_button);
        proceedTextView = (TextView) findViewById(R.id.proceed_tv);

        logoView = (ImageView) findViewById(R.id.logo);

        layoutOne = (RelativeLayout) findViewById(R.id.layoutone);

        passwordEdit = (CustomEditText) findViewById(R.id.password);
        showPasswordView = (TextView) findViewById(R.id.show);
        registerView = (TextView) findViewById(R.id.register);

        titleView = (TextView) findViewById(R.id.title);

        inputMethodManager = (InputMethodManager) this.getSystemService(
                Context.INPUT_METHOD_SERVICE);

        loadingFragment = new com.alnovel.android.Fragment.ErrorBottomSheetFragment();

        proceedTextView.setText("LOGIN");

        utils.setRoundedBackground(this, loginContainer, "#FFEDED", "#FFEDED", 12, 1);

        mobileEdit.addTextChangedListener(mobileWatcher);

        mobileEdit.requestFocus();

        passwordEdit.addTextChangedListener(passwordWatcher);

        proceedButton.setOnClickListener(this);

        showPasswordView.setOnClickListener(this);
        forgotPasswordView.setOnClickListener(this);
        registerView.setOnClickListener(this);

        // setting values if needed to display prefilled entries

        if (getIntent().getExtras() != null) {

            // Expects "<dial code>-<number>". For example, "+91-9876543210" puts "+91" in the code
            // view and "9876543210" in the number field. A missing extra or a value with no dash
            // leaves both fields unchanged.
            String mobileNumber = getIntent().getExtras().getString("mobile_no");

            int dash = mobileNumber != null ? mobileNumber.indexOf('-') : -1;

            if (dash >= 0) {

                String countryCode = mobileNumber.substring(0, dash);

                // A dash at index 0, as in "-12345", gives an empty code. The current code is then
                // kept and only the number is filled.
                if (countryCode != null && !countryCode.isEmpty()) {
                    countryCodeView.setText(countryCode);
                }

                String number = mobileNumber.substring(dash + 1);


                mobileEdit.setText(number);
            }
        }



        // Each touch event calls the click handler, which runs the mobilenumber case in onClick to
        // expand the form. Returning false lets the EditText still handle the touch itself, such
        // as placing the cursor.
        mobileEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                mobileEdit.callOnClick();

                return false;
            }
        });

        passwordEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                passwordEdit.callOnClick();

                return false;
            }
        });


        // The keyboard's Done action on the password field starts the same login as the proceed
        // button. Returning false leaves the default Done handling in place.
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    login_click_listener(passwordEdit);
                }
                return false;
            }
        });


        mobileEdit.setOnClickListener(this);
        passwordEdit.setOnClickListener(this);

        // setting typeface
        titleView.setTypeface(typeface);
        forgotPasswordView.setTypeface(regularTypeface);
        registerView.setTypeface(typeface);
        mobileEdit.setTypeface(regularTypeface);
        passwordEdit.setTypeface(regularTypeface);
        proceedTextView.setTypeface(regularTypeface);

    }

    /**
     * Sends the login request in two phases. If no registration id is stored yet, it asks App to
     * refresh one and passes a callback that calls this method again. Otherwise it posts the
     * fields together with device, currency, network country and time zone data, and handles the
     * reply asynchronously.
     */
    public void performLogin() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        String dev_id = utils.getDeviceId(getApplicationContext());
        SharedPreferences prefsRegId = getSharedPreferences(prefsName, 0);
        // Defaults to "" when the key is absent, which is the case that triggers the refresh
        // below.
        String gcm = prefsRegId.getString("reg_id","");

        if(gcm!=null && gcm.isEmpty() && !regIdRequested){
            regIdRequested = true;

            // retry the login once the registration id has been refreshed
            app.refreshRegId(new Callable<Void>() {
                @Override
                public Void call() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
                    performLogin();
                    return null;
                }
            });
        }else {

            String locationCurrency = prefsRegId.getString("locationCurrency","");
            String locationCountry = app.getNetworkCountry();
            // The default time zone ID is sent as a region name such as "Asia/Kolkata".
            String timeZone= TimeZone.getDefault().getID();

            Call<Login> call = ApiClient.createApi(getApplicationContext(), "").post_Login(fullMobileNumber, password, gcm, dev_id, locationCurrency, locationCountry, timeZone);
            // Retrofit's enqueue on Android delivers both callbacks on the main thread, so they
            // can change views directly.
            call.enqueue(new Callback<Login>() {
                @Override
                public void onResponse(Call<Login> call, Response<Login> response) {


                    // Covers HTTP 2xx only. The body's success code then picks the branch: 1 signs
                    // in, and -2, -1, -10, -50 and -99 each get their own handling.
                    if (response.isSuccessful()) {

                        if (response.body().getSuccess() == 1) {

                            // on successful login store the session data in sharedPrefs and move on

                            AnalyticsTracker analyticsTracker = new AnalyticsTracker();

                            String currencyCode = null;

                            if(response.body().getLocationCountry()!=null && !response.body().getLocationCountry().isEmpty()){
                                // Derives a currency from a country-only Locale. For example, a
                                // country "IN" gives "INR", which is stored as "locationCurrency"
                                // for the next login request.
                                Currency currency = Currency.getInstance(new Locale("", response.body().getLocationCountry()));
                                currencyCode = currency.getCurrencyCode();
                                app.prefs.edit().putString("locationCurrency", currencyCode).apply();
                            }

                            app.prefs.edit().putString("mappedUserId", response.body().getMappedUserId()).apply();

                            // When the list is absent or empty the key is still written, as "[]",
                            // so after a successful login it always holds a JSON array string.
                            if(response.body().getGoogleBillingTokens()!=null && response.body().getGoogleBillingTokens().size()>=1){

                                String jsonGoogleBillingTokens = analyticsTracker.toJson(response.body().getGoogleBillingTokens());

                                app.prefs.edit().putString("googleBillingTokens", jsonGoogleBillingTokens).apply();

                            }else{

                                app.prefs.edit().putString("googleBillingTokens","[]").apply();
                            }

                            // Written only when non-empty, so an empty value keeps the previously
                            // stored version.
                            if(response.body().getApp_vers()!=null && !response.body().getApp_vers().isEmpty()){
                                prefsRegId.edit().putString("app_vers_sync", response.body().getApp_vers()).apply();
                            }

                            // Each apply updates the in-memory preferences at once, so the screen
                            // opened next already sees these values while the disk write finishes
                            // in the background.
                            prefsRegId.edit().putString("refCode",response.body().getRefCode()).apply();
                            prefsRegId.edit().putString("check",response.body().getCheck()).apply();
                            prefsRegId.edit().putBoolean("login",true).apply();
                            String member_val = response.body().getMemVal();
                            // A null or empty value keeps any membership value stored before.
                            if (member_val != null && !member_val.isEmpty()) {
                                prefsRegId.edit().putString("memVal",member_val).apply();
                            }

                            prefsRegId.edit().putString("email_id",response.body().getEmail_id()).apply();
                            prefsRegId.edit().putInt("email_verified",response.body().getEmail_verified()).apply();

                            app.customPrefs.put("mobile_no",response.body().getMobile_no());

                            prefsRegId.edit().putString("user_name",response.body().getUser_name()).apply();
                            prefsRegId.edit().putInt("gender",response.body().getGender()).apply();

                            if(response.body().getDate_of_birth()!= null) {prefsRegId.edit().putString("dob",response.body().getDate_of_birth()).apply();
                            }
                            // If the user id cannot be read from the token, the exception is
                            // printed and "user_id" is not written, but the token itself is still
                            // stored below.
                            try {
                                String user_id = utils.getUserIdFromToken(response.body().getToken());
                                prefsRegId.edit().putString("user_id",user_id).apply();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            prefsRegId.edit().putString("token",response.body().getToken()).apply();

                            prefsRegId.edit().putInt("social_login",2).apply();

                            App application = (App) getApplication();
                            application.logUserId();

                            // Routes to the next screen. Every branch of routeNotification
                            // finishes this activity.
                            handleIntentNavigation();

                        } else {

                            mainLayout.removeView(loadingView);

                            // number is valid but not registered yet
                            if (response.body().getSuccess() == -2 && isValidMobileNumber(fullMobileNumber)) {
                                // Code -2 with a number that passes isValidMobileNumber marks the
                                // number as unregistered. With a number that fails that check, -2
                                // falls through to the generic error branch.
                                loginProgressBar.setVisibility(View.GONE);
                                proceedButton.setVisibility(View.VISIBLE);
                                mobileEdit.startAnimation(shakeAnimation);

                                mobileEdit.setTextColor(getResources().getColor(R.color.transaction_failed));
                                numberErrorView.setVisibility(View.VISIBLE);

                                numberErrorView.setText("Number not registered. Please Signup.");
                                mobileEdit.requestFocus();

                            } else if (response.body().getSuccess() == -1) {
                                // Code -1 marks the password field, leaving the number untouched.
                                loginProgressBar.setVisibility(View.GONE);
                                proceedButton.setVisibility(View.VISIBLE);
                                passwordEdit.startAnimation(shakeAnimation);
                                passwordEdit.setTextColor(Color.parseColor("#D50000"));
                                passwordErrorView.setVisibility(View.VISIBLE);

                                passwordEdit.requestFocus();
                                passwordErrorView.setText("Wrong Password");

                            } else if (response.body().getSuccess() == -10) {

                                // Code -10 shows the server's wait time formatted by utils.
                                String retrytime = utils.formatRetryTime(response.body().getTime());
                                showSnackbar(mainLayout, "No. of attempts exceeded. Please retry after " + retrytime, 1, -1);
                                loginProgressBar.setVisibility(View.GONE);
                                proceedButton.setVisibility(View.VISIBLE);

                            }else if (response.body().getSuccess() == -50) {

                                // The progress bar must be hidden before openForgotPassword,
                                // because that method returns early while the bar is visible.
                                // Opening-from value 2 tells the sheet it came from this code.
                                loginProgressBar.setVisibility(View.GONE);
                                proceedButton.setVisibility(View.VISIBLE);

                                Toast.makeText(getBaseContext(), "Set your Password.", Toast.LENGTH_SHORT).show();

                                openForgotPassword(forgotPasswordView, 2);

                            } else {

                                loginProgressBar.setVisibility(View.GONE);
                                proceedButton.setVisibility(View.VISIBLE);

                                // Only code -99 shows the server's own message. Every other
                                // unhandled code shows the generic error string.
                                String responseMessage = response.body().getSuccess() == -99 ? response.body().getMessage() : resources.getString(R.string.errorSubHeading);

                                showSnackbar(mainLayout, responseMessage, 1, -1);
                            }

                        }
                    }else{

                        // A non-2xx HTTP reply restores the button and shows the generic error,
                        // whatever the body holds.
                        mainLayout.removeView(loadingView);
                        loginProgressBar.setVisibility(View.GONE);
                        proceedButton.setVisibility(View.VISIBLE);
                        showSnackbar(mainLayout, resources.getString(R.string.errorSubHeading), 1, -1);

                    }

                }

                @Override
                public void onFailure(Call<Login> call, Throwable t1) {

                    // Network or conversion failures end up here. The message shown comes from
                    // errorSubMessage for the given throwable.
                    mainLayout.removeView(loadingView);

                    loginProgressBar.setVisibility(View.GONE);
                    proceedButton.setVisibility(View.VISIBLE);

                    String  err_message = errorSubMessage(t1);

                    showSnackbar(mainLayout, err_message, 1, -1);

                }
            });
        }
    }


    /**
     * Returns true only when an active network exists and is connected or connecting. It returns
     * false when there is no active network.
     */
    protected boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Collapses the form, clears both error labels and hides the keyboard, then validates and
     * starts performLogin. Codes "+1" and "+91" need exactly 10 digits. Other codes rely on
     * utils.isValidPhoneNumber for the full number. Both paths need a password of at least 4
     * characters, and without a network nothing is validated.
     */
    public void login_click_listener(View view) {

        logoView.setVisibility(View.VISIBLE);
        layoutOne.setVisibility(View.GONE);
        mainLineView.setVisibility(View.GONE);

        numberErrorView.setVisibility(View.GONE);
        passwordErrorView.setVisibility(View.GONE);

        if (view instanceof EditText) {
            EditText editText = (EditText) view;
            editText.clearFocus();
        }

        // The token comes from whichever view started the login, either the proceed button or the
        // password field on Done. Both belong to this window.
        inputMethodManager.hideSoftInputFromWindow(
                view.getWindowToken(), 0);

        if(isNetworkAvailable()) {

            String code = countryCodeView.getText().toString();

            String mobile_no = mobileEdit.getText().toString();
            // Set before validation, so a failed check leaves these fields holding the rejected
            // input. performLogin reads the fields rather than parameters.
            fullMobileNumber = code + '-' + mobile_no;

            password = passwordEdit.getText().toString();

            if(countryCodeView.getText().equals("+1") || countryCodeView.getText().equals("+91")) {

                // length() > 3 is the same rule as the "Minimum 4 characters" message. For
                // example, "+91" with "98765" fails on the 5-digit length.
                if(mobileEdit.getText().length() == 10 && password.length() > 3){

                    loginProgressBar.setVisibility(View.VISIBLE);

                    proceedButton.setVisibility(View.GONE);

                    app.lastSyncVersion = 1;

                    // The checked exceptions are only printed here. The network reply itself is
                    // handled inside performLogin's callbacks.
                    try {

                        performLogin();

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

                }else{

                    // Only the first failing field gets an error: the number is checked before the
                    // password.
                    if(mobileEdit.getText().length() != 10) {

                        mobileEdit.startAnimation(shakeAnimation);
                        mobileEdit.setTextColor(getResources().getColor(R.color.transaction_failed));
                        numberErrorView.setVisibility(View.VISIBLE);

                        numberErrorView.setText("Enter a valid mobile number");

                    }else if(password.length()<4){
                        passwordEdit.startAnimation(shakeAnimation);
                        passwordEdit.setTextColor(Color.parseColor("#D50000"));
                        passwordErrorView.setVisibility(View.VISIBLE);
                        passwordErrorView.setText("Minimum 4 characters required");
                    }

                }

            }else if(utils.isValidPhoneNumber(fullMobileNumber) && password.length() > 3) {

                loginProgressBar.setVisibility(View.VISIBLE);

                proceedButton.setVisibility(View.GONE);

                app.lastSyncVersion = 1;

                try {

                    performLogin();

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

            }else{

                if(!utils.isValidPhoneNumber(fullMobileNumber)){

                    mobileEdit.startAnimation(shakeAnimation);
                    mobileEdit.setTextColor(getResources().getColor(R.color.transaction_failed));
                    numberErrorView.setVisibility(View.VISIBLE);

                    numberErrorView.setText("Enter a valid mobile number");

                }else if(password.length()<4){
                    passwordEdit.startAnimation(shakeAnimation);
                    passwordEdit.setTextColor(Color.parseColor("#D50000"));
                    passwordErrorView.setVisibility(View.VISIBLE);
                    passwordErrorView.setText("Minimum 4 characters required");
                }
            }
        }else{

            // No active network means no validation and no request, only the connection snackbar.
            showSnackbar(mainLayout, resources.getString(R.string.E005), 1, 0);
        }
    }

    /**
     * Checks the "+code-number" form. "+91-9876543210" matches: 1 to 4 code digits, a dash, then 4
     * to 12 digits. "91-9876543210" fails because there is no plus, and any string starting with
     * "0" is rejected before the regex runs.
     */
    public static boolean isValidMobileNumber(String mobile){

        if (mobile.startsWith("0")) {
            return false;
        }
        return mobile.matches("^\\+\\d{1,4}-\\d{4,12}$");
    }

    /**
     * NEW_TASK with CLEAR_TASK replaces the whole task, so back from the new screen does not
     * return to login. routeNotification only calls it where nextAction was set, which happens
     * only when the launching intent had extras, so the bundle passed there is non-null.
     */
    public void startActivityWithBundle(Class activityName, Bundle bundle){
        Intent intent = new Intent(this,activityName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtras(bundle);
        startActivity(intent);

        overridePendingTransition(0, 0);

        finish();
    }

    /**
     * Single entry point after a successful login. All post-login routing lives in
     * routeNotification.
     */
    void handleIntentNavigation(){

        routeNotification();
    }

    /**
     * Ignored while a login is in flight. Otherwise it collapses the form, hides the keyboard
     * using the given view's window and opens the sheet with the given opening-from value.
     */
    void openForgotPassword(View view, int openingFrom) {

        if (loginProgressBar.getVisibility() == View.VISIBLE)
            return;

        logoView.setVisibility(View.VISIBLE);
        layoutOne.setVisibility(View.GONE);
        mainLineView.setVisibility(View.GONE);

        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(
                Context.INPUT_METHOD_SERVICE);

        inputMethodManager.hideSoftInputFromWindow(
                view.getWindowToken(), 0);

        showForgotPasswordSheet(emailId,openingFrom);

    }

    /**
     * Unwinds one layer per press: first the search panel, then the country overlay, then a
     * double-press-to-exit check.
     */
    @Override
    public void onBackPressed() {

        if (searchLayout != null && searchLayout.getVisibility() == View.VISIBLE) {
            // The overlay stays visible so the full country list shows again after the search
            // panel closes.
            countryOverlayLayout.setVisibility(View.VISIBLE);

            countrySearchEdit.setText("");
            searchLayout.setVisibility(View.GONE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(
                        countryListView.getWindowToken(), 0);
            }
            if (app != null) {
                closeButton.setImageResource(R.drawable.closesvgnormal);
            }

        } else if (countryOverlayLayout != null && countryOverlayLayout.getVisibility() == View.VISIBLE) {
            countryOverlayLayout.setVisibility(View.GONE);

        } else {
            if (!backPressedOnce) {

                showSnackbar(mainLayout, "Press again to Exit", 3, -1);
                backPressedOnce = true;
                // Gives a 2000 ms window. After exitResetRunnable runs, the next press shows the
                // prompt again instead of exiting.
                handler.postDelayed(exitResetRunnable, 2000);

            } else if (backPressedOnce) {
                super.onBackPressed();
            }
        }

    }




    /**
     * Closes the double-back exit window started in onBackPressed.
     */
    private final Runnable exitResetRunnable = new Runnable() {
        @Override
        public void run() {
            backPressedOnce = false;
        }
    };

    /**
     * Re-runs checkAppUpdate whenever an "app_update_available" local broadcast arrives while the
     * receiver is registered.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            checkAppUpdate();
        }
    };

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.countryCodeCont:

                // The instance may have been closed, so it is reopened before the country query
                // needs it.
                if (realm == null || realm.isClosed()) {
                    realm = Realm.getDefaultInstance();
                }

                mobileEdit.setTextColor(getResources().getColor(R.color.colorPrimaryText));
                numberErrorView.setVisibility(View.GONE);
                numberErrorView.setText("");


                LayoutInflater countryListInflater = LayoutInflater.from(this);

                // Each open removes the previously inflated list and inflates a fresh one.
                // initInflateCountryLayoutViews then rebinds every list field to the new views.
                countryOverlayLayout.setVisibility(View.VISIBLE);
                if (countryListView != null) {
                    countryOverlayLayout.removeView(countryListView);
                }
                countryListView = countryListInflater.inflate(R.layout.country_list_layout, countryOverlayLayout, false);
                countryOverlayLayout.addView(countryListView);
                initInflateCountryLayoutViews(countryListView);

                if (allCountries != null) {

                    // A stored data version of 0, or no stored version, loads the codes through
                    // Utils, shows them at once and saves them to Realm. Any other version reads
                    // them from Realm asynchronously, sorted by name.
                    if (app.prefs.getInt("countryCodesListDataVers",0) == 0) {

                        allCountries = new Utils().loadCountryCodes(this);

                        countrySearchEdit.setEnabled(true);

                        setupCountryList();

                        new Utils().saveCountryCodes(allCountries, app, realm);
                    } else {
                        if (countryResults != null) {
                            // Detaches the old query's listener so a reopened overlay is fed only
                            // by the new query.
                            countryResults.removeAllChangeListeners();
                        }
                        countryResults = realm.where(com.alnovel.android.Country.class).sort("name",
                                Sort.ASCENDING).findAllAsync();

                        countryResults.addChangeListener(realmChangeListener);
                    }

                }

                break;

            case R.id.show:
                if (passwordHidden) {
                    showPasswordView.setText("HIDE");
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordHidden = false;

                    // Posting defers the cursor move until after the view has processed the new
                    // transformation, so the cursor ends up after the last character.
                    passwordEdit.post(new Runnable() {
                        @Override
                        public void run() {
                            passwordEdit.setSelection(passwordEdit.getText().length());
                        }
                    });
                } else {

                    showPasswordView.setText("SHOW");
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordHidden = true;

                    passwordEdit.post(new Runnable() {
                        @Override
                        public void run() {
                            passwordEdit.setSelection(passwordEdit.getText().length());
                        }
                    });
                }

                break;

            // Same steps as touching the search field, except that the results are always cleared
            // and the keyboard manager is not null-checked.
            case R.id.searchIcon:
                searchLayout.setVisibility(View.VISIBLE);
                closeButton.setImageResource(R.drawable.closesvgnormal);
                searchCardLayout.setBackground(getResources().getDrawable(R.drawable.bottomsheet_bg));
                countrySearchEdit.setVisibility(View.VISIBLE);

                countrySearchEdit.requestFocus();

                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                inputMethodManager.showSoftInput(countrySearchEdit,
                        InputMethodManager.SHOW_FORCED);

                filteredCountries.clear();

                setupCountrySearch();

                break;

            case R.id.close:
                hideCountrySearch();
                break;

            // Both this button and the IME Done action end in login_click_listener.
            case R.id.proceed_button:

                login_click_listener(v);

                break;

            case R.id.mobilenumber:

                logoView.setVisibility(View.GONE);
                layoutOne.setVisibility(View.VISIBLE);
                mainLineView.setVisibility(View.VISIBLE);

                mobileEdit.requestFocus();

                // The keyboard is requested 200 ms after requestFocus, so the field already holds
                // focus when showSoftInput runs.
                mobileEdit.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager keyboard = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        keyboard.showSoftInput(mobileEdit, 0);
                    }
                }, 200);

                break;

            case R.id.password:

                logoView.setVisibility(View.GONE);
                layoutOne.setVisibility(View.VISIBLE);
                mainLineView.setVisibility(View.VISIBLE);

                passwordEdit.requestFocus();

                passwordEdit.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager keyboard = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        keyboard.showSoftInput(passwordEdit, 0);
                    }
                }, 200);

                break;

            case R.id.forgotpassword:

                openForgotPassword(v,1);

                break;

            case R.id.register:

                // Ignored while a login is in flight. Otherwise it opens the mobile verification
                // screen and finishes login.
                if (loginProgressBar.getVisibility() == View.VISIBLE)
                    return;

                Intent obtainPhoneNumberIntent = new Intent(LoginActivity.this, MobileVerificationActivity.class);
                startActivity(obtainPhoneNumberIntent);
                overridePendingTransition(0, 0);
                finish();
                break;

        }
    }



    /**
     * Runs when the async country query first loads and on later changes to it. Rows are copied
     * into allCountries only while that list is empty, so later changes rebind the list without
     * adding duplicates. It then enables search and rebuilds the list.
     */
    private OrderedRealmCollectionChangeListener<RealmResults<com.alnovel.android.Country>> realmChangeListener = new OrderedRealmCollectionChangeListener<RealmResults<com.alnovel.android.Country>>() {

        @Override
        public void onChange(RealmResults<com.alnovel.android.Country> results, OrderedCollectionChangeSet changeSet) {

            new Utils().logDebug2();

            countryResults = results;

            countryResults.isLoaded();

            if (allCountries.size() == 0) {

                for (int i = 0; i < countryResults.size(); i++) {
                    allCountries.add(i, (com.alnovel.android.Country) countryResults.get(i));
                }
            }

            countrySearchEdit.setEnabled(true);

            setupCountryList();

        }
    };

    /**
     * Declared as a raw list. The first-load path replaces it with the list from Utils, and
     * realmChangeListener fills it only while it is empty.
     */
    ArrayList allCountries = new ArrayList<Country>();

    /**
     * Order matters: realm, app and prefs come first, then utils, resources, the intent extras and
     * dialCode, all before initViews reads them. checkAppUpdate runs last, once loginProgressBar
     * exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        realm = Realm.getDefaultInstance();
        app = (App) getApplication();

        prefs = getSharedPreferences(prefsName, 0);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null){
            // Clears every notification this app is showing as soon as the login screen opens.
            manager.cancelAll();
        }

        prefs.edit().putBoolean("login_act_visited",true).apply();

        getWindow().setBackgroundDrawable(null);

        utils = new Utils();

        resources = getResources();

        // getBoolean returns false for a missing key, so extras without "log_out_gcm" still fill
        // nextAction and actionType.
        if(getIntent().getExtras()!=null && !getIntent().getExtras().getBoolean("log_out_gcm")) {

            if (getIntent().getExtras().containsKey("next_act")) {
                nextAction = getIntent().getExtras().getString("next_act");
            } else {
                nextAction = "";
            }

            actionType = getIntent().getExtras().getString("action");
        }

        // Only a non-empty stored dial code replaces the "" default.
        if(app.prefs.getString("locationDialCode","")!=null && !app.prefs.getString("locationDialCode","").isEmpty()) {
            dialCode = app.prefs.getString("locationDialCode","");
        }

        initViews();

        checkAppUpdate();



    }

    Boolean defaultFlag = false;

    /**
     * Starts as "" and is replaced in onCreate by the stored "locationDialCode" when one exists,
     * before initViews shows it.
     */
    String dialCode = "";

    /**
     * Closes the Realm instance opened in onCreate or reopened by the country click, then
     * unregisters the update receiver.
     */
    @Override
    protected void onDestroy() {

        if(realm!=null) {
            realm.close();
        }

        super.onDestroy();


        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

    @Override
    protected void onPause() {

        super.onPause();

    }

    /**
     * Registers for "app_update_available" each time the screen resumes. onDestroy unregisters it.
     */
    @Override
    protected void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("app_update_available"));

    }

    /**
     * Acts only when a login is not in flight. A syncState of 1 marks App as having a pending
     * sync, and a syncState of 0 does nothing. The loginProgressBar null check covers calls made
     * before initViews has run.
     */
    public void checkAppUpdate() {
        if (app != null && loginProgressBar!= null && loginProgressBar.getVisibility() != View.VISIBLE) {
            switch (app.syncState) {
                case 0: {

                }
                break;

                case 1: {

                    if (app != null && !app.pendingSync) {
                        app.pendingSync = true;
                    }
                }
            }
        }
    }




    // route after login depending on the next_act and action extras

    public void routeNotification(){

        // A null actionType, an action other than "single", or a null or empty nextAction, goes
        // straight to the default screen. Each known key routes only when action is "single".
        if(nextAction!=null && actionType!=null && !nextAction.isEmpty() && actionType.equals("single")) {

            // For "general_notif", the target screen comes from the "clickact" extra.
            if (nextAction.equals("general_notif")) {

                if (actionType.equals("single")) {

                    String clickAct = "";

                    if (getIntent() != null && getIntent().getExtras() != null) {

                        clickAct = getIntent().getExtras().getString("clickact");
                    }

                    // A missing or empty "clickact" falls back to "MainActivity" in this package.
                    if (clickAct == null || clickAct.isEmpty()) {

                        clickAct = "MainActivity";
                    }

                    try {
                        // The class name is built as "com.alnovel.android." + clickact, so clickact
                        // must be a simple class name in that package (e.g. "MainActivity"). If
                        // the class is not found, the main screen opens instead.
                        startActivityWithBundle(Class.forName("com.alnovel.android." + clickAct), getIntent().getExtras());
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                        // An unknown class name falls back to the expense main screen, still
                        // carrying the original extras.
                        startActivityWithBundle(ExpenseMainActivity.class, getIntent().getExtras());
                    }
                }

            } else if (nextAction.equals("freshchat_query_notif")) {

                if (actionType.equals("single")) {

                    // This branch and the ones below open the expense main screen with the
                    // launching intent's extras copied over. With NEW_TASK and CLEAR_TASK plus
                    // finish, login leaves the back stack.
                    Intent intent = new Intent(LoginActivity.this, ExpenseMainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtras(getIntent().getExtras());
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    finish();
                }

            } else if (nextAction.equals("freshchat_slp_notif")) {

                if (actionType.equals("single")) {

                    Intent intent = new Intent(LoginActivity.this, ExpenseMainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtras(getIntent().getExtras());
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    finish();
                }

            } else if (nextAction.equals("freshchat_slp_tr_notif")) {

                if (actionType.equals("single")) {

                    Intent intent = new Intent(LoginActivity.this, ExpenseMainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtras(getIntent().getExtras());
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    finish();
                }

            } else if (nextAction.equals("freshchat_ylp_help_support_notif")) {

                if (actionType.equals("single")) {

                    Intent intent = new Intent(LoginActivity.this, ExpenseMainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtras(getIntent().getExtras());
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    finish();
                }

            } else if (nextAction.equals("freshchat_general_support_notif")) {

                if (actionType.equals("single")) {

                    Intent intent = new Intent(LoginActivity.this, ExpenseMainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtras(getIntent().getExtras());
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    finish();
                }

            } else if (nextAction.startsWith("membership_")) {

                // Prefix match: any key beginning with "membership_" takes this branch.
                if (actionType.equals("single")) {

                    Intent intent = new Intent(LoginActivity.this, ExpenseMainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtras(getIntent().getExtras());
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    finish();
                }

            } else if(nextAction.equals("expense_notif") || nextAction.equals("settlement_notif")) {

                if (actionType.equals("single")) {

                    Intent intent = new Intent(LoginActivity.this, ExpenseMainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtras(getIntent().getExtras());
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    finish();
                }

            }
            else{

                // An unrecognised key still reaches the default screen with its extras. This
                // branch skips overridePendingTransition, so the normal transition animation
                // plays.
                Intent intent =  new Intent(LoginActivity.this, ExpenseMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                if(getIntent().getExtras()!=null){
                    intent.putExtras(getIntent().getExtras());
                }
                startActivity(intent);
                finish();
            }
        } else {

            // Copies the extras only when present, so a launch without extras still reaches the
            // default screen.
            Intent intent =  new Intent(LoginActivity.this, ExpenseMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if(getIntent().getExtras()!=null){
                intent.putExtras(getIntent().getExtras());
            }
            startActivity(intent);
            finish();
        }
    }
}
