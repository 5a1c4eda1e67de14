/*
 * Collects a mobile number with its dial code, checks it locally, and then asks the server to
 * start the forgot-password or set-password flow. The outcome is reported back to the parent
 * ForgotPasswordBottomSheetFragment. The dial code starts as the prefilled argument or the saved
 * location dial code. The user can change it through a country list overlay, which is loaded from
 * Utils while the stored list version is 0 and from an async Realm query otherwise. The verify
 * click builds fullMobileNumber before calling requestForgotPassword, which reads it. The
 * countries list feeds both the full list and the search matches.
 */
package com.alnovel.android.Fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnovel.android.ApiClient;
import com.alnovel.android.App;
import com.alnovel.android.BaseActivity;
import com.alnovel.android.Country;
import com.alnovel.android.R;
import com.alnovel.android.Util.Utils;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.Realm;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import models.Forgot_Password;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import adapters.CountryListAdapter;

/**
 * Each clickable view in the form and in the country overlay routes its clicks to the single
 * onClick switch here.
 */
public class EnterMobileNumberFragment2 extends Fragment implements View.OnClickListener{

    View rootView;
    EditText mobileNumber;
    TextView cancelButton;
    ImageView verifyButton, closeIcon, searchIcon, headerImage, searchImage;
    TextView title, subtitle, errorText, introText, introText2;
    Typeface bodyTypeface,titleTypeface;

    LinearLayout countryCodeContainer;
    TextView countryCodeText;
    ScrollView scrollView;

    String prefsFileName = "MyPrefsFile";
    Animation shakeAnimation;
    ProgressBar progressBar;
    InputMethodManager inputMethodManager;
    App app;
    ProgressDialog loadingDialog;

    Utils utils;
    /**
     * Stays -1 unless the "opening_from" argument is given; a value of 2 switches the header to
     * the set-password text and image.
     */
    int openingFrom = -1;
    RelativeLayout listCountriesLayout,errorLayout;
    FrameLayout searchLayout,searchCardLayout;
    EditText countrySearchInput;
    RecyclerView countryRecyclerView,searchRecyclerView;
    FrameLayout countryListContainer;
    View countryListView;
    RelativeLayout fetchingLayout;
    /**
     * Holds the countries that match the current search query; it is rebuilt on every non-empty
     * query change.
     */
    ArrayList<Country> filteredCountries = new ArrayList<>();

    public CountryListAdapter countryAdapter;
    Realm realm;
    RealmResults<Country> countryResults;
    boolean viewsBound = false;
    /**
     * Set to 1 whenever the search field is opened, either from the search icon or by touching the
     * input.
     */
    public int searchMode = -1;
    /**
     * Backs the main country list and is scanned by the search filter; it is filled either from
     * Utils.getCountryList or by copying the Realm results once.
     */
    ArrayList<Country> countries =  new ArrayList<>();
    boolean isDataPending = false;
    /**
     * fullMobileNumber is "<dial code>-<number>", e.g. "+91" and "9876543210" give
     * "+91-9876543210"; defaultDialCode stays "" unless the "locationDialCode" preference is
     * non-empty.
     */
    String fullMobileNumber = "", defaultDialCode = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shared helper for number validation and for formatting the lockout time in the response
        // handler.
        utils = new Utils();

        if(getArguments() != null && getArguments().containsKey("opening_from")){
            openingFrom = getArguments().getInt("opening_from");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_forgot_password, container, false);

        // Cast to App to reach its prefs; it is also checked later in hideSearch.
        app = ((App) getActivity().getApplication());

        // The default dial code is taken only when the preference holds a non-empty value, so an
        // unset preference leaves the code text blank.
        if(app.prefs.getString("locationDialCode","")!= null &&
                !app.prefs.getString("locationDialCode", "").isEmpty()){
            defaultDialCode = app.prefs.getString("locationDialCode", "");
        }

