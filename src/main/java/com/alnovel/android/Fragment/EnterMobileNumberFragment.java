/*
 * Lets the user type a phone number, choose its dial code from a country list overlay, and submit
 * both to the hosting MobileVerificationActivity. onCreateView reads a default dial code and calls
 * initMobileViews to wire the form. Tapping the code container inflates a fresh country list view
 * into a frame and binds it with initCountryViews. It then fills the countries list either from
 * Utils.loadCountryList, which is shown at once and saved to Realm, or from an async Realm query
 * whose listener copies the results. The search overlay filters that same countries list as the
 * user types, and picking from either list closes the overlay. On Next the combined "code-number"
 * string is checked, stored on the activity, and used to start OTP sending and SMS retrieval; the
 * activity's stored values also refill the form when the view is recreated.
 */
package com.alnovel.android.Fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnovel.android.App;
import com.alnovel.android.Country;
import com.alnovel.android.MobileVerificationActivity;
import com.alnovel.android.R;
import com.alnovel.android.Util.Utils;

import adapters.CountryListAdapter;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

public class EnterMobileNumberFragment extends Fragment implements View.OnClickListener {

    Typeface secondaryTypeface;
    Typeface primaryTypeface;

    public ImageView largeImage;
    public ImageView smallImage;

    /**
     * Both titleText and titleLabel are bound to the same R.id.title view in initMobileViews;
     * titleText is the one hidden and shown as the keyboard opens and closes.
     */
    public TextView titleText;
    TextView titleLabel;
    TextView subtitleText;

    ImageView nextButton;
    EditText mobileNumberInput;
    TextView countryCodeText;

    /**
     * Bound to the main layout's R.id.text; shows network and validation errors in the failure
     * colour, and every edit of the number clears it and resets it to the title colour.
     */
    TextView errorText;

    LinearLayout countryCodeContainer;
    RelativeLayout fetchingLayout;

    InputMethodManager inputMethodManager;

    View rootView;

    RelativeLayout rootLayout;

    /**
     * Remembers the last keyboard state seen by the layout listener, so the title and image swap
     * runs only when the state actually changes, not on every layout pass.
     */
    boolean keyboardVisible = false;

    ImageView closeButton;
    Utils utils;

    ImageView searchIconView;
    EditText countryCodeSearch;

    TextView helperText;
    TextView helperText2;
    ImageView searchButton;


    RecyclerView countryRecycler;

    /**
     * Holds the latest async query results; any earlier query's listeners are removed before a new
     * query is assigned here.
     */
    RealmResults realmResults;
    public CountryListAdapter countryAdapter;

    RelativeLayout errorLayout;

    RelativeLayout countryListLayout;

    FrameLayout countryListContainer;

    /**
     * Matches for the current search query; the same list object is handed to each search adapter,
     * and it is cleared whenever the search overlay opens or the query becomes empty.
     */
    ArrayList filteredCountries = new ArrayList();
    /**
     * Starts at -1; this class only ever sets it to 1, each time the search overlay is opened.
     */
    public int searchState = -1;

    FrameLayout searchLayout;
    FrameLayout searchCardLayout;

    RecyclerView searchRecycler;

    /**
     * Set to true once initCountryViews has bound the picker views.
     */
    boolean viewsReady = false;

    Realm realm;
    ProgressDialog progressDialog;
    View countryListView;

    /**
     * Built on Next as dial code, a dash, then the typed number, for example "+1" and "5551234567"
     * give "+1-5551234567"; this whole string is validated and sent.
     */
    String fullNumber = "";
    boolean dialPending = false;
    App app;

    String prefsFileName = "MyPrefsFile";

    /**
     * Filled from the "locationDialCode" preference in onCreateView and used only when the
     * activity holds no previously entered code; it stays empty when that preference is missing.
     */
    String defaultDialCode = "";
    /**
     * Master country list shown by the picker and searched by the filter; the Realm listener fills
     * it only while it is empty, and a version-0 load replaces it with the bundled list.
     */
    ArrayList countries = new ArrayList();


