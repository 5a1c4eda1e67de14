/*
 * Runs the confirmation step for adding a friend by phone number, with a name and a nickname,
 * inside a bottom-sheet parent fragment. onCreate reads the arguments, opens a Realm, seeds the
 * country codes and parses the stored contacts JSON. onCreateView shares contactList with the host
 * AddFriendActivity and binds views whose number watcher switches between the "Add Friend" and
 * "Already Added" states. The proceed button validates the input, then either goes straight to an
 * entry for a listed number or posts the number and nickname, stores a UserObj in Realm, and shows
 * a success layout or reports to the activity's listener. setParentProgress(false) is called
 * before a request and setParentProgress(true) on each failure path the callbacks reach.
 */
package com.alnovel.android.Expense;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.CountryListAdapter;
import com.alnovel.android.ApiResult;
import com.alnovel.android.App;
import com.alnovel.android.BaseActivity;
import com.alnovel.android.Country;
import com.alnovel.android.ExpenseDataModel.UserObj;
import com.alnovel.android.Fragment.BaseBottomSheetDialogFragment;
import com.alnovel.android.InviteActivity;
import com.alnovel.android.Networking.Response.AddExpensesFriend;
import com.alnovel.android.R;
import com.alnovel.android.ApiClient;
import com.alnovel.android.RetrofitInterface;
import com.alnovel.android.Util.Utils;
import com.google.gson.reflect.TypeToken;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.RealmResults;
import io.realm.Realm;
import io.realm.Sort;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One onClick serves every view that registers this fragment as its listener, and dispatches on
 * the view id. The host activity must be an AddFriendActivity, because onCreateView and
 * proceedToEntry cast to it without checking.
 */
public class AddFriendConfirmationFragment extends Fragment implements View.OnClickListener {
    View rootView;
    RelativeLayout mainLayout;
    ScrollView scrollView;
    LinearLayout addFriendLayout, nameLayout;
    EditText nameInput, numberInput, nickNameInput, countrySearchInput;
    TextView nameErrorText, nickNameErrorText, error2Text, title4Text;
    LinearLayout countryCodeContainer;
    ImageView arrowImage;
    TextView countryCodeText;
    RelativeLayout proceedButton;
    ProgressBar proceedProgress;
    TextView proceedText;
    RelativeLayout containerLayout;
    TextView mainErrorText;
    View successProceedView;
    InputMethodManager mgr;
    String contactName;
    TextView titleText;
    /**
     * Cleared when the arguments carry a name or a number. bindMainViews then disables the name
     * field, makes the number unfocusable and removes the country-code picker's click listener.
     */
    boolean nameEditable = true;

    RelativeLayout errorLayout, countryListLayout, fetchingLayout;
    TextView emptyStateText, secondaryText;
    ImageView closeButton, searchImage, searchIcon;
    View countryListView;
    FrameLayout countryListFrame;
    /**
     * Holds the async Realm query of all countries sorted by name, started when the picker opens
     * and the stored code list version is non-zero.
     */
    RealmResults countryResults;
    public CountryListAdapter countryAdapter;
    FrameLayout searchLayout, searchCardLayout;
    RecyclerView countryRecyclerView, searchRecyclerView;
    Realm realm;
    Typeface regularTypeface;
    NameFormatter nameHelper;
    Utils utils;
    ProgressDialog progressDialog;
    /**
     * Copied from AddFriendActivity.showConfirmSuccess. When true, a successful add shows the
     * success layout. When false, it goes straight to proceedToEntry(0).
     */
    boolean openEntryAfterAdd = false;
    /**
     * Stays -1 until a successful add shows the success layout, which sets it to 1.
     */
    public int addResult = -1;
    /**
     * From the "is_new_contact" argument. When true, the nickname field is relabelled as the full
     * name and an empty nickname is invalid. The name layout is also hidden, and the nickname
     * replaces the name in the success text and in the listener result.
     */
    boolean isNewContact = false;
    /**
     * Title of the contactList entry whose detail matches the entered number, or empty when
     * nothing matched. proceedToEntry passes it to setExistedName and prefers it over the typed
     * name.
     */
    private String selectedUserId = "";

    /**
     * True once the entered number matches a contactList entry. It hides the form, relabels the
     * button and makes the proceed button jump to proceedToEntry(3) without a request.
     */
    boolean alreadyAdded = false;
    /**
     * Raw list of ApiResult, where each detail holds a "code-number" key and each title a display
     * name. It is normally the host's appContacts list.
     */
    ArrayList contactList;

    /**
     * Trimming comes first, so this returns false only for an empty or all-whitespace name. For
     * example, "  Ann " trims to "Ann" and passes, while "   " trims to "" and fails. A null name
     * throws NullPointerException at trim.
     */
    public static boolean isValidName(String name) {
        name = name.trim();
        if (name.matches("")) return false;
        if (name.length() > 0 && name.startsWith(" ")) return false;
        if (name.length() < 1) return false;
        return true;
    }

    /**
     * Returns as soon as the request is enqueued; all view updates happen in the callbacks. Each
     * error path restores the proceed button, hides the spinner and calls setParentProgress(true),
     * so the form can be retried.
     */
    public void addFriend(String number) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        RetrofitInterface retrofitInterface = ApiClient.createApi(getActivity().getApplicationContext(), "");

        // Captured for the callback. The number, already formatted as "code-number" by onClick,
        // becomes the stored UserObj's user id.
        String user = number;
        // The nickname is trimmed once here. The same value is sent to the server and decides what
        // is stored locally.
        String nickName = nickNameInput.getText().toString().trim();