        // initViews reads rootView and defaultDialCode, so both must be set before this call.
        initViews();
        return rootView;
    }

    @Override
    public void onDestroy() {

        // Realm is opened lazily on the first country-code tap, so it may still be null here; it
        // is closed with the fragment.
        if(realm != null){
            realm.close();
        }

        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void initViews(){

        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        mobileNumber = (EditText) rootView.findViewById(R.id.mobilenumber);
        countryListContainer = (FrameLayout) rootView.findViewById(R.id.frameLayout);
        countryCodeContainer = (LinearLayout) rootView.findViewById(R.id.countryCodeCont);
        countryCodeText = (TextView) rootView.findViewById(R.id.countryCode);
        // Tapping the dial-code container opens the country list overlay (the countryCodeCont case
        // in onClick).
        countryCodeContainer.setOnClickListener(this);
        cancelButton = (TextView) rootView.findViewById(R.id.cancel);
        verifyButton = (ImageView) rootView.findViewById(R.id.verify);
        headerImage = (ImageView) rootView.findViewById(R.id.img);
        title = (TextView) rootView.findViewById(R.id.title);
        errorText = (TextView) rootView.findViewById(R.id.error);
        subtitle = (TextView) rootView.findViewById(R.id.title_2);
        progressBar = (ProgressBar) rootView.findViewById(R.id.ProgressBar);
        shakeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollview);
        bodyTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriadregular.ttf");
        titleTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriad.ttf");

        cancelButton.setOnClickListener(this);
        verifyButton.setOnClickListener(this);
        mobileNumber.setOnClickListener(this);
        headerImage.setOnClickListener(this);

        // Returns false so the EditText still handles the touch itself, for focus and cursor,
        // after the delayed scroll is queued.
        mobileNumber.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                scrollToBottom();
                return false;
            }
        });

        // Prefilled values come from the fragment arguments when the caller already knows the
        // number.
        if(getArguments() != null && getArguments().containsKey("prefilled_mob_no")) {
            mobileNumber.setText(getArguments().getString("prefilled_mob_no"));
        }

        // A prefilled country code takes precedence over the saved location dial code.
        if(getArguments() != null && getArguments().containsKey("prefilled_countryCode")) {
            countryCodeText.setText(getArguments().getString("prefilled_countryCode"));
        }else {
            countryCodeText.setText(defaultDialCode);
        }

        title.setTypeface(titleTypeface);
        cancelButton.setTypeface(bodyTypeface);
        subtitle.setTypeface(titleTypeface);

        // The watcher is attached after the prefill, so prefilled text is not passed through the
        // leading-zero and 10-digit trimming.
        mobileNumber.addTextChangedListener(mobileTextWatcher);
        mobileNumber.requestFocus();

        if(openingFrom == 2) {
            title.setText("Set your Password");
            headerImage.setImageResource(R.drawable.kj_mob_ver_2);
        }else{
            headerImage.setImageResource(R.drawable.kj_forgot_passd);
            title.setText("Forgot Password?");
        }

    }

    /**
     * Posts fullMobileNumber and maps the response's success code to the UI. 1 tells the parent to
     * show its OTP screen with 2. -1 shakes the field and reports an unregistered number. -10
     * reports the lockout time. -99 shows the server's own message, and any other code shows the
     * generic error. Each non-success path calls resetVerifyState and lets the parent sheet be
     * cancelled again. Callers must set fullMobileNumber first.
     */
    public void requestForgotPassword() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        // enqueue runs the request asynchronously, and Retrofit on Android delivers the callbacks
        // on the main thread, so the views can be touched directly.
        ApiClient.createApi(getContext().getApplicationContext(), "").post_Forgot_Password(fullMobileNumber).enqueue(new Callback<Forgot_Password>() {

            @Override
            public void onResponse(Call<Forgot_Password> call, Response<Forgot_Password> response) {
                if (response.isSuccessful()) {

                    if (response.body().getSuccess() == 1) {

                        // The parent may be absent, so every parent call is guarded by this null
                        // check.
                        if (((ForgotPasswordBottomSheetFragment) getParentFragment()) != null) {
                            ((ForgotPasswordBottomSheetFragment) getParentFragment()).showOtpScreen(2);
                        }

                    } else if (response.body().getSuccess() == -1) {

                        // Shakes the field and shows the not-registered message; the string
                        // resource is read only while attached to an activity.
                        mobileNumber.startAnimation(shakeAnimation);

                        resetVerifyState();
                        if (getActivity() != null) {
                            errorText.setText(getResources().getString(R.string.number_not_registered));
                        }

                        if (((ForgotPasswordBottomSheetFragment) getParentFragment()) != null) {
                            ((ForgotPasswordBottomSheetFragment) getParentFragment()).updateCancelable(true);
                        }

                    } else if (response.body().getSuccess() == -10) {

                        // The response's time value is turned into display text by
                        // Utils.formatTime and appended to the lockout message.
                        String time = utils.formatTime(response.body().getTime());
                        resetVerifyState();
                        errorText.setText("No. of attempts exceeded. Please retry after " + time);

                        if (((ForgotPasswordBottomSheetFragment) getParentFragment()) != null) {
                            ((ForgotPasswordBottomSheetFragment) getParentFragment()).updateCancelable(true);
                        }

                    } else {
                        resetVerifyState();

                        String msg = "";

                        // Only -99 carries a message meant for display; every other unexpected
                        // code falls back to the generic error string, and only while attached.
                        if (response.body().getSuccess() == -99) {
                            msg = response.body().getMessage();
                        } else if (getActivity() != null) {
                            msg = getResources().getString(R.string.error_message);
                        }

                        errorText.setText(msg);

                        if (((ForgotPasswordBottomSheetFragment) getParentFragment()) != null) {
                            ((ForgotPasswordBottomSheetFragment) getParentFragment()).updateCancelable(true);
                        }
                    }

                } else {
                    // A non-2xx HTTP status takes the same recovery path as an unknown success
                    // code.
                    resetVerifyState();
                    if (getActivity() != null) {
                        errorText.setText(getResources().getString(R.string.error_message));
                    }

                    if (((ForgotPasswordBottomSheetFragment) getParentFragment()) != null) {
                        ((ForgotPasswordBottomSheetFragment) getParentFragment()).updateCancelable(true);
                    }
                }
            }

            @Override
            public void onFailure(Call<Forgot_Password> call, Throwable t) {
                // Transport failures get their text from BaseActivity.errorSubMessage, which
                // assumes the host activity is a BaseActivity.
                resetVerifyState();
                if (getActivity() != null) {
                    errorText.setText(((BaseActivity) getActivity()).errorSubMessage(t));
                }

                if (((ForgotPasswordBottomSheetFragment) getParentFragment()) != null) {
                    ((ForgotPasswordBottomSheetFragment) getParentFragment()).updateCancelable(true);
                }
            }

        });

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.cancel:
                // A visible progress bar means a request is in flight, so cancel is ignored until
                // resetVerifyState hides it.
                if(progressBar.getVisibility() == View.VISIBLE){
                    return;
                }
                if(((ForgotPasswordBottomSheetFragment) getParentFragment()) != null){
                    ((ForgotPasswordBottomSheetFragment) getParentFragment()).dismissDialog();
                }
                break;

            case R.id.mobilenumber:
                scrollToBottom();
                break;

            case R.id.verify:
                String mobNo = mobileNumber.getText().toString();
                // The combined string is built before any check, so the parent and the request
                // both see the same value.
                fullMobileNumber = countryCodeText.getText().toString() + "-" + mobNo;
                // For +1 and +91 the local part must be exactly 10 digits, e.g. "98765" is
                // rejected here before the general validator runs.
                if((countryCodeText.getText().equals("+1") || countryCodeText.getText().equals("+91"))
                        && mobNo.length() != 10) {
                    mobileNumber.startAnimation(shakeAnimation);
                    errorText.setText("Enter a valid mobile number.");
                    errorText.setVisibility(View.VISIBLE);
                    return;
                }
                // The general check runs on the full "<code>-<number>" string, not on the digits
                // alone.
                boolean valid = utils.isValidMobileNumber(fullMobileNumber);
                if(!valid){
                    mobileNumber.startAnimation(shakeAnimation);
                    errorText.setText("Enter a valid mobile number.");
                    errorText.setVisibility(View.VISIBLE);
                } else {

                    // Swapping the verify button for the progress bar both shows progress and
                    // blocks the cancel case above.
                    verifyButton.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    errorText.setVisibility(View.GONE);

                    if (((ForgotPasswordBottomSheetFragment) getParentFragment()) != null) {

                        // The SMS retriever is started only when the parent's retrieverState is -1
                        // or 0. The receiver is registered on every attempt. The sheet is made
                        // non-cancelable while the request runs, and the number is stored on the
                        // parent for the OTP step.
                        if(((ForgotPasswordBottomSheetFragment) getParentFragment()).retrieverState == -1 || ((ForgotPasswordBottomSheetFragment) getParentFragment()).retrieverState == 0){
                            ((ForgotPasswordBottomSheetFragment) getParentFragment()).startSmsRetriever2();
                        }
                        ((ForgotPasswordBottomSheetFragment) getParentFragment()).registerSmsReceiver();
                        ((ForgotPasswordBottomSheetFragment) getParentFragment()).updateCancelable(false);
                        ((ForgotPasswordBottomSheetFragment) getParentFragment()).mobileNo = fullMobileNumber;
                    }

                    // Checked exceptions from building the API client are only printed.
                    try {
                        requestForgotPassword();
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
                break;

            // The close icon first leaves search mode; a second press hides the whole overlay (see
            // hideSearch).
            case R.id.close:
                hideSearch();
                break;

            // Opens the default Realm on demand and inflates a fresh country list view into the
            // container on each tap, clearing any error shown under the number.
            case R.id.countryCodeCont:
                if (realm == null || realm.isClosed()) {
                    realm = Realm.getDefaultInstance();
                }
                errorText.setText("");
                errorText.setVisibility(View.GONE);
                LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
                countryListContainer.setVisibility(View.VISIBLE);
                countryListView = layoutInflater.inflate(R.layout.country_list_layout, countryListContainer, false);
                countryListContainer.addView(countryListView);
                bindCountryListViews(countryListView);

                if(countries != null){
                    // While the stored list version is 0, the list is loaded from Utils, shown at
                    // once, and saved into Realm. Otherwise an async query sorted by name fills
                    // the list through countryResultsListener.
                    if(app.prefs.getInt("countryCodesListDataVers", 0) == 0) {
                        countries = new Utils().getCountryList(getActivity());
                        countrySearchInput.setEnabled(true);
                        setupCountryList();
                        new Utils().saveCountryList(countries, app, realm);
                    } else {
                        // Previous listeners are removed so repeated taps do not stack several
                        // callbacks on the same results.
                        if (countryResults != null)
                            countryResults.removeAllChangeListeners();
                        countryResults = realm.where(Country.class).sort("name", Sort.ASCENDING).findAllAsync();
                        countryResults.addChangeListener(countryResultsListener);
                    }
                }
                break;

            case R.id.searchIcon:
                searchLayout.setVisibility(View.VISIBLE);
                closeIcon.setImageResource(R.drawable.closesvgnormal);
                searchCardLayout.setBackground(getResources().getDrawable(R.drawable.bottomsheet_bg));

                countrySearchInput.setVisibility(View.VISIBLE);
                countrySearchInput.requestFocus();
                // Forces the soft keyboard up for the search field; the same steps run when the
                // search input itself is touched.
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                inputMethodManager.showSoftInput(countrySearchInput, InputMethodManager.SHOW_FORCED);
                filteredCountries.clear();
                // Each call adds another watcher to the search input.
                addSearchTextListener();
                searchMode = 1;
                break;
        }
    }

    /**
     * Binds the views of a newly inflated country overlay. The title field is reassigned here, so
     * after the first overlay opens it points at the overlay's title rather than the form's. Sets
     * viewsBound once done.
     */
    public void bindCountryListViews(View viewGroup){

        countryRecyclerView = (RecyclerView) viewGroup.findViewById(R.id.rclView);
        closeIcon = (ImageView) viewGroup.findViewById(R.id.close);
        searchIcon = (ImageView) viewGroup.findViewById(R.id.searchIcon);
        title = (TextView) viewGroup.findViewById(R.id.title);
        countrySearchInput = (EditText) viewGroup.findViewById(R.id.enter_country_code);
        introText = (TextView) viewGroup.findViewById(R.id.text);
        introText2 = (TextView) viewGroup.findViewById(R.id.text2);
        searchImage = (ImageView) viewGroup.findViewById(R.id.search);
        errorLayout = (RelativeLayout) viewGroup.findViewById(R.id.error_layout);
        listCountriesLayout = (RelativeLayout) viewGroup.findViewById(R.id.list_countries_layout);
        searchLayout = (FrameLayout) viewGroup.findViewById(R.id.searchlayout);
        searchCardLayout = (FrameLayout) viewGroup.findViewById(R.id.searchcardlayout);
        searchRecyclerView = (RecyclerView) viewGroup.findViewById(R.id.searchrecyclerview);

        if (getActivity() != null) {
            inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            loadingDialog = new ProgressDialog(getActivity());
            loadingDialog.setIndeterminate(true);
            loadingDialog.setCanceledOnTouchOutside(false);
        }

        fetchingLayout = viewGroup.findViewById(R.id.fetchinglayout);
        searchLayout.setVisibility(View.GONE);

        // Consumes taps on the overlay so they don't reach the views below it.
        countryListContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the release event is consumed; other touch actions return false.
                return event.getAction() == MotionEvent.ACTION_UP;
            }
        });

        countrySearchInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Releasing a touch on the search input opens search mode and returns true,
                // consuming the event.
                if(event.getAction() == MotionEvent.ACTION_UP){

                    searchLayout.setVisibility(View.VISIBLE);
                    closeIcon.setImageResource(R.drawable.closesvgnormal);
                    searchCardLayout.setBackground(getResources().getDrawable(R.drawable.bottomsheet_bg));

                    countrySearchInput.setVisibility(View.VISIBLE);
                    countrySearchInput.requestFocus();
                    if (inputMethodManager != null) {
                        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        inputMethodManager.showSoftInput(countrySearchInput, InputMethodManager.SHOW_FORCED);
                    }

                    if (filteredCountries == null || filteredCountries.size() <= 0) {
                        filteredCountries.clear();
                    }
                    addSearchTextListener();
                    searchMode = 1;
                    return true;
                }
                return false;
            }
        });

        closeIcon.setOnClickListener(this);
        searchIcon.setOnClickListener(this);
        searchLayout.setOnClickListener(this);
        searchCardLayout.setOnClickListener(this);
        title.setTypeface(titleTypeface);
        introText.setTypeface(titleTypeface);

        viewsBound = true;
    }

    /**
     * Sleeps 300 ms on a background thread, then scrolls the form to the bottom on the UI thread.
     * The activity and scrollView checks skip the scroll if the fragment has detached or the view
     * is gone.
     */
    void scrollToBottom(){

        new Thread(){
            @Override
            public void run() {

                try {
                    Thread.sleep(300);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (scrollView != null) {
                                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                                }
                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }.start();
    }

    /**
     * Runs when the async Realm query first loads and on later changes. The results are copied
     * into countries only while that list is empty, so repeated callbacks do not duplicate
     * entries. It then enables search and rebuilds the list if the fragment is still attached.
     */
    private OrderedRealmCollectionChangeListener<RealmResults<Country>> countryResultsListener = new OrderedRealmCollectionChangeListener<RealmResults<Country>>() {
        @Override
        public void onChange(RealmResults<Country> results, OrderedCollectionChangeSet changeSet) {
            new Utils().logDebug();
            countryResults = results;
            results.isLoaded();
            if(countries.size() == 0) {
                for (int i = 0; i < countryResults.size(); i++) {
                    countries.add(i, countryResults.get(i));
                }
            }
            countrySearchInput.setEnabled(true);
            if (getActivity() != null) {
                setupCountryList();
            }
        }
    };

    /**
     * Attaches a new adapter over the full countries list, also passing countryCodeText, and hides
     * the loading layout. A row click hides the overlay and the keyboard.
     */
    void setupCountryList(){
        countryRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        CountryListAdapter adapter = new CountryListAdapter(getContext(), countries, "enter_mobile_number_fragment", countryCodeText);

        countryRecyclerView.setAdapter(adapter);
        fetchingLayout.setVisibility(View.GONE);

        adapter.setListener(new CountryListAdapter.CountryItemListener() {
            @Override
            public void onItemClick(int i, Country country) {
                countryListContainer.setVisibility(View.GONE);

                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(countryListView.getWindowToken(), 0);
                }
            }
        });

    }

    /**
     * Filters countries on each query change. Name and dial code match as case-insensitive
     * substrings, and the code matches case-sensitively, e.g. "in" matches any name containing
     * "In" or "in". An empty query only clears the matches. A non-empty query rebuilds the search
     * list's layout manager and adapter every time.
     */
    public void addSearchTextListener(){

        countrySearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence query, int start, int before, int count) {

                if(query.length() == 0){
                    if(filteredCountries != null){
                        filteredCountries.clear();
                    }
                } else {
                    filteredCountries.clear();

                    for (Country country : countries) {

                        if (country.nameText().toLowerCase().contains(query.toString().toLowerCase()) ||
                                country.codeText().contains(query) || country.dialCodeText().toLowerCase().contains(query.toString().toLowerCase())) {
                            filteredCountries.add(country);
                        }
                    }

                    searchRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

                    countryAdapter = new CountryListAdapter(getContext(), filteredCountries,
                            "enter_mobile_number_fragment", countryCodeText);

                    searchRecyclerView.setAdapter(countryAdapter);
                    fetchingLayout.setVisibility(View.GONE);

                    countryAdapter.setListener(new CountryListAdapter.CountryItemListener() {
                        @Override
                        public void onItemClick(int i, Country country) {
                            countryListContainer.setVisibility(View.GONE);

                            if (inputMethodManager != null) {
                                inputMethodManager.hideSoftInputFromWindow(countryListView.getWindowToken(), 0);
                            }
                        }
                    });
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Works as a two-step back. If search is visible, it clears the query, hides search and the
     * keyboard, and keeps the overlay open. Otherwise it hides the overlay.
     */
    public void hideSearch(){
        if(searchLayout != null){
            if(searchLayout.getVisibility() == View.VISIBLE) {
                countryListContainer.setVisibility(View.VISIBLE);
                // Clearing the text fires the search watcher with an empty query, which empties
                // filteredCountries.
                countrySearchInput.setText("");
                searchLayout.setVisibility(View.GONE);

                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                }

                if(app != null){
                    closeIcon.setImageResource(R.drawable.closesvgnormal);
                }
            } else {
                countryListContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Drops a leading zero and trims +1 and +91 numbers to 10 digits as the user types;
     * wasShortInput carries state from beforeTextChanged into onTextChanged.
     */
    TextWatcher mobileTextWatcher = new TextWatcher() {
        boolean wasShortInput = false;

        public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            // Records whether the field held at most one character before this edit, so the zero
            // rule applies only to a fresh start.
            if (s.length() <= 1) {
                wasShortInput = true;
            } else {
                wasShortInput = false;
            }
        }
        public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            // Any edit hides the previous error message.
            errorText.setVisibility(View.GONE);

            // A lone leading zero typed into an empty field is dropped.
            if (mobileNumber.getText().toString().matches("^0") && wasShortInput) {
                mobileNumber.setText("");
                wasShortInput = false;
            }
            // Numbers for +1 and +91 are capped at 10 digits.
            if((countryCodeText.getText().equals("+1") || countryCodeText.getText().equals("+91"))
                    && s.length() > 10){
                // setText fires this watcher again, but the new length is 10, so the trim does not
                // repeat; setSelection puts the cursor at the end.
                mobileNumber.setText(s.subSequence(0, 10));
                mobileNumber.setSelection(10);
            }
        }
        public void afterTextChanged(Editable editable) {}
    };

    /**
     * Restores the form after a request ends: verify is shown again, the progress bar is hidden,
     * and the error text is made visible for the message just set.
     */
    public void resetVerifyState(){
        verifyButton.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

}