    /**
     * Runs when the async Realm query first delivers and on later changes. Countries are copied
     * only while the list is empty, so repeated notifications never add duplicates, but each call
     * still enables the search field and rebuilds the list adapter.
     */
    private OrderedRealmCollectionChangeListener<RealmResults<Country>> countriesListener = new OrderedRealmCollectionChangeListener<RealmResults<Country>>() {

        @Override
        public void onChange(RealmResults<Country> countryRealmResults, OrderedCollectionChangeSet orderedCollectionChangeSet) {

            new Utils().logDebug();

            realmResults = countryRealmResults;

            countryRealmResults.isLoaded();
            if (countries.size() == 0) {

                for (int i = 0; i < realmResults.size(); i++) {

                    countries.add(i, (Country) realmResults.get(i));

                }

            }

            countryCodeSearch.setEnabled(true);
            // The listener can fire after the fragment has left its activity, and showCountryList
            // needs a context, so the rebuild is skipped then.
            if (getActivity() != null)
                showCountryList();
        }
    };

    /**
     * Attached to the number field after any restored number is set; each edit clears the error
     * line and, for +1 and +91, caps the input at 10 characters.
     */
    TextWatcher mobileNumberWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            errorText.setText("");
            errorText.setTextColor(getResources().getColor(R.color.title_text_color));
            // Example: with "+91" chosen and 11 characters typed, the text is cut to the first 10
            // and the cursor moved to the end. That setText calls this watcher again, but 10
            // characters no longer pass the length test, so it stops there.
            if ((countryCodeText.getText().equals("+1") || countryCodeText.getText().equals("+91")) && s.length() > 10) {
                mobileNumberInput.setText(s.subSequence(0, 10));
                mobileNumberInput.setSelection(10);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence c, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            String text = mobileNumberInput.getText().toString().trim();
            int index = text.indexOf("+91");

            String s1 = "s1->" + index;
            String s2 = "s->" + s;
        }
    };


    /**
     * defaultDialCode has to be read before initMobileViews runs, because that method falls back
     * to it when the activity has no saved code. A missing preference yields "", which leaves the
     * default empty.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        rootView = inflater.inflate(R.layout.fragment_enter_mobile_number, container, false);


        utils = new Utils();

        app = (App) (getActivity()).getApplication();
        if (app.prefs.getString("locationDialCode", "") != null && !app.prefs.getString("locationDialCode", "").isEmpty())
            defaultDialCode = app.prefs.getString("locationDialCode", "");


        initMobileViews();
        return rootView;

    }

    /**
     * Closes the Realm instance that the country picker opened, if any.
     */
    @Override
    public void onDestroy() {

        if (realm != null)
            realm.close();
        super.onDestroy();
    }


    /**
     * Binds the views of the country list view v, which is inflated anew each time the picker
     * opens, so every field assigned here points at the newest copy. It needs initMobileViews to
     * have run first, because it uses countryListContainer. It also sets up the keyboard manager
     * and a progress dialog while attached, and attaches the search entry handlers.
     */
    public void initCountryViews(View v) {

        countryRecycler = v.findViewById(R.id.rclView);
        closeButton = v.findViewById(R.id.close);
        searchIconView = v.findViewById(R.id.searchIcon);
        TextView overlayTitle = v.findViewById(R.id.title);
        countryCodeSearch = v.findViewById(R.id.enter_country_code);
        helperText = v.findViewById(R.id.text);
        helperText2 = v.findViewById(R.id.text2);
        searchButton = v.findViewById(R.id.search);
        errorLayout = v.findViewById(R.id.error_layout);
        countryListLayout = v.findViewById(R.id.list_countries_layout);
        searchLayout = v.findViewById(R.id.searchlayout);
        searchCardLayout = v.findViewById(R.id.searchcardlayout);
        searchRecycler = v.findViewById(R.id.searchrecyclerview);


        if (getActivity() != null) {
            inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
        }


        fetchingLayout = v.findViewById(R.id.fetchinglayout);

        // The search overlay stays hidden until the search field or the search icon is used.
        searchLayout.setVisibility(View.GONE);

        // Reports only ACTION_UP on the container as handled; every other action returns false.
        countryListContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                    return true;
                }
                return false;
            }
        });

        // Releasing a touch on the search field opens the search overlay, forces the keyboard up,
        // and calls watchSearchInput, which adds one more TextWatcher to the field each time.
        countryCodeSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                    searchLayout.setVisibility(View.VISIBLE);
                    closeButton.setImageResource(R.drawable.closesvgnormal);

                    searchCardLayout.setBackground(getResources().getDrawable(R.drawable.bottomsheet_bg));
                    countryCodeSearch.setVisibility(View.VISIBLE);
                    countryCodeSearch.requestFocus();
                    if (inputMethodManager != null) {
                        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        inputMethodManager.showSoftInput(countryCodeSearch, InputMethodManager.SHOW_FORCED);
                    }

                    if (filteredCountries == null || filteredCountries.size() <= 0) {
                        filteredCountries.clear();
                    }

                    watchSearchInput();
                    searchState = 1;
                    return true;
                }
                return false;
            }
        });

        closeButton.setOnClickListener(this);
        searchIconView.setOnClickListener(this);
        searchLayout.setOnClickListener(this);
        searchCardLayout.setOnClickListener(this);

        overlayTitle.setTypeface(primaryTypeface);
        helperText.setTypeface(primaryTypeface);
        viewsReady = true;
    }


    /**
     * Adds a watcher that refilters countries on each change of the query and shows the matches in
     * searchRecycler. A country matches when the query is a case-insensitive substring of its name
     * or dial code, or an exact-case substring of its code. For example, "ind" matches a country
     * named "India", and "+9" matches every dial code containing "+9".
     */
    public void watchSearchInput() {
        countryCodeSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence query, int start, int before, int count) {


                //FILTER AS YOU TYPE

                String query1 = "onTextchanged() query: " + query;
                // An empty query only empties filteredCountries; no new adapter is built for it.
                if (query.length() == 0) {
                    if (!(filteredCountries == null)) {
                        filteredCountries.clear();
                    }


                } else {

                    // Clearing first makes the results reflect only the current query, not earlier
                    // keystrokes.
                    filteredCountries.clear();

                    for (Country c : (ArrayList<Country>) countries) {


                        if (c.nameText().toLowerCase().contains(query.toString().toLowerCase()) || c.codeText().contains(query) || c.dialCodeText().toLowerCase().contains(query.toString().toLowerCase())) {
                            filteredCountries.add(c);
                        }


                    }

                    // A new adapter is built on every non-empty change and kept in the public
                    // countryAdapter field; it shares the filteredCountries list and also receives
                    // countryCodeText.
                    searchRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
                    countryAdapter = new CountryListAdapter(getContext(), filteredCountries, "enter_mobile_number_fragment", countryCodeText);
                    searchRecycler.setAdapter(countryAdapter);
                    fetchingLayout.setVisibility(View.GONE);

                    // A pick from the search results closes the whole picker, not just the search
                    // overlay, and brings Next back.
                    countryAdapter.setListener(new CountryListAdapter.CountryItemListener() {
                        @Override
                        public void onItemClick(int index, Country c) {
                            if (inputMethodManager != null) {
                                inputMethodManager.hideSoftInputFromWindow(countryListView.getWindowToken(), 0);
                            }
                            countryListContainer.setVisibility(View.GONE);
                            nextButton.setVisibility(View.VISIBLE);
                        }
                    });

                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Closes in two steps. If the search overlay is open, the query is cleared, which through the
     * search watcher empties filteredCountries; then the overlay and keyboard are hidden and the
     * full list stays visible. Otherwise the whole picker is hidden and Next is shown again.
     */
    public void onSearchClosed() {

        if (searchLayout != null) {
            if (searchLayout.getVisibility() == View.VISIBLE) {

                countryListContainer.setVisibility(View.VISIBLE);
                countryCodeSearch.setText("");
                searchLayout.setVisibility(View.GONE);

                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                }

                if (app != null)
                    closeButton.setImageResource(R.drawable.closesvgnormal);

            } else {
                countryListContainer.setVisibility(View.GONE);
                nextButton.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Binds the main form views from rootView, so it must run after inflation. The font loading
     * calls getActivity() without a null check, so the fragment must be attached.
     */
    public void initMobileViews() {
        largeImage = rootView.findViewById(R.id.img);
        mobileNumberInput = rootView.findViewById(R.id.mobilenumber);
        rootLayout = rootView.findViewById(R.id.rootlayout);
        errorText = rootView.findViewById(R.id.text);
        nextButton = rootView.findViewById(R.id.next);
        titleLabel = rootView.findViewById(R.id.title);
        subtitleText = rootView.findViewById(R.id.title_2);
        smallImage = rootView.findViewById(R.id.small_img);
        countryListContainer = rootView.findViewById(R.id.frameLayout);
        countryCodeContainer = rootView.findViewById(R.id.countryCodeCont);
        countryCodeText = rootView.findViewById(R.id.countryCode);
        secondaryTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriadregular.ttf");
        primaryTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriad.ttf");
        titleText = rootView.findViewById(R.id.title);

        if (getActivity() != null) {
            inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        countryCodeContainer.setOnClickListener(this);
        mobileNumberInput.setOnClickListener(this);

        errorText.setTypeface(primaryTypeface);
        subtitleText.setTypeface(primaryTypeface);

        nextButton.setOnClickListener(this);

        // Refills the form from values the activity stored on an earlier Next, so returning to
        // this screen keeps what the user entered; without a stored code the default dial code is
        // shown.
        if (getActivity() != null) {
            if (!((MobileVerificationActivity) getActivity()).enteredMobileNo.isEmpty()) {

                // The value stored on Next is the combined "code-number" string, for example
                // "+91-9876543210"; the field gets the number after the code and its dash.
                mobileNumberInput.setText("" + ((MobileVerificationActivity) getActivity()).enteredMobileNo.substring(((MobileVerificationActivity) getActivity()).enteredCountryCode.length() + 1));
                mobileNumberInput.setSelection(mobileNumberInput.length());
                mobileNumberInput.requestFocus();
            }

            if (!((MobileVerificationActivity) getActivity()).enteredCountryCode.isEmpty()) {
                countryCodeText.setText("" + ((MobileVerificationActivity) getActivity()).enteredCountryCode);

            } else {
                countryCodeText.setText(defaultDialCode);
            }
        }

        titleText.setTypeface(Typeface.DEFAULT_BOLD);

        // Treats the keyboard as open when the window's visible frame is shorter than the root
        // view by more than a third. Example: root 1920 px and visible frame 1100 px give 820 px,
        // which is above 640, so it counts as open; the big title and image are hidden and the
        // small image is shown. A 100 px gap counts as closed.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootLayout.getWindowVisibleDisplayFrame(r);

                int screenHeight = rootLayout.getRootView().getHeight();

                String h1 = "" + screenHeight;

                int keypadHeight = screenHeight - (r.bottom - r.top);
                String h2 = "" + keypadHeight;
                boolean isKeyboardOPen = keypadHeight > (screenHeight / 3);
                if (isKeyboardOPen && !keyboardVisible) {
                    keyboardVisible = true;
                    titleText.setVisibility(View.GONE);
                    subtitleText.setVisibility(View.VISIBLE);
                    largeImage.setVisibility(View.GONE);
                    smallImage.setVisibility(View.VISIBLE);
                } else if (!isKeyboardOPen && keyboardVisible) {
                    titleText.setVisibility(View.VISIBLE);
                    subtitleText.setVisibility(View.VISIBLE);
                    largeImage.setVisibility(View.VISIBLE);
                    smallImage.setVisibility(View.GONE);
                    keyboardVisible = false;
                }
            }
        });
        mobileNumberInput.addTextChangedListener(mobileNumberWatcher);
        mobileNumberInput.requestFocus();

    }

    /**
     * Dispatches clicks by view id for both the main form and the country picker, which registers
     * this fragment as its listener.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            // Opens the search overlay in the same way as touching the search field.
            // inputMethodManager is used here without a null check.
            case R.id.searchIcon:
                searchLayout.setVisibility(View.VISIBLE);
                closeButton.setImageResource(R.drawable.closesvgnormal);

                searchCardLayout.setBackground(getResources().getDrawable(R.drawable.bottomsheet_bg));
                countryCodeSearch.setVisibility(View.VISIBLE);
                countryCodeSearch.requestFocus();
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                inputMethodManager.showSoftInput(countryCodeSearch, InputMethodManager.SHOW_FORCED);
                filteredCountries.clear();
                watchSearchInput();
                searchState = 1;
                break;
            case R.id.countryCodeCont:
                // The first opening of the code picker gets a Realm instance into this field and
                // later openings reuse it until onDestroy closes it; the fragment can be shown again
                // after that, and then gets a new one.
                if (realm == null || realm.isClosed())
                    realm = Realm.getDefaultInstance();

                errorText.setTextColor(getResources().getColor(R.color.title_text_color));
                errorText.setText("");
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                // Each opening adds a newly inflated list view to the container and hides Next.
                // initCountryViews must run before the list is filled, because showCountryList
                // uses countryRecycler and fetchingLayout from it.
                countryListContainer.setVisibility(View.VISIBLE);
                countryListView = inflater.inflate(R.layout.country_list_layout, countryListContainer, false);
                countryListContainer.addView(countryListView);
                nextButton.setVisibility(View.INVISIBLE);

                initCountryViews(countryListView);

                if (countries != null) {

                    // The version preference reads 0 when it is missing. In that case the bundled
                    // list is loaded through Utils, shown at once, and then saved using the Realm
                    // opened above. Any other value loads the countries from Realm asynchronously,
                    // sorted by name, and the listener shows them once they arrive.
                    if (app.prefs.getInt("countryCodesListDataVers", 0) == 0) {
                        Utils u = new Utils();
                        countries = u.loadCountryList(getActivity());
                        countryCodeSearch.setEnabled(true);
                        showCountryList();
                        new Utils().saveCountryList(countries, app, realm);
                    } else {

                        // Removes the listeners from a previous query, so reopening the picker
                        // never leaves two listeners delivering results.
                        if (realmResults != null)
                            realmResults.removeAllChangeListeners();
                        realmResults = realm.where(Country.class).sort("name", Sort.ASCENDING).findAllAsync();
                        realmResults.addChangeListener(countriesListener);
                    }
                }

                break;

            // Opens the search overlay only if it is not already visible, then forces the keyboard
            // and adds a watcher as the other search entry points do.
            case R.id.enter_country_code:

                if (searchLayout.getVisibility() != View.VISIBLE) {
                    searchLayout.setVisibility(View.VISIBLE);
                    closeButton.setImageResource(R.drawable.closesvgnormal);

                    searchCardLayout.setBackground(getResources().getDrawable(R.drawable.bottomsheet_bg));
                    countryCodeSearch.setVisibility(View.VISIBLE);
                    countryCodeSearch.requestFocus();

                }
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                inputMethodManager.showSoftInput(countryCodeSearch, InputMethodManager.SHOW_FORCED);
                filteredCountries.clear();
                watchSearchInput();
                searchState = 1;
                break;

            case R.id.close:
                onSearchClosed();
                break;
            // Stops with error E005 when there is no network. Otherwise it builds fullNumber and
            // lets utils.isValidMobileNumber decide on the whole string. On success the activity
            // receives the number and code before the OTP screen is shown. Then the keyboard is
            // hidden, the SMS receiver registered, back navigation enabled, SMS retrieval started
            // when smsStatus is -1 or 0, smsReceived reset, and finally the verification request
            // sent.
            case R.id.next:

                if (getActivity() != null && !new Utils().isNetworkAvailable(getActivity())) {

                    errorText.setTextColor(getResources().getColor(R.color.transaction_failed));
                    errorText.setText(getActivity().getResources().getString(R.string.E005));
                    return;
                }
                String mobileNo = mobileNumberInput.getText().toString();
                String countryCode = countryCodeText.getText().toString();

                fullNumber = countryCode + "-" + mobileNo;

                if ((countryCodeText.getText().equals("+1") || countryCodeText.getText().equals("+91")) && mobileNo.length() != 10) {
                    errorText.setTextColor(getResources().getColor(R.color.transaction_failed));
                    errorText.setText("Enter a valid mobile number.");
                }

                // Only this check on the combined string decides whether the hand-off to the
                // activity runs.
                if (!utils.isValidMobileNumber(fullNumber)) {

                    errorText.setTextColor(getResources().getColor(R.color.transaction_failed));
                    errorText.setText("Enter a valid mobile number");
                } else {

                    errorText.setText("");
                    errorText.setTextColor(getResources().getColor(R.color.title_text_color));
                    if (getActivity() != null) {
                        ((MobileVerificationActivity) getActivity()).enteredMobileNo = this.fullNumber;
                        ((MobileVerificationActivity) getActivity()).enteredCountryCode = countryCode;
                        ((MobileVerificationActivity) getActivity()).showOtpFragment();
                        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

                        ((MobileVerificationActivity) getActivity()).registerSmsReceiver();
                        ((MobileVerificationActivity) getActivity()).backNavigationEnabled = true;
                        if (((MobileVerificationActivity) getActivity()).smsStatus == -1 || ((MobileVerificationActivity) getActivity()).smsStatus == 0)
                            ((MobileVerificationActivity) getActivity()).startSmsRetriever3();
                        ((MobileVerificationActivity) getActivity()).smsReceived = false;
                        // Checked exceptions from sendMobileVerification are only printed; the OTP
                        // screen has already been shown by then.
                        try {
                            ((MobileVerificationActivity) getActivity()).sendMobileVerification(this.fullNumber);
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
        }

    }

    /**
     * Returns false until initMobileViews has bound the container, and afterwards whenever the
     * picker overlay is not visible.
     */
    public boolean isCountryListVisible() {

        if (countryListContainer != null && countryListContainer.getVisibility() == View.VISIBLE)
            return true;

        return false;
    }

    /**
     * Builds a fresh adapter over the full countries list and hides the fetching indicator; it
     * needs initCountryViews to have bound countryRecycler first. This adapter stays local and is
     * not stored in the countryAdapter field.
     */
    void showCountryList() {
        countryRecycler.setLayoutManager(new LinearLayoutManager(this.getContext()));
        CountryListAdapter countryAdapter = new CountryListAdapter(getContext(), countries, "enter_mobile_number_fragment", countryCodeText);
        countryRecycler.setAdapter(countryAdapter);
        fetchingLayout.setVisibility(View.GONE);

        countryAdapter.setListener(new CountryListAdapter.CountryItemListener() {
            @Override
            public void onItemClick(int index, Country c) {
                countryListContainer.setVisibility(View.GONE);
                nextButton.setVisibility(View.VISIBLE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(countryListView.getWindowToken(), 0);
                }

            }
        });


    }

    /**
     * Always shows Next, but applies the given visibility only while the picker is currently
     * visible, so this can hide an open picker but never reopens a hidden one.
     */
    public void setCountryListVisibility(int visibility) {

        nextButton.setVisibility(View.VISIBLE);
        if (countryListContainer != null && countryListContainer.getVisibility() == View.VISIBLE)
            countryListContainer.setVisibility(visibility);
    }


}