        Call<AddExpensesFriend> subscriptionCall = retrofitInterface.post_Add_Expenses_Friend(number, nickName);
        subscriptionCall.enqueue(new Callback<AddExpensesFriend>() {
            @Override
            public void onResponse(Call<AddExpensesFriend> call, Response<AddExpensesFriend> response) {
                // A non-2xx HTTP status falls through to the generic error at the bottom of
                // onResponse.
                if (response.isSuccessful()) {
                    // Only a success flag of 1 counts as added. Any other value shows the generic
                    // error message.
                    if (response.body().getSuccess() == 1) {
                        final UserObj userObj = new UserObj();
                        userObj.setUser_id(user);

                        if (nickName != null && !nickName.isEmpty()) {
                            userObj.setNickN(nickName);
                        }
                        // An invited user only gets the invited flag, and the server's user name
                        // is ignored. Otherwise the server's name is stored only when the user
                        // gave no nickname. For example, nickname "Bob" with server name "Robert"
                        // stores just "Bob".
                        if (response.body().getInvited() == 1) {
                            userObj.setInvited(response.body().getInvited());
                        } else {
                            if (nickName == null || nickName.isEmpty()) {
                                String userName = response.body().getUserN();
                                if (userName != null && !userName.isEmpty()) {
                                    userObj.setUserN(response.body().getUserN());
                                }
                            }
                        }
                        // The insert runs on Realm's background thread with the Realm instance
                        // that thread passes in, not the fragment's field. userObj is final so the
                        // transaction can capture it.
                        realm.executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                realm.insert(userObj);
                            }
                        }, new Realm.Transaction.OnSuccess() {
                            @Override
                            public void onSuccess() {
                                // The invited value from the response decides whether the success
                                // layout adds the invite banner. A value of 1 shows it.
                                if (openEntryAfterAdd) {
                                    showSuccessLayout(response.body().getInvited());
                                    addResult = 1;
                                } else {
                                    proceedToEntry(0);
                                }
                            }
                        }, new Realm.Transaction.OnError() {
                            @Override
                            public void onError(Throwable error) {
                                String errorMessage = "executeTransactionAsync onError() error.getMessage(): " + error.getMessage();
                                // The callback can arrive after the fragment is detached. In that
                                // case getResources() would throw and the views would no longer be
                                // on screen, so every UI update is skipped.
                                if (isAdded()) {
                                    // A duplicate-value error shows the already-added state, whose
                                    // button opens an entry with that friend.
                                    if (utils.messageContains(error.getMessage(), "Value already exists")) {
                                        alreadyAdded = true;
                                        addFriendLayout.setVisibility(View.GONE);
                                        titleText.setText("Already Added");
                                        proceedText.setText("Add Entry");
                                        proceedProgress.setVisibility(View.GONE);
                                        proceedButton.setVisibility(View.VISIBLE);
                                        // The already-added path keeps the proceed button visible
                                        // with "Add Entry". The next tap then runs onClick with
                                        // addFriendLayout hidden, which skips name and nickname
                                        // validation.
                                        setParentProgress(true);
                                    } else {
                                        mainErrorText.setVisibility(View.VISIBLE);
                                        mainErrorText.setText(getResources().getString(R.string.errorSubHeading));
                                        proceedProgress.setVisibility(View.GONE);
                                        proceedButton.setVisibility(View.VISIBLE);
                                        setParentProgress(true);
                                    }
                                }
                            }
                        });
                    } else {
                        if (isAdded()) {
                            mainErrorText.setVisibility(View.VISIBLE);
                            mainErrorText.setText(getResources().getString(R.string.errorSubHeading));
                            proceedProgress.setVisibility(View.GONE);
                            proceedButton.setVisibility(View.VISIBLE);
                            setParentProgress(true);
                        }
                    }
                } else {
                    // An HTTP error status gets the same generic message as a server reply whose
                    // success flag is not 1.
                    if (isAdded()) {
                        mainErrorText.setVisibility(View.VISIBLE);
                        mainErrorText.setText(getResources().getString(R.string.errorSubHeading));
                        proceedProgress.setVisibility(View.GONE);
                        proceedButton.setVisibility(View.VISIBLE);
                        setParentProgress(true);
                    }
                }
            }

            @Override
            public void onFailure(Call<AddExpensesFriend> call, Throwable t) {
                if (isAdded()) {
                    mainErrorText.setVisibility(View.VISIBLE);
                    if (getActivity() != null) {
                        // The error text comes from the host activity, which must be a
                        // BaseActivity for this cast to succeed.
                        mainErrorText.setText(((BaseActivity) getActivity()).errorSubMessage(t));
                    }
                    proceedProgress.setVisibility(View.GONE);
                    proceedButton.setVisibility(View.VISIBLE);
                    setParentProgress(true);
                }
            }
        });
    }

    /**
     * Null counts as valid. A non-empty nickname fails if it starts with a space or is shorter
     * than 3 characters, so "Al" and " Bob" fail while "Bob" passes. An empty nickname fails only
     * for a new contact, where it serves as the full name. The value is checked untrimmed,
     * although addFriend sends it trimmed.
     */
    boolean isValidNickName(String nickName) {
        if (nickName != null) {
            if (nickName.length() > 0) {
                if (nickName.startsWith(" ") || nickName.length() < 3) {
                    return false;
                }
            } else {
                if (isNewContact) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Hides the name error and the main error as soon as the name is edited, so a stale message
     * never sits next to changed input.
     */
    TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mainErrorText.setVisibility(View.GONE);
            nameErrorText.setVisibility(View.GONE);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Hides the nickname error and the main error as soon as the nickname is edited.
     */
    TextWatcher nickNameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mainErrorText.setVisibility(View.GONE);
            nickNameErrorText.setVisibility(View.GONE);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Runs on every change to the number field, including the setText calls in bindMainViews and
     * detectDialCode. It refreshes contactList, then checks whether the current "code-number" is
     * already listed and switches the form between its add and already-added states.
     */
    TextWatcher numberWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            String number = s.toString();

            // This branch replaces contactList with a new list built from the app cache. After
            // that, contactList no longer refers to the host's appContacts list.
            if (useRegisteredUsers) {
                if (app.cache != null) {
                    contactList = new ArrayList();

                    Set<String> compareCacheContacts = app.cache.keySet();

                    for (String appContact : compareCacheContacts) {
                        if (appContact != null && !appContact.equals(number)) {
                            ApiResult contact = new ApiResult();
                            // The title falls back from display name to contact name to user name.
                            // For example, an entry with an empty display name and contact name
                            // "Ann" gets the title "Ann". If all three are empty, the title stays
                            // unset.
                            if (((CacheEntry) app.cache.get(appContact)).getDisplayName() != null && !((CacheEntry) app.cache.get(appContact)).getDisplayName().isEmpty()) {
                                contact.setTitle(((CacheEntry) app.cache.get(appContact)).getDisplayName());
                            } else if (((CacheEntry) app.cache.get(appContact)).getContactName() != null && !((CacheEntry) app.cache.get(appContact)).getContactName().isEmpty()) {
                                contact.setTitle(((CacheEntry) app.cache.get(appContact)).getContactName());
                            } else if (((CacheEntry) app.cache.get(appContact)).getUserName() != null && !((CacheEntry) app.cache.get(appContact)).getUserName().isEmpty()) {
                                contact.setTitle(((CacheEntry) app.cache.get(appContact)).getUserName());
                            }
                            // The cache key is kept as the detail. It is the value compared
                            // against "code-number" below.
                            contact.setDetail(appContact);
                            contactList.add(contact);
                        }
                    }
                }
            } else {
                // Appends to the existing list those device contacts from contactsMap that are not
                // in the app cache and differ from the typed text, marked with success false.
                // contactsMap is null when no contacts JSON was stored, which this check covers.
                if (contactsMap != null && contactsMap.size() > 0 && app.cache != null && app.cache.size() > 0) {
                    Set<String> compareContacts = contactsMap.keySet();
                    for (String appContact : compareContacts) {
                        if (!appContact.equals(number) && !app.cache.containsKey(appContact)) {
                            ApiResult contact = new ApiResult();
                            contact.setDetail(appContact);
                            contact.setTitle((String) contactsMap.get(appContact));
                            contact.setSuccess(false);
                            contactList.add(contact);
                        }
                    }
                }
            }

            // The match is reset on each keystroke, so a number that matched earlier does not keep
            // the form in the already-added state after it is edited.
            selectedUserId = "";
            alreadyAdded = false;
            if (contactList != null && contactList.size() > 0) {
                for (int i = 0; i < contactList.size(); i++) {
                    // The key is the country code, a dash and the trimmed number. For example,
                    // "+91" with "9876543210" must equal the trimmed detail "+91-9876543210". The
                    // first matching entry wins.
                    if (((ApiResult) contactList.get(i)).getDetail().trim().equals(countryCodeText.getText().toString() + "-" + number.trim())) {
                        selectedUserId = ((ApiResult) contactList.get(i)).getTitle();
                        alreadyAdded = true;
                        break;
                    }
                }
            }

            // The form's title and button text are switched here, and the error texts are all
            // hidden afterwards, so any earlier validation message disappears.
            if (alreadyAdded) {
                addFriendLayout.setVisibility(View.GONE);
                proceedText.setText("Add Entry");
                titleText.setText("Already Added");
            } else {
                addFriendLayout.setVisibility(View.VISIBLE);
                proceedText.setText("Add Friend");
                titleText.setText("Add Friend to your List?");
            }
            mainErrorText.setVisibility(View.GONE);
            error2Text.setVisibility(View.GONE);
            nickNameErrorText.setVisibility(View.GONE);
            nameErrorText.setVisibility(View.GONE);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Each call registers one more watcher on countrySearchInput. It is called from both the
     * search icon click and each touch-up on the search field.
     */
    public void watchCountrySearch() {
        countrySearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String query = "onTextchanged() query: " + s;
                // An empty query empties filteredCountries and leaves the search adapter as it is.
                if (s.length() == 0) {
                    if (filteredCountries != null) {
                        filteredCountries.clear();
                    }
                } else {
                    filteredCountries.clear();
                    for (Country c : (ArrayList<Country>) countryList) {
                        // A country matches when its name or dial code contains the query,
                        // ignoring case, or when its code contains the query as typed. For
                        // example, "in" matches a country whose name contains "In".
                        if (c.nameText().toLowerCase().contains(s.toString().toLowerCase()) || c.codeText().contains(s) || c.dialCodeText().toLowerCase().contains(s.toString().toLowerCase())) {
                            filteredCountries.add(c);
                        }
                    }
                    // A fresh adapter over filteredCountries is built on every non-empty
                    // keystroke. It receives countryCodeText together with the
                    // "enter_mobile_number_fragment" tag.
                    searchRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                    countryAdapter = new CountryListAdapter(getContext(), filteredCountries, "enter_mobile_number_fragment", countryCodeText);
                    searchRecyclerView.setAdapter(countryAdapter);
                    fetchingLayout.setVisibility(View.GONE);

                    countryAdapter.setListener(new CountryListAdapter.CountryItemListener() {
                        @Override
                        public void onItemClick(int position, Country country) {
                            if (mgr != null) {
                                mgr.hideSoftInputFromWindow(countryListView.getWindowToken(), 0);
                            }
                            countryListFrame.setVisibility(View.GONE);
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
     * The parent must be a BaseBottomSheetDialogFragment. With any other parent, the
     * ClassCastException is caught and printed and nothing is dismissed.
     */
    public void dismissParent() {
        if (getParentFragment() != null) {
            try {
                (((BaseBottomSheetDialogFragment) getParentFragment())).dismissDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.proceed_button:
                // The user's own number as saved in the app preferences. It defaults to "", which
                // no formatted "code-number" string equals.
                String mobileNumber = (String) app.customPrefs.get("mobile_no", "");
                boolean nickNameValid = true;
                boolean nameValid = true;

                // In the already-added state the form is hidden, so the nickname and name keep
                // their default valid values and are not checked.
                if (addFriendLayout.getVisibility() != View.GONE) {
                    nickNameValid = isValidNickName(nickNameInput.getText().toString());
                }
                if (addFriendLayout.getVisibility() != View.GONE) {
                    // The name is required only for existing contacts. A new contact enters a full
                    // name through the nickname field, and its name layout is hidden.
                    if (!isValidName(nameInput.getText().toString()) && !isNewContact) {
                        nameValid = false;
                    }
                }
                // The entered number is formatted as "code-number", for example "+1-5551234567".
                // This is the form sent to the server and compared against the user's own number.
                String newNumber = countryCodeText.getText().toString() + "-" + numberInput.getText().toString();

                // Only the first failing rule shows a message, in this order: own number, invalid
                // phone, then for +1 and +91 a 10-character number, then name, then nickname. Any
                // other case gets the generic message. For example, "+1" with a 9-character number
                // that isValidPhone accepts shows "Enter a valid Number".
                if (newNumber.trim().equals(mobileNumber) || !utils.isValidPhone(newNumber) || !nickNameValid || !nameValid) {
                    if (newNumber.trim().equals(mobileNumber)) {
                        error2Text.setVisibility(View.VISIBLE);
                        error2Text.setText("You cannot add your number");
                    } else if (!utils.isValidPhone(newNumber)) {
                        error2Text.setVisibility(View.VISIBLE);
                        error2Text.setText("Enter a valid Number");
                    } else if (countryCodeText.getText().equals("+1") || countryCodeText.getText().equals("+91")) {
                        if (numberInput.getText().toString().length() != 10) {
                            error2Text.setVisibility(View.VISIBLE);
                            error2Text.setText("Enter a valid Number");
                        }else if (!isValidName(nameInput.getText().toString()) && nameInput.getText().toString().length()<3 && !isNewContact){
                            nameErrorText.setText("Minimum 3 characters required");
                            nameErrorText.setVisibility(View.VISIBLE);
                        } else if (!isValidNickName(nickNameInput.getText().toString())) {
                            nickNameErrorText.setVisibility(View.VISIBLE);
                            nickNameErrorText.setText("Minimum 3 characters required");
                        } else {
                            mainErrorText.setVisibility(View.VISIBLE);
                            mainErrorText.setText(getResources().getString(R.string.errorSubHeading));
                        }
                    } else if (!isValidName(nameInput.getText().toString()) && nameInput.getText().toString().length()<3 && !isNewContact){
                        nameErrorText.setText("Minimum 3 characters required");
                        nameErrorText.setVisibility(View.VISIBLE);
                    } else if (!isValidNickName(nickNameInput.getText().toString())) {
                        nickNameErrorText.setVisibility(View.VISIBLE);
                        nickNameErrorText.setText("Minimum 3 characters required");
                    } else {
                        mainErrorText.setVisibility(View.VISIBLE);
                        mainErrorText.setText(getResources().getString(R.string.errorSubHeading));
                    }
                } else {
                    // All errors are cleared and the button is swapped for the spinner before the
                    // outcome is known. Each later failure path swaps them back.
                    mainErrorText.setVisibility(View.GONE);
                    nickNameErrorText.setVisibility(View.GONE);
                    error2Text.setVisibility(View.GONE);
                    nameErrorText.setVisibility(View.GONE);
                    proceedProgress.setVisibility(View.VISIBLE);
                    proceedButton.setVisibility(View.INVISIBLE);

                    // The same lookup as in numberWatcher, but using the untrimmed number. It can
                    // only set alreadyAdded, never clear it.
                    if (contactList != null && contactList.size() > 0) {
                        for (int i = 0; i < contactList.size(); i++) {
                            if (((ApiResult) contactList.get(i)).getDetail().trim().equals(countryCodeText.getText().toString() + "-" + numberInput.getText().toString())) {
                                selectedUserId = ((ApiResult) contactList.get(i)).getTitle();
                                alreadyAdded = true;
                                break;
                            }
                        }
                    }
                    mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    // A listed number skips the request entirely. proceedToEntry(3) dismisses the
                    // parent and reports the match to the host's listener.
                    if (alreadyAdded) {
                        proceedProgress.setVisibility(View.GONE);
                        mainErrorText.setVisibility(View.VISIBLE);
                        proceedButton.setVisibility(View.VISIBLE);
                        proceedToEntry(3);
                    } else {
                        // The parent is told false before any request. addFriend's failure paths,
                        // and the length check below, pass true again.
                        setParentProgress(false);
                        try {
                            // The 10-character rule for +1 and +91 is checked again before
                            // sending. A failure here restores the button and the parent state.
                            if (countryCodeText.getText().equals("+1") || countryCodeText.getText().equals("+91")) {
                                if (numberInput.getText().toString().length() == 10) {
                                    addFriend(newNumber);
                                } else {
                                    error2Text.setVisibility(View.VISIBLE);
                                    error2Text.setText("Enter a valid Number");
                                    proceedProgress.setVisibility(View.GONE);
                                    proceedButton.setVisibility(View.VISIBLE);
                                    setParentProgress(true);
                                }
                            } else {
                                addFriend(newNumber);
                            }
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

                break;

            // The country list's search icon opens its search panel, as a tap on its field does.
            case R.id.searchIcon:
                searchLayout.setVisibility(View.VISIBLE);
                countrySearchInput.requestFocus();
                watchCountrySearch();
                // searchMode moves from its initial -1 to 1 whenever the search panel is opened.
                searchMode = 1;
                break;

            case R.id.close:
                if (proceedButton.getVisibility() == View.VISIBLE) {//that is main layout
                    // While a request runs the proceed button is INVISIBLE, so the close icon does
                    // nothing until the request ends.
                    dismissParent();
                }
                break;

            case R.id.countryCodeCont:
                // This listener is attached only when nameEditable is true. Each tap inflates a
                // new country list into countryListFrame and rebinds the list fields to that
                // newest copy.
                error2Text.setText("");
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                countryListFrame.setVisibility(View.VISIBLE);
                countryListView = inflater.inflate(R.layout.country_list_layout, countryListFrame, false);
                countryListFrame.addView(countryListView);
                bindCountryListViews(countryListView);

                if (countryList != null) {
                    // A stored version of 0 means the codes are loaded from the bundled data,
                    // shown at once and saved to Realm. Otherwise they are read from Realm
                    // asynchronously, and countriesListener fills the list when the results
                    // arrive.
                    if (app.prefs.getInt("countryCodesListDataVers", 0) == 0) {
                        countryList = new Utils().loadCountryCodes(getActivity());
                        countrySearchInput.setEnabled(true);
                        setupCountryList();
                        new Utils().saveCountryCodes(countryList, app, realm);
                    } else {
                        countryResults = realm.where(Country.class).sort("name", Sort.ASCENDING).findAllAsync();
                        countryResults.addChangeListener(countriesListener);
                    }
                }
                // The list is shown immediately with whatever countryList holds. In the Realm
                // path, the listener calls setupCountryList again once the data is in.
                setupCountryList();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // app is assigned here because the country-code check below needs app.prefs. It is
        // assigned again from getApplicationContext further down.
        app = (App) getActivity().getApplication();
        realm = Realm.getDefaultInstance();
        nameHelper = new NameFormatter();

        // On the first run the bundled codes are saved to Realm before detectDialCode below, which
        // looks dial codes up there.
        if (countryList != null) {
            if (app.prefs.getInt("countryCodesListDataVers", 0) == 0) {
                countryList = new Utils().loadCountryCodes(getActivity());
                new Utils().saveCountryCodes(countryList, app, realm);
            }
        }

        if (getActivity() != null) {
            regularTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriadregular.ttf");
            myriadTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriad.ttf");

            if (getActivity() instanceof AddFriendActivity) {
                // Only an AddFriendActivity host can ask for the success layout. Any other host
                // keeps the direct proceedToEntry(0) path.
                openEntryAfterAdd = ((AddFriendActivity) getActivity()).showConfirmSuccess;
            }
            app = (App) getActivity().getApplicationContext();
        }
        mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (getArguments() != null) {
            if (getArguments().containsKey("name")) {
                contactName = getArguments().getString("name");
                // A name or number passed in fixes the contact, so bindMainViews locks those
                // fields.
                nameEditable = false;
            }
            if (getArguments().containsKey("number")) {
                // detectDialCode works asynchronously. initialNumber is first the whole number and
                // is replaced by the part after the dial code once a match is found.
                detectDialCode(getArguments().getString("number"));
                initialNumber = getArguments().getString("number");
                nameEditable = false;
            }
            if (getArguments().containsKey("user_data")) {
                userData = getArguments().getString("user_data");
            }
            if (getArguments().containsKey("is_new_contact")) {
                isNewContact = getArguments().getBoolean("is_new_contact");
            }
        }

        utils = new Utils();
        // The stored contacts JSON maps numbers to names. Gson returns null for an empty string,
        // so contactsMap is null when nothing was saved, and numberWatcher checks for that.
        String contacts = app.prefs.getString("contacts", "");
        contactsMap = (LinkedHashMap) new com.google.gson.Gson().fromJson(contacts, new TypeToken<LinkedHashMap<String, String>>() {
        }.getType());
    }

    /**
     * The Realm query runs on a background thread, and its result is handed to onSuccess through
     * the matchedDialCode field. onSuccess writes to countryCodeText and numberInput. Because this
     * is called from onCreate, it relies on the callback arriving after onCreateView has bound
     * those views.
     */
    public void detectDialCode(final String phoneNumber) {
        matchedDialCode = "";

        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                String message = "realm on execute : " + System.currentTimeMillis();
                // Try the longest prefix first, from 5 characters down to 2
                for (int i = 5; i >= 2; i--) {
                    String currentDialCode = phoneNumber.substring(0, i);
                    AbstractCollection transactions = realm.where(Country.class).equalTo("dialCode", currentDialCode).findAll();
                    if (transactions != null && !transactions.isEmpty()) {
                        matchedDialCode = currentDialCode;
                        break;
                    }
                }
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                // With no match the code defaults to "+1" and the whole string goes into the
                // number field. Either setText call also runs numberWatcher.
                if (matchedDialCode != null && !matchedDialCode.isEmpty()) {
                    countryCodeText.setText(matchedDialCode);
                    initialNumber = phoneNumber.substring(matchedDialCode.length());
                    numberInput.setText(initialNumber);
                } else {
                    countryCodeText.setText("+1");
                    numberInput.setText(phoneNumber);
                }
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable e) {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_add_friend_confirmation, container, false);

        // The host must be AddFriendActivity. contactList is shared with that activity's
        // appContacts list, not copied here. It is set before bindMainViews, whose prefilled
        // text runs numberWatcher.
        contactList = ((AddFriendActivity) getActivity()).appContacts;


        bindMainViews();


        // locationDialCode stays "" unless a non-empty value was saved in the preferences.
        if (app.prefs.getString("locationDialCode", "") != null && !app.prefs.getString("locationDialCode", "").isEmpty()) {
            locationDialCode = app.prefs.getString("locationDialCode", "");
        }

        Bundle b=getArguments();
        // The arguments must be non-null here. Without a "number" argument, the code comes from
        // the saved location or falls back to "+1". With one, detectDialCode sets it.
        if(!b.containsKey("number")) {
            if (!locationDialCode.isEmpty()) {
                countryCodeText.setText(locationDialCode);
            } else {
                countryCodeText.setText("+1");
            }
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Closes the Realm instance opened in onCreate. This fragment's Realm queries and
        // transactions all go through that instance.
        if (realm != null) {
            realm.close();
        }
        super.onDestroy();
    }

    String initialNumber = "";
    /**
     * Keys are phone numbers and values are contact names, as parsed from the "contacts"
     * preference in onCreate.
     */
    LinkedHashMap contactsMap = new LinkedHashMap<>();
    String matchedDialCode = "";

    ArrayList countryList = new ArrayList<>();
    ArrayList filteredCountries = new ArrayList<>();


    /**
     * It fills countryList only while the list is empty, so codes already loaded are not added
     * twice. It removes all listeners after the first delivery, so each picker-open query is
     * handled once.
     */
    private OrderedRealmCollectionChangeListener countriesListener = new OrderedRealmCollectionChangeListener<RealmResults<Country>>() {
        @Override
        public void onChange(RealmResults<Country> countries, OrderedCollectionChangeSet changeSet) {
            handleResults(countries, changeSet);
        }

        public void handleResults(RealmResults<Country> countries, OrderedCollectionChangeSet changeSet) {
            String text = "TransactionNewActivity all_trans Async data fetched in addChangeListener size is " + countries.size();
            new Utils().logFetchDone();
            countryResults = countries;
            countryResults.removeAllChangeListeners();
            if (countryList.size() == 0) {
                for (int i = 0; i < countryResults.size(); i++) {
                    countryList.add(i, (Country) countryResults.get(i));
                }
            }
            countrySearchInput.setEnabled(true);
            // setupCountryList needs a context for its layout manager, so it is skipped once the
            // fragment has left its activity.
            if (getActivity() != null) {
                setupCountryList();
            }
        }
    };

    /**
     * A new adapter over the full countryList is attached each time this runs. Choosing a country
     * closes the whole frame and hides the keyboard.
     */
    void setupCountryList() {
        countryRecyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        CountryListAdapter rv = new CountryListAdapter(getContext(), countryList, "enter_mobile_number_fragment", countryCodeText);
        countryRecyclerView.setAdapter(rv);
        fetchingLayout.setVisibility(View.GONE);

        rv.setListener(new CountryListAdapter.CountryItemListener() {
            @Override
            public void onItemClick(int position, Country country) {
                countryListFrame.setVisibility(View.GONE);
                if (mgr != null) {
                    mgr.hideSoftInputFromWindow(countryListView.getWindowToken(), 0);
                }
            }
        });
    }

    /**
     * Set once bindCountryListViews has finished wiring the country list.
     */
    boolean viewsReady = false;
    public int searchMode = -1;

    /**
     * Binds the views inside the country list layout. Its title and close icon are kept local, so
     * titleText and closeButton still refer to the main layout's views.
     */
    public void bindCountryListViews(View view) {
        countryRecyclerView = (RecyclerView) view.findViewById(R.id.rclView);
        final ImageView listCloseButton = (ImageView) view.findViewById(R.id.close);
        searchIcon = (ImageView) view.findViewById(R.id.searchIcon);
        TextView listTitleText = (TextView) view.findViewById(R.id.title);
        countrySearchInput = (EditText) view.findViewById(R.id.enter_country_code);
        emptyStateText = (TextView) view.findViewById(R.id.text);
        secondaryText = (TextView) view.findViewById(R.id.text2);
        searchImage = (ImageView) view.findViewById(R.id.search);
        errorLayout = (RelativeLayout) view.findViewById(R.id.error_layout);
        countryListLayout = (RelativeLayout) view.findViewById(R.id.list_countries_layout);
        searchLayout = (FrameLayout) view.findViewById(R.id.searchlayout);
        searchCardLayout = (FrameLayout) view.findViewById(R.id.searchcardlayout);
        searchRecyclerView = (RecyclerView) view.findViewById(R.id.searchrecyclerview);

        if (getActivity() != null) {
            mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        fetchingLayout = (RelativeLayout) view.findViewById(R.id.fetchinglayout);
        searchLayout.setVisibility(View.GONE);

        // Returns true only for ACTION_UP events on the country frame. Every other touch action is
        // left unhandled.
        countryListFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return event.getAction() == MotionEvent.ACTION_UP;
            }
        });

        countrySearchInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch-up on the search field opens the search panel, focuses the field and
                // forces the keyboard open. It registers the filter watcher and returns true, so
                // the field's own handling of that event is skipped.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    searchLayout.setVisibility(View.VISIBLE);
                    listCloseButton.setImageResource(R.drawable.closesvgnormal);
                    searchCardLayout.setBackground(getResources().getDrawable(R.drawable.bottomsheet_bg));
                    countrySearchInput.setVisibility(View.VISIBLE);
                    countrySearchInput.requestFocus();
                    if (mgr != null) {
                        mgr.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                        mgr.showSoftInput(countrySearchInput, InputMethodManager.SHOW_FORCED);
                    }

                    if (filteredCountries == null || filteredCountries.size() <= 0) {
                        filteredCountries.clear();
                    }
                    watchCountrySearch();
                    searchMode = 1;
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Closing the list only hides the frame. The inflated view stays attached until the next
        // open adds another one.
        listCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countryListFrame.setVisibility(View.GONE);
                if (mgr != null) {
                    mgr.hideSoftInputFromWindow(countryListView.getWindowToken(), 0);
                }
            }
        });
        // These three views share the fragment's onClick. Only the searchIcon id has a case there.
        searchIcon.setOnClickListener(this);
        searchLayout.setOnClickListener(this);
        searchCardLayout.setOnClickListener(this);
        listTitleText.setTypeface(myriadTypeface);
        emptyStateText.setTypeface(myriadTypeface);

        viewsReady = true;
    }

    /**
     * Must run after onCreate, because it reads nameEditable, contactName, userData and
     * isNewContact. The watchers are added before the prefill setText calls, so those calls also
     * run them. In particular, a prefilled number runs the already-added check.
     */
    public void bindMainViews() {
        titleText = (TextView) rootView.findViewById(R.id.title2);
        title4Text = (TextView) rootView.findViewById(R.id.title_4);
        mainLayout = (RelativeLayout) rootView.findViewById(R.id.main_layout);
        addFriendLayout = (LinearLayout) rootView.findViewById(R.id.two);
        nameLayout = (LinearLayout) rootView.findViewById(R.id.name_layout);
        scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);
        nameInput = (EditText) rootView.findViewById(R.id.name);
        nickNameErrorText = (TextView) rootView.findViewById(R.id.error1_1);
        nameErrorText = (TextView) rootView.findViewById(R.id.error1);
        error2Text = (TextView) rootView.findViewById(R.id.error2);
        countryCodeContainer = (LinearLayout) rootView.findViewById(R.id.countryCodeCont);
        arrowImage = (ImageView) rootView.findViewById(R.id.arrImg);
        countryCodeText = (TextView) rootView.findViewById(R.id.countryCode);
        numberInput = (EditText) rootView.findViewById(R.id.number);
        nickNameInput = (EditText) rootView.findViewById(R.id.nick_name);
        containerLayout = (RelativeLayout) rootView.findViewById(R.id.container);
        proceedProgress = (ProgressBar) rootView.findViewById(R.id.proceed_bar);
        closeButton = (ImageView) rootView.findViewById(R.id.close);
        mainErrorText = (TextView) rootView.findViewById(R.id.main_error);
        proceedText = (TextView) rootView.findViewById(R.id.proceed_tv);
        proceedButton = (RelativeLayout) rootView.findViewById(R.id.proceed_button);
        countryListFrame = (FrameLayout) rootView.findViewById(R.id.frameLayout);

        nameInput.addTextChangedListener(nameWatcher);
        nickNameInput.addTextChangedListener(nickNameWatcher);
        numberInput.addTextChangedListener(numberWatcher);

        if (nameEditable) {
            nameInput.setEnabled(true);
            numberInput.setFocusable(true);
            countryCodeContainer.setOnClickListener(this);
            arrowImage.setVisibility(View.VISIBLE);
        } else {
            nameInput.setEnabled(false);
            numberInput.setFocusable(false);
            countryCodeContainer.setOnClickListener(null);
            arrowImage.setVisibility(View.GONE);
        }

        // The condition fails only when the name starts with "+91". For example, "+919876543210"
        // skips the prefill and leaves the name field enabled, while "Ann" is filled in.
        if (contactName != null && (!contactName.startsWith("+91") || !contactName.contains("+91"))) {
            if (isNewContact) {
                nickNameInput.setText(contactName);
            }
            nameInput.setText(contactName);
        } else {
            nameInput.setEnabled(true);
            nameInput.setFocusable(true);
        }

        titleText.setTypeface(myriadTypeface);
        proceedButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        proceedText.setText("Add Friend");

        // userData that looks like a phone number fills the number field. Any other text follows
        // the same "+91" rule as the name, filling the name, and for a new contact also the
        // nickname.
        if (userData != null && !userData.isEmpty()) {
            if (utils.isPhoneNumber(userData)) {
                numberInput.setText(userData);
            } else if (!userData.contains("+91") || !userData.startsWith("+91")) {
                if (isNewContact) {
                    nickNameInput.setText(userData);
                }
                nameInput.setText(userData);
            }
        }

        // For a new contact the nickname field becomes the single full-name field. isValidNickName
        // then rejects it when empty.
        if (isNewContact) {
            nickNameInput.setHint("Enter Full Name");
            nameLayout.setVisibility(View.GONE);
            title4Text.setText("Full Name");
        }
    }

    App app;
    Typeface myriadTypeface;

    /**
     * The parent is dismissed first, then the host's listener gets a name, the "code-number"
     * string and the page code. The code is 0 after a direct add, 1 from the success layout and 3
     * for an already-added number. The name is selectedUserId when it is non-empty, otherwise the
     * nickname for a new contact or the name field.
     */
    public void proceedToEntry(int showUseEventPage) {
        dismissParent();

        if (getActivity() != null) {
            ((AddFriendActivity) getActivity()).setExistedName(selectedUserId);
            if (isNewContact){
                if (!selectedUserId.isEmpty() && selectedUserId != null) {
                    ((AddFriendActivity) getActivity()).listener.onExpenseResult(selectedUserId, countryCodeText.getText().toString() + "-" + numberInput.getText().toString(), showUseEventPage);
                } else {
                    ((AddFriendActivity) getActivity()).listener.onExpenseResult(nickNameInput.getText().toString(), countryCodeText.getText().toString() + "-" + numberInput.getText().toString(), showUseEventPage);
                }
            } else {
                if (!selectedUserId.isEmpty() && selectedUserId != null) {
                    ((AddFriendActivity) getActivity()).listener.onExpenseResult(selectedUserId, countryCodeText.getText().toString() + "-" + numberInput.getText().toString(), showUseEventPage);
                } else {
                    ((AddFriendActivity) getActivity()).listener.onExpenseResult(nameInput.getText().toString(), countryCodeText.getText().toString() + "-" + numberInput.getText().toString(), showUseEventPage);
                }
            }
        }
    }

    /**
     * Passes the same flag as both arguments of the parent's configureDialog: false while a
     * request is pending, true when it fails. A parent of another type throws a
     * ClassCastException, which is caught and printed.
     */
    public void setParentProgress(boolean back) {
        if (getParentFragment() != null) {
            try {
                (((BaseBottomSheetDialogFragment) getParentFragment())).configureDialog(back, back);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //register user logic
    boolean useRegisteredUsers = false;

    String locationDialCode = "";
    /**
     * Prefill text from the "user_data" argument, applied by bindMainViews.
     */
    String userData = "";

    /**
     * Replaces the form with the success layout. The scroll view is hidden and the success view is
     * added to mainLayout, inflated with containerLayout only as its layout-params parent. The
     * argument is the server's invited value, and 1 adds the invite banner. The shown name is the
     * nickname for a new contact and the name field otherwise.
     */
    void showSuccessLayout(int showBannerLayout) {
        scrollView.setVisibility(View.GONE);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View successLayout = inflater.inflate(R.layout.add_friend_success_bottom_layout, containerLayout, false);
        mainLayout.addView(successLayout);

        TextView title = (TextView) successLayout.findViewById(R.id.success_title);
        TextView text = (TextView) successLayout.findViewById(R.id.success_text);
        ImageView successCloseButton = (ImageView) successLayout.findViewById(R.id.close);

        title.setText(isNewContact ? nickNameInput.getText().toString() : nameInput.getText().toString());
        text.setText("Added Successfully");
        title.setTypeface(myriadTypeface);

        successProceedView = successLayout.findViewById(R.id.success_proceed_view);
        TextView bottomText = (TextView) successLayout.findViewById(R.id.bottom_text);
        RelativeLayout successProceedButton = (RelativeLayout) successProceedView.findViewById(R.id.proceed_button);
        TextView successProceedText = (TextView) successProceedView.findViewById(R.id.proceed_tv);
        bottomText.setTypeface(myriadTypeface);
        if(isNewContact) {
            bottomText.setText("Start Tracking Payments with " + nameHelper.firstWord(nickNameInput.getText().toString()));
        } else {
            bottomText.setText("Start Tracking Payments with " + nameHelper.firstWord(nameInput.getText().toString()));
        }
        successProceedText.setText("Add Entry");

        // The banner is built only for an invited contact. Its texts use the first word of the
        // shown name, and its button opens InviteActivity.
        if (showBannerLayout == 1) {
            RelativeLayout cLayout = (RelativeLayout) successLayout.findViewById(R.id.container);
            inflater = LayoutInflater.from(getContext());
            View inflate = inflater.inflate(R.layout.horizontal_bar_layout, cLayout, false);
            cLayout.addView(inflate);
            inflate.setVisibility(View.VISIBLE);
            TextView titleText2 = (TextView) inflate.findViewById(R.id.title);
            TextView contentText2 = (TextView) inflate.findViewById(R.id.text);

            TextView clickText = (TextView) inflate.findViewById(R.id.click_button);

            if (isNewContact){
                titleText2.setText(nameHelper.firstWord(nickNameInput.getText().toString()) + " Not on Pondly");
                contentText2.setText("Invite " + nameHelper.firstWord(nickNameInput.getText().toString()) + " to Pondly");
            }else {
                titleText2.setText(nameHelper.firstWord(nameInput.getText().toString()) + " Not on Pondly");
                contentText2.setText("Invite " + nameHelper.firstWord(nameInput.getText().toString()) + " to Pondly");
            }

            clickText.setText("  Invite  ");
            titleText2.setTextColor(Color.parseColor("#0045AD"));
            contentText2.setTextColor(Color.parseColor("#0045AD"));
            utils.applyBackground(getContext(), inflate, "#ECF6FF", "#ECF6FF", 8, 1);
            utils.applyBackground(getContext(), clickText, "#0187ff", "#0187ff", 5, 1);
            titleText2.setTypeface(myriadTypeface);

            clickText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(getActivity(), InviteActivity.class);
                    startActivity(myIntent);
                }
            });
        }
        // The success layout's button reports with page code 1, which tells the host the entry
        // came from the success screen.
        successProceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                proceedToEntry(1);
            }
        });

        // The main and the success layout's close icons dismiss the parent directly, skipping the
        // proceed-button visibility check in onClick.
        View.OnClickListener dismissListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissParent();

            }
        };
        closeButton.setOnClickListener(dismissListener);
        successCloseButton.setOnClickListener(dismissListener);
    }
}
