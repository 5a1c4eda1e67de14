/*
 * Screen for creating a personal expense or income entry, and for viewing, editing and deleting an
 * existing one, backed by a server API with a local Realm copy. onCreate picks the mode from the
 * intent extras, loads the category lists, and then either prefills the form from Realm or opens
 * the category picker. The proceed button runs validateForm and then postExpense, or updateExpense
 * after hasChanges has refreshed the per-field change flags. Both enqueue callbacks that work
 * directly on this activity's views, utils6 and realmInstance. While a request runs, the visible
 * progress bar acts as the in-flight flag that blocks back presses and repeat submissions.
 */
package com.alnovel.android.Expense.PersonalExpense;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.PictureDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.MutableLiveData;

import com.alnovel.android.ApiClient;
import com.alnovel.android.ApplyPromoCodeActivity;
import com.alnovel.android.BaseActivity;
import com.alnovel.android.Expense.NameFormatter;
import com.alnovel.android.Fragment.BaseBottomSheetDialogFragment;
import com.alnovel.android.Fragment.DatePickerFragment;
import com.alnovel.android.Networking.models.AddPersExpenseReq;
import com.alnovel.android.PersonalExpenseDataModel.PersExpIconUrls;
import com.alnovel.android.PersonalExpenseDataModel.PersExpenseModel;
import com.alnovel.android.R;
import com.alnovel.android.RetrofitApisClass;
import com.alnovel.android.RetrofitInterface;
import com.alnovel.android.Util.ImageLoader;
import com.alnovel.android.Util.Utils;
import com.alnovel.android.widgets.CustomAmountEditText;
import com.alnovel.android.widgets.GlideApp;
import com.bumptech.glide.RequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.Sort;

import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import models.Login;

public class AddPersonalExpenseActivity extends BaseActivity implements View.OnClickListener, IconUrlsCallback {

    TextView titleView, amountErrorView, dateErrorView, commentErrorView, categoryErrorView, currencySymbolView,
            proceedTextView, dateView, categoryTextView, categorySubtitleView;
    EditText commentEditText;
    CustomAmountEditText amountEditText;
    ProgressBar progressBar;
    RelativeLayout proceedButton, validityLayout, commentLayout;
    ImageView closeImageView, categoryImageView, categoryChevron, editImageView, deleteImageView;
    CoordinatorLayout coordinatorLayout;
    ScrollView scrollView;
    Utils utils6;
    ImageLoader imageLoader;
    InputMethodManager inputMethodManager;
    /**
     * A value of 0 creates a new entry. Values 1 and -1 both take the update path in onClick, but
     * only 1 makes the watchers and picker callbacks relabel the proceed button. The value comes
     * from the is_editing extra or from the edit icon.
     */
    int editMode = 0;
    String newCat = "";
    /**
     * The category currently chosen. The last element of its cat list is the code sent to the
     * server. Its type (0 for expense, anything else for income) decides the sign prefix added to
     * the amount.
     */
    PersExpIconUrls selectedIconUrls = new PersExpIconUrls();
    /**
     * Stored amount of the entry being edited, in cents. Its sign decides the type passed to the
     * delete sheet.
     */
    int originalAmount = 0;
    /**
     * Read once in onCreate from utils6.getMembershipStatus. A value of -1 blocks creating entries
     * and opens the not-bought sheet instead.
     */
    int membershipStatus = 0;
    int notBoughtExpired = 0;
    /**
     * Built-in expense categories, all of type 0, parsed by loadIconLists(-1) while no downloaded
     * list is stored. Each item carries cat codes, a display name and an icon address.
     */
    String expenseIconsJson = "[{\"cat\":[\"food\"],\"checked\":false,\"name\":\"Food\",\"type\":0,\"url\":\"https://assets.example/pers_expense/food_final5.svg \"},{\"cat\":[\"shopping\"],\"checked\":false,\"name\":\"Shopping\",\"type\":0,\"url\":\"https://assets.example/pers_expense/shopping_final5.svg\"},{\"cat\":[\"transport\"],\"checked\":false,\"name\":\"Transport\",\"type\":0,\"url\":\"https://assets.example/pers_expense/transport_final5.svg\"},{\"cat\":[\"bills_fees\"],\"checked\":false,\"name\":\"Bills & Fees\",\"type\":0,\"url\":\"https://assets.example/pers_expense/bills_fees_final5.svg\"},{\"cat\":[\"entertainment\"],\"checked\":false,\"name\":\"Entertainment\",\"type\":0,\"url\":\"https://assets.example/pers_expense/entertainment_final5.svg\"},{\"cat\":[\"health\"],\"checked\":false,\"name\":\"Health\",\"type\":0,\"url\":\"https://assets.example/pers_expense/health_final5.svg\"},{\"cat\":[\"education\"],\"checked\":false,\"name\":\"Education\",\"type\":0,\"url\":\"https://assets.example/pers_expense/education_final5.svg\"},{\"cat\":[\"groceries\"],\"checked\":false,\"name\":\"Groceries\",\"type\":0,\"url\":\"https://assets.example/pers_expense/grocery_final5.svg\"},{\"cat\":[\"given_loan\"],\"checked\":false,\"name\":\"Given Loan\",\"type\":0,\"url\":\"https://assets.example/pers_expense/given_loan_final5.svg\"},{\"cat\":[\"expense_gift\"],\"checked\":false,\"name\":\"Gift\",\"type\":0,\"url\":\"https://assets.example/pers_expense/gift_final5.svg\"},{\"cat\":[\"expense_others\"],\"checked\":false,\"name\":\"Others\",\"type\":0,\"url\":\"https://assets.example/pers_expense/others_final5.svg\"}]";
    /**
     * Built-in income categories, all of type 1, used the same way as the expense list.
     */
    String incomeIconsJson = "[{\"cat\":[\"salarly\"],\"checked\":false,\"name\":\"Salarly\",\"type\":1,\"url\":\"https://assets.example/pers_expense/salary_final5.svg\"},{\"cat\":[\"pocket_money\"],\"checked\":false,\"name\":\"Pocket Money\",\"type\":1,\"url\":\"https://assets.example/pers_expense/pocket_money_final5.svg\"},{\"cat\":[\"income_gift\"],\"checked\":false,\"name\":\"Gift\",\"type\":1,\"url\":\"https://assets.example/pers_expense/gift_final5.svg\"},{\"cat\":[\"loan\"],\"checked\":false,\"name\":\"Loan\",\"type\":1,\"url\":\"https://assets.example/pers_expense/loan_final5.svg\"},{\"cat\":[\"income_others\"],\"checked\":false,\"name\":\"Others\",\"type\":1,\"url\":\"https://assets.example/pers_expense/others_final5.svg\"}]";
    /**
     * ISO code of the selected currency. It stays empty until loadDefaultCurrency,
     * loadExistingExpense or onCurrencyChanged sets it, and hasChanges ignores it while it is
     * empty.
     */
    String currencyCode = "";
    /**
     * Filled in onCreate by parsing the googleBillingTokens preference.
     */
    public ArrayList googleBillingTokens = new ArrayList<>();
    /**
     * Records whether this activity already observes app.counterLiveData, so observeAppState never
     * registers a second observer.
     */
    boolean observingAppState = false;
    /**
     * The old* values snapshot the stored entry in loadExistingExpense, and hasChanges compares
     * against them. newDate holds the chosen date as yyyy-MM-dd. expenseUid names the entry to
     * edit or delete.
     */
    String oldAmount = "", oldCurrencyCode = "", oldCat = "", oldDesc = "", oldDate = "", expenseUid = "", newDate = "";
    boolean extraFlag1 = false, extraFlag2 = false;
    /**
     * Time of the last accepted click, used by the 500 ms debounce in onClick.
     */
    private long lastClickTime = 0;
    /**
     * Shared bottom sheet. showCategoryPicker and the delete button create a new instance.
     * showNotBoughtDialog and showSaveResult only re-arm and show whatever instance is already
     * here.
     */
    BaseBottomSheetDialogFragment bottomSheetFragment3;
    /**
     * Glide builder that decodes SVG icons into PictureDrawable. It stays null if
     * ImageLoader.isValidContext rejects the activity.
     */
    private RequestBuilder svgRequestBuilder;
    /**
     * Opened in onCreate. The add and edit callbacks start their async write transactions on it.
     */
    Realm realmInstance;
    NameFormatter dateAmountHelper;
    /**
     * Hides the amount error while the user types and, in edit mode, relabels the proceed button
     * after each change.
     */
    TextWatcher amountTextWatcher = new TextWatcher() {
        String previousText = "";
        int lastCount = 0;

        @Override
        public void afterTextChanged(Editable s) {
            amountErrorView.setVisibility(View.GONE);
            amountErrorView.setText("");
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            previousText = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // s - complete Text of editext including new char

            if (amountErrorView.getVisibility() == View.VISIBLE) {
                amountErrorView.setVisibility(View.GONE);
            }

            if (editMode == 1) {


                // An empty amount, or one starting with ".", cannot be compared by hasChanges, so
                // the label becomes "Save Changes". Pressing the button then runs validateForm,
                // which shows the amount error instead of leaving the screen.
                if (s == null || s.toString().isEmpty() || (s.toString().startsWith("."))) {
                    proceedTextView.setText("Save Changes");
                } else if (hasChanges()) {
                    proceedTextView.setText("Save Changes");
                } else {
                    proceedTextView.setText("Go Back");
                }
            }
        }
    };
    /**
     * Hides the comment error once the user types and, in edit mode, sets the button label from
     * hasChanges.
     */
    TextWatcher commentTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {


            if (commentErrorView.getVisibility() == View.VISIBLE) {
                commentErrorView.setVisibility(View.GONE);
            }
            if (editMode == 1) {
                if (hasChanges()) {
                    proceedTextView.setText("Save Changes");
                } else {
                    proceedTextView.setText("Go Back");
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    LinearLayout categoryLayout;
    FrameLayout fragmentContainer;
    /**
     * Category lists as parsed by loadIconLists. Each reload replaces them rather than merging,
     * and showCategoryPicker passes them to the picker as JSON.
     */
    List expenseList = new ArrayList();
    List incomeList = new ArrayList();
    int datePickerType = 3;
    int extraCount = 0;
    /**
     * Per-field change flags, written only by hasChanges and read by updateExpense. An update
     * therefore needs a fresh hasChanges call just before it, as onClick makes.
     */
    boolean categoryChanged = false, descChanged = false, amountChanged = false, dateChanged = false, currencyChanged = false;
    /**
     * Accepts one to eight integer digits plus an optional fraction of one or two digits. For
     * example "12345678.99" and "0.5" match, while "123456789" and "1." do not.
     */
    String amountPattern = "^(?:[0-9]\\d{0,7})(?:\\.\\d{1,2})?$";
    LinearLayout innerScrollLayout;
    DatePickerFragment datePickerFragment;
    String extraText1 = "", extraText2 = "", extraText3 = "";
    List membershipPlansList = new ArrayList<>();

    /**
     * Converts a yyyy-MM-dd string to dd-MM-yyyy for display. If the string does not parse, the
     * input is returned unchanged.
     */
    public static String reformatDate(String date) {

        Date date1 = null;
        try {
            date1 = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date1 != null) {
            return new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(date1);
        } else {
            return date;
        }
    }

    /**
     * Shows the shared bottom sheet as a non-cancelable membership prompt. It only sets new
     * arguments on bottomSheetFragment3, so that field must already hold a sheet. The error text
     * travels under the "uid" key, and notBoughtExpired is set to 1 before being sent along.
     */
    public void showNotBoughtDialog(int memErr, boolean showFreeTrial, String error) {
        if (!isBottomSheetShown()) {
            notBoughtExpired = 1;
            Bundle bundle = new Bundle();
            bundle.putInt("from", 56);
            bundle.putInt("mem_validity", memErr);
            bundle.putInt("notBought_expired", notBoughtExpired);
            bundle.putString("uid", error);
            bottomSheetFragment3.setArguments(bundle);
            bottomSheetFragment3.setCancelable(false);
            bottomSheetFragment3.show(getSupportFragmentManager(), bottomSheetFragment3.getTag());
        }
    }

    /**
     * Stores the code chosen in the currency list and, in edit mode, recomputes the button label
     * through hasChanges.
     */
    public void onCurrencyChanged(String currencyCode) {
        this.currencyCode = currencyCode;

        if (editMode == 1) {

            if (hasChanges()) {
                proceedTextView.setText("Save Changes");
            } else {
                proceedTextView.setText("Go Back");
            }
        }

    }

    /**
     * Keeps the picked date as yyyy-MM-dd in newDate, which validateForm, hasChanges and the
     * requests all use, and shows it as dd-MM-yyyy.
     */
    public void onDateSelected(String date) {
        newDate = date;
        dateView.setText(reformatDate(date));
        dateView.setTextColor(getResources().getColor(R.color.colorPrimaryText));

        if (editMode == 1) {


            if (hasChanges()) {
                proceedTextView.setText("Save Changes");
            } else {
                proceedTextView.setText("Go Back");
            }
        }
    }

    // Returns 0 if the form is valid, or a negative code for the field that needs attention.
    int validateForm() {
        // The checks run in the order category, amount, date, comment, so only the first failing
        // field's code is returned: -1 category, -2 amount, -3 date, -4 a comment shorter than 3
        // non-blank characters.
        int error = -1;
        if (selectedIconUrls == null || selectedIconUrls.getCat() == null || selectedIconUrls.getCat().isEmpty()) {
            error = -1;
        } else if (amountEditText.getText() == null || amountEditText.getText().toString().isEmpty()) {
            error = -2;
        } else {


            String amount = amountEditText.getText().toString();
            // The amount is converted to cents before matching. A text such as "0.00" passes the
            // pattern but gives 0 cents, so it returns -1 without reaching the date check.
            int amt = utils6.amountToCents(amount);
            // A bare "0" is rejected outright. Any other text must match amountPattern or it
            // returns -2.
            if (!amount.equals("0") && amount.matches(amountPattern)) {
                if (amt == 0) {
                    error = -1;
                } else if (!(newDate.contains("-"))) {
                    error = -3;
                } else if ((commentEditText.getText().toString().trim().isEmpty() || (commentEditText.getText().toString().trim().length() < 3))) {

                    error = -4;
                } else {
                    error = 0;
                }
            } else {
                error = -2;
            }


        }
        return error;
    }

    /**
     * Sends a new entry whose uid is generated on the device. The same uid and values go into
     * AddExpenseCallback, so the local Realm record can be written with them once the server
     * confirms. createApi can throw the checked TLS and IO exceptions that postExpenseSafely
     * catches.
     */
    public void postExpense(String amount, String currencyCode, String cat, String catName, String catUrl, String desc, String dateAt) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        RetrofitInterface api = ApiClient.createApi(getApplicationContext(), "");
        String uid = utils6.generateUid();
        AddPersExpenseReq req = new AddPersExpenseReq();
        req.setCat(cat);
        req.setDateAt(dateAt);
        req.setAmount(amount);
        req.setCurrencyCode(currencyCode);
        req.setUid(uid);
        req.setDesc(desc.trim());
        // checkFirstRecord tells the server whether this is the user's first entry. It may also
        // update the stored preference as a side effect.
        req.setUserPersExpProgFirstRec(checkFirstRecord());
        api.post_Add_Pers_Expense(req).enqueue(new AddExpenseCallback(this, uid, currencyCode, desc, amount, cat, catName, catUrl, dateAt));
    }

    /**
     * Opens a new cancelable bottom sheet carrying the current selection and both category lists
     * serialized with Gson. If a sheet is already showing, nothing opens, but the overlay
     * container is hidden either way.
     */
    void showCategoryPicker() {
        if (!isBottomSheetShown()) {

            Bundle idBundle = new Bundle();
            idBundle.putInt("from", 55);
            String _selectedPersExpIconUrlsObj = new Gson().toJson(selectedIconUrls);
            idBundle.putString("selectedPersExpIconUrlsObj", _selectedPersExpIconUrlsObj);

            String _expenseList = new Gson().toJson(expenseList);
            idBundle.putString("expenseList", _expenseList);

            String _incomeList = new Gson().toJson(incomeList);
            idBundle.putString("incomeList", _incomeList);

            bottomSheetFragment3 = new BaseBottomSheetDialogFragment();
            bottomSheetFragment3.setArguments(idBundle);
            bottomSheetFragment3.setCancelable(true);
            bottomSheetFragment3.show(getSupportFragmentManager(), "baseBottomsheetDialogFragment");
        }
        fragmentContainer.setVisibility(View.GONE);
    }

    /**
     * Re-arms the shared bottom sheet with the outcome and the uid, and shows it non-cancelable so
     * the user has to act on it. It relies on bottomSheetFragment3 already holding a sheet.
     */
    public void showSaveResult(boolean created, String uid) {
        if (!isBottomSheetShown()) {

            Bundle idBundle = new Bundle();
            idBundle.putInt("from", 56);
            idBundle.putBoolean("created", created);
            idBundle.putString("uid", uid);

            bottomSheetFragment3.setArguments(idBundle);
            bottomSheetFragment3.setCancelable(false);
            bottomSheetFragment3.show(getSupportFragmentManager(), bottomSheetFragment3.getTag());
        }

    }

    /**
     * Lets onClick call postExpense without declaring its checked exceptions. Those exceptions are
     * only printed.
     */
    public void postExpenseSafely(String amount, String currencyCode, String cat, String catName, String catUrl, String desc, String dateAt) {
        try {
            postExpense(amount, currencyCode, cat, catName, catUrl, desc, dateAt);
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

    /**
     * Same wrapper for updateExpense; its checked exceptions are only printed.
     */
    public void updateExpenseSafely(String amount, String currencyCode, String cat, String catName, String catUrl, String desc, String dateAt, String uid) {
        try {
            updateExpense(amount, currencyCode, cat, catName, catUrl, desc, dateAt, uid);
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


    /**
     * Closes the soft keyboard attached to the given view's window.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);   //hide the Keyboard view
    }

    /**
     * Returns 1 only while the preference is not yet 0 and Realm holds no PersExpenseModel. Once
     * any record exists, the preference is set to 0, so later calls skip the query and return 0.
     * For example, an empty database returns 1, and the first call after an entry is stored writes
     * 0.
     */
    public int checkFirstRecord() {
        int user_pers_exp_first_rec = 0;
        if (app.prefs.getInt("userPersExpProgFirstRec", -1) != 0) {
            if (realm.where(PersExpenseModel.class).findFirst() == null) {
                user_pers_exp_first_rec = 1;
            } else {
                app.prefs.edit().putInt("userPersExpProgFirstRec", 0).apply();
            }
        }
        return user_pers_exp_first_rec;
    }

    /**
     * Uses the currency of the newest entry by timeAt, otherwise the locationCurrency preference,
     * otherwise USD, and shows that currency's symbol. Currency.getInstance throws
     * IllegalArgumentException for a code it does not recognise.
     */
    public void loadDefaultCurrency() {
        PersExpenseModel persExpModel = realm.where(PersExpenseModel.class).sort("timeAt", Sort.DESCENDING).findFirst();
        if (persExpModel != null) {
            currencyCode = persExpModel.getCurrencyCode();
        } else {
            String locationCurrency = app.prefs.getString("locationCurrency", "");
            if (locationCurrency != null && !locationCurrency.isEmpty()) {
                currencyCode = locationCurrency;
            } else {
                currencyCode = "USD";
            }
        }
        String cSymbol = Currency.getInstance(currencyCode).getSymbol();
        currencySymbolView.setText(cSymbol);
    }

    /**
     * Reads the change flags that hasChanges left in the fields, so it must run right after
     * hasChanges. EditExpenseCallback receives the same flags and values so the local Realm copy
     * can be patched the same way once the server accepts.
     */
    public void updateExpense(String amount, String currencyCode, String cat, String catName, String catUrl, String desc, String dateAt, String uid) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        boolean catChanged = this.categoryChanged;
        boolean descChanged = this.descChanged;
        boolean amountChanged = this.amountChanged;
        boolean currChanged = this.currencyChanged;
        boolean dateChanged = this.dateChanged;

        RetrofitInterface api = ApiClient.createApi(getApplicationContext(), "");

        // Only changed fields are sent; unchanged ones go as empty strings.
        String _cat = catChanged ? cat : "";
        String _desc = descChanged ? desc : "";
        // The amount is also resent when only the category changed, because the amount string
        // carries the sign that getAmountPrefix derives from the category type. For example,
        // moving an expense of "-20" to an income category sends "20".
        String _amount = amountChanged || catChanged ? amount : "";
        String _currencyCode = currChanged ? currencyCode : "";
        String _dateAt = dateChanged ? dateAt : "";
        api.post_Update_Pers_Expense(uid, _currencyCode, _cat, _amount, _desc, _dateAt).
                enqueue(new EditExpenseCallback(this, uid, catChanged, _cat, catName, catUrl, descChanged,
                        _desc, currChanged, _currencyCode, amountChanged, _amount, dateChanged, _dateAt));

    }


    /**
     * While a request is in flight (progress bar visible), back is refused with a snackbar. An
     * open currency list is closed first. Only otherwise does the activity go back.
     */
    @Override
    public void onBackPressed() {

        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        if (progressBar.getVisibility() == View.VISIBLE) {
            showSnackbar(coordinatorLayout, "Processing...", 3, -1);
        } else if (frag instanceof CurrencyListingFragment) {
            dismissCurrencyFragment();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks within 500 ms of the last accepted one are dropped, so a fast double tap submits
        // only once.
        if (SystemClock.elapsedRealtime() - lastClickTime < 500) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        switch (v.getId()) {
            // Tapping the currency symbol shows the currency list inside the overlay container.
            case R.id.rs:

                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.frameLayout, new CurrencyListingFragment(), "currency_listing_personal_fragment");
                fragmentTransaction.commit();
                fragmentContainer.setVisibility(View.VISIBLE);
                break;
            case R.id.close:
                onBackPressed();
                break;
            case R.id.delete:

                Bundle idbundle = new Bundle();
                idbundle.putInt("from", 54);
                idbundle.putString("uid", expenseUid);
                // Negative stored cents send type 0; zero or positive cents send type 1.
                if (originalAmount < 0) {
                    idbundle.putInt("type", 0);
                } else {
                    idbundle.putInt("type", 1);
                }


                bottomSheetFragment3 = new BaseBottomSheetDialogFragment();
                bottomSheetFragment3.setArguments(idbundle);
                bottomSheetFragment3.setCancelable(true);
                bottomSheetFragment3.show(getSupportFragmentManager(), "baseBottomsheetDialogFragment");
                break;
            // The edit icon switches to editMode 1 and focuses the amount. The keyboard request is
            // posted 150 ms later on the field.
            case R.id.edit:

                editMode = 1;


                amountEditText.requestFocus();
                amountEditText.postDelayed(new Runnable() {
                    @Override public void run() {
                        inputMethodManager.showSoftInput(amountEditText, InputMethodManager.SHOW_FORCED);
                    }
                }, 150);

                break;
            case R.id.proceed_button:
                // A label containing "back", ignoring case, means there is nothing to save, so the
                // button just goes back.
                if (utils6.containsIgnoreCase(proceedTextView.getText().toString(), "back")) {
                    onBackPressed();
                } else {
                    // A visible progress bar means a request is already running, so a second tap
                    // only shows a toast.
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        int txtStatus = validateForm();
                        if (txtStatus == 0) {


                            // The progress bar, the overlay container and the hidden button lock
                            // the form until a callback or Realm handler restores them.
                            progressBar.setVisibility(View.VISIBLE);
                            fragmentContainer.setVisibility(View.VISIBLE);
                            proceedButton.setVisibility(View.INVISIBLE);
                            if (editMode == 1 || editMode == -1) {
                                // hasChanges runs here just before updateExpenseSafely, refreshing
                                // the flags that updateExpense reads.
                                if (hasChanges()) {

                                    List c = selectedIconUrls.getCat();
                                    if (c == null || c.isEmpty()) {
                                        categoryErrorView.setVisibility(View.VISIBLE);

                                    } else {
                                        // The server gets the last cat code of the selection and
                                        // the amount with its sign prefix. For example, type 0
                                        // with "45.5" typed sends "-45.5".
                                        updateExpenseSafely(getAmountPrefix(selectedIconUrls) + amountEditText.getText().toString(), currencyCode, (String) c.get(c.size() - 1), selectedIconUrls.getName(), selectedIconUrls.getUrl(), commentEditText.getText().toString(), newDate, expenseUid);
                                    }


                                } else {
                                    progressBar.setVisibility(View.GONE);
                                    fragmentContainer.setVisibility(View.GONE);
                                    proceedButton.setVisibility(View.VISIBLE);
                                    showSnackbar(coordinatorLayout, "Nothing Edited...", 3, -1);
                                }
                            } else {

                                // Creation is blocked for membershipStatus -1. The form is
                                // unlocked first, then the membership sheet is shown.
                                if (membershipStatus == -1) {
                                    progressBar.setVisibility(View.GONE);
                                    fragmentContainer.setVisibility(View.GONE);
                                    proceedButton.setVisibility(View.VISIBLE);
                                    showNotBoughtDialog(membershipStatus, false, "");
                                    return;
                                } else {
                                    List c = selectedIconUrls.getCat();
                                    if (c == null || c.isEmpty()) {
                                        categoryErrorView.setVisibility(View.VISIBLE);
                                    } else {
                                        postExpenseSafely(getAmountPrefix(selectedIconUrls) + amountEditText.getText().toString(), currencyCode, (String) c.get(c.size() - 1), selectedIconUrls.getName(), selectedIconUrls.getUrl(), commentEditText.getText().toString(), newDate);
                                    }
                                }

                            }
                            // The keyboard is hidden only after a request has been dispatched.
                            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        } else if (txtStatus == -1) {
                            categoryErrorView.setVisibility(View.VISIBLE);

                            categoryErrorView.setText("Select a Category");

                        } else if (txtStatus == -2) {
                            amountErrorView.setVisibility(View.VISIBLE);

                            amountErrorView.setText("Enter a valid Amount");

                        } else if (txtStatus == -3) {

                            dateErrorView.setVisibility(View.VISIBLE);

                            dateErrorView.setText("Select a Date");

                        } else if (txtStatus == -4) {

                            commentErrorView.setVisibility(View.VISIBLE);

                            commentErrorView.setText("Enter Comments - Minimum 3 Characters");
                            // After 200 ms the form scrolls to its bottom so the comment error
                            // below the field comes into view.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    scrollView.smoothScrollTo(0, innerScrollLayout.getBottom());
                                }
                            }, 200);

                        } else {
                            showSnackbar(coordinatorLayout, getResources().getString(R.string.errorSubHeading), 1, -1);
                        }
                    } else {
                        Toast.makeText(this, "Please wait...", Toast.LENGTH_SHORT).show();
                    }
                }


                break;
            // Focuses the comment field, requests the keyboard 150 ms later, and scrolls to the
            // bottom after another 150 ms.
            case R.id.comment_layout:
                commentEditText.requestFocus();
                commentEditText.postDelayed(new Runnable() {
                    @Override public void run() {

                        inputMethodManager.showSoftInput(commentEditText, InputMethodManager.SHOW_FORCED);


                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                scrollView.smoothScrollTo(0, innerScrollLayout.getBottom());
                            }
                        }, 150);

                    }
                }, 150);
                break;
            case R.id.validitylayout2:


                // The date error is cleared and the keyboard closed before the picker opens.
                dateErrorView.setVisibility(View.GONE);
                inputMethodManager.hideSoftInputFromWindow(amountEditText.getWindowToken(), 0);

                showDatePickerDialog(v);

                break;
            case R.id.categoryLayout:
                if (oldCat == null || oldCat.isEmpty()) {
                } else {
                }
                // The keyboard and the category error are cleared before the category picker
                // opens.
                inputMethodManager.hideSoftInputFromWindow(amountEditText.getWindowToken(), 0);


                categoryErrorView.setVisibility(View.GONE);

                showCategoryPicker();
                break;

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_personal_expense);

        getWindow().setStatusBarColor(Color.parseColor("#ddf1ff"));
        utils6 = new Utils();
        imageLoader = new ImageLoader();
        // Membership status is read once here; later checks use this stored value.
        membershipStatus = utils6.getMembershipStatus(app);
        if (ImageLoader.isValidContext(this)) {
            // Glide is only set up for a context ImageLoader accepts. Otherwise svgRequestBuilder
            // stays null.
            svgRequestBuilder =
                    GlideApp.with(this)
                            .as(PictureDrawable.class);
        }
        realmInstance = Realm.getDefaultInstance();
        dateAmountHelper = new NameFormatter();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The is_editing extra sets editMode, and the uid extra chooses the entry
        // loadExistingExpense reads.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("is_editing")) {
            editMode = getIntent().getExtras().getInt("is_editing");

        }
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("uid")) {
            expenseUid = getIntent().getExtras().getString("uid");
        }

        // While persExpIconsVers is still at its -1 default, the built-in JSON lists are used. The
        // activity then observes app.counterLiveData so it can reload the stored lists when state
        // 2 arrives. The fetch only starts when app.pendingCount is not 1.
        if (app.prefs.getInt("persExpIconsVers", -1) == -1) {
            loadIconLists(-1);
            observeAppState();
            if (app.pendingCount != 1) {
                try {
                    new RetrofitApisClass().fetchPersExpIcons(getApplicationContext());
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

        } else {
            loadIconLists(1);
        }


        if (app != null) {
            // A missing preference yields "[]", which parses to an empty list.
            String gbtObjListJsonStr = app.prefs.getString("googleBillingTokens", "[]");
            Type gbtArrListType = new TypeToken<ArrayList<Login.googleBillingTokenDetls>>() {
            }.getType();
            googleBillingTokens = (ArrayList) new Gson().fromJson(gbtObjListJsonStr, gbtArrListType);
        }
        // bindViews has to run before any code below touches a view.
        bindViews();


        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("updatedCurr")) {
            currencySymbolView.setText(getIntent().getExtras().getString("updatedCurr"));
        }
        if (editMode == 1 || editMode == -1) {
            loadExistingExpense();
            categoryTextView.setTextColor(getResources().getColor(R.color.colorPrimaryText));
            // The label is set to "Save Changes" and then to "Go Back" a few lines later. An
            // untouched edit form therefore opens with "Go Back", and the watchers switch it once
            // something differs.
            proceedTextView.setText("Save Changes");

            editImageView.setVisibility(View.GONE);
            deleteImageView.setVisibility(View.VISIBLE);
            titleView.setText("Edit Entry");
            proceedTextView.setText("Go Back");

        } else {

            // In create mode the currency is resolved, the category row shows a prompt, and the
            // button reads "Create".
            loadDefaultCurrency();
            fragmentContainer.setVisibility(View.VISIBLE);
            categoryTextView.setText("Select Category");
            categorySubtitleView.setVisibility(View.GONE);
            categoryImageView.setImageResource(R.drawable.kj_plus_blue);
            proceedTextView.setText("Create");
            titleView.setText("Add Entry");

        }


        // When the comment field gains focus, the form scrolls to its bottom 200 ms later.
        commentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            scrollView.smoothScrollTo(0, innerScrollLayout.getBottom());
                        }
                    }, 200);
                }
            }
        });
        commentEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {

                        scrollView.smoothScrollTo(0, innerScrollLayout.getBottom());
                    }
                }, 200);

                // Returning false leaves the touch unconsumed, so the EditText still handles focus
                // and cursor placement.
                return false;
            }
        });

        // New entries open the category picker at once.
        if (editMode == 0) {
            showCategoryPicker();
        }

    }

    @Override
    protected void onDestroy() {
        // Clears the shared LiveData on the app object, so the next observeAppState call creates a
        // fresh one instead of reusing the one this activity observed.
        app.counterLiveData = null;
        super.onDestroy();
    }

    PersExpenseModel findModelByUid(String mUid) {
        // Returns the first entry with that uid, or null if none is stored.
        return realmInstance.where(PersExpenseModel.class).equalTo("uid", mUid).findFirst();
    }

    /**
     * Looks up all views, attaches the watchers and filters, and routes every click to onClick.
     */
    void bindViews() {
        commentLayout = findViewById(R.id.comment_layout);
        categoryChevron = findViewById(R.id.chev);
        categoryImageView = findViewById(R.id.category_img);
        progressBar = findViewById(R.id.create_progress);
        closeImageView = findViewById(R.id.close);
        proceedButton = findViewById(R.id.proceed_button);
        proceedTextView = findViewById(R.id.proceed_tv);
        validityLayout = findViewById(R.id.validitylayout2);
        coordinatorLayout = findViewById(R.id.coordinatorlayout);
        amountEditText = findViewById(R.id.et1);
        amountErrorView = findViewById(R.id.et1_error);
        commentErrorView = findViewById(R.id.et2_error);
        dateErrorView = findViewById(R.id.date_error);
        titleView = findViewById(R.id.activity_title);
        dateView = findViewById(R.id.validity2);
        commentEditText = findViewById(R.id.et2);
        categoryTextView = findViewById(R.id.cattv);
        categorySubtitleView = findViewById(R.id.cattv_2);
        fragmentContainer = findViewById(R.id.frameLayout);
        categoryErrorView = findViewById(R.id.category_error);
        categoryLayout = findViewById(R.id.categoryLayout);
        editImageView = findViewById(R.id.edit);
        deleteImageView = findViewById(R.id.delete);

        scrollView = findViewById(R.id.scrollview);
        innerScrollLayout = findViewById(R.id.inner_scroll);

        currencySymbolView = findViewById(R.id.rs);
        utils6.setRoundedBackground(this, currencySymbolView, "#46a8ef", "#46a8ef", 5, 1);
        amountEditText.addTextChangedListener(amountTextWatcher);
        // AmountInputFilter runs before the length limit. The limit of 11 equals the longest text
        // amountPattern accepts: 8 digits, a point and 2 decimals.
        amountEditText.setFilters(new InputFilter[]{new AmountInputFilter(), new InputFilter.LengthFilter(11)});
        commentEditText.addTextChangedListener(commentTextWatcher);
        titleView.setTypeface(typeface);
        categoryTextView.setTypeface(typeface);
        categoryTextView.setTypeface(typeface);
        currencySymbolView.setOnClickListener(this);
        validityLayout.setOnClickListener(this);
        proceedButton.setOnClickListener(this);
        closeImageView.setOnClickListener(this);
        fragmentContainer.setOnClickListener(this);
        categoryLayout.setOnClickListener(this);
        editImageView.setOnClickListener(this);
        deleteImageView.setOnClickListener(this);
        commentLayout.setOnClickListener(this);
        proceedTextView.setText("Create");


    }


    /**
     * Creates the shared LiveData if it is missing and observes it with this activity as lifecycle
     * owner. observingAppState stops a second observer from being added when the LiveData already
     * exists.
     */
    public void observeAppState() {


        if (app.counterLiveData == null) {
            app.counterLiveData = new MutableLiveData<Integer>();
            app.counterLiveData.observe(AddPersonalExpenseActivity.this, counter -> onAppStateChanged((Integer) counter));
            observingAppState = true;
        } else {
            if (!observingAppState) {
                app.counterLiveData.observe(AddPersonalExpenseActivity.this, counter -> onAppStateChanged((Integer) counter));
                observingAppState = true;
            }
        }
    }

    /**
     * State 2 reloads the category lists from preferences; any other value is ignored.
     */
    public void onAppStateChanged(int newState) {
        if (newState == 2) {

            loadIconLists(1);
        }
    }

    /**
     * The picker is prefilled only when newDate already holds a dashed date.
     */
    public void showDatePickerDialog(View v) {


        datePickerFragment = new DatePickerFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean("choose_dob", false);
        if (newDate.contains("-")) {
            bundle.putString("prefilled_date", newDate);
        }
        bundle.putInt("type", datePickerType);
        datePickerFragment.setArguments(bundle);
        datePickerFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Loads the icon through svgRequestBuilder, falling back to the default category drawable. A
     * type of 0 is labelled "Expense", anything else "Income", and the subtitle shows the category
     * name.
     */
    void showSelectedIcon(PersExpIconUrls selected) {

        imageLoader.loadImage(selected.getUrl(), this, svgRequestBuilder, categoryImageView, R.drawable.kj_pers_cat_default, null);
        categoryChevron.setVisibility(View.VISIBLE);
        if (selected.getType() == 0) {
            categoryTextView.setText("Expense");
        } else {
            categoryTextView.setText("Income");
        }
        categorySubtitleView.setVisibility(View.VISIBLE);
        categorySubtitleView.setText(selected.getName());

    }

    /**
     * Returns "-" only for a non-null selection of type 0. Income or a null selection gets "", so
     * expenses are sent as negative amounts.
     */
    String getAmountPrefix(PersExpIconUrls selected) {
        if (selected == null || selected.getType() != 0) {


            return "";
        } else {
            return "-";
        }

    }

    /**
     * An argument of -1 parses the built-in strings; any other value reads the two preference
     * lists, which default to "[]". The fields are reassigned to the newly parsed lists. Nothing
     * happens when app or its prefs is null.
     */
    void loadIconLists(int fromWhere) {
        if (app != null && app.prefs != null) {
            String expenseListStr, incomeListStr;
            List tempList;
            if (fromWhere == -1) {

                expenseListStr = expenseIconsJson;
                incomeListStr = incomeIconsJson;

            } else {
                expenseListStr = app.prefs.getString("expensePersExpIconsList", "[]");
                incomeListStr = app.prefs.getString("incomePersExpIconsList", "[]");

            }

            Gson jsonHelper = new Gson();
            expenseList.clear();
            incomeList.clear();
            Type type = new TypeToken<List<PersExpIconUrls>>() {
            }.getType();
            tempList = (List) jsonHelper.fromJson(expenseListStr, type);
            expenseList = tempList;


            type = new TypeToken<List<PersExpIconUrls>>() {
            }.getType();
            tempList = (List) jsonHelper.fromJson(incomeListStr, type);
            incomeList = tempList;
        }
    }


    /**
     * Fills the form and the old* snapshot from the Realm entry with expenseUid. If no such entry
     * exists, nothing changes.
     */
    void loadExistingExpense() {

        PersExpenseModel persExpModel = findModelByUid(expenseUid);
        if (persExpModel != null) {
            oldAmount = dateAmountHelper.formatCents(persExpModel.getAmount());
            oldAmount = utils6.formatAmount(oldAmount);
            oldCurrencyCode = persExpModel.getCurrencyCode();
            currencyCode = persExpModel.getCurrencyCode();
            String cSymbol = Currency.getInstance(currencyCode).getSymbol();
            currencySymbolView.setText(cSymbol);
            oldCat = persExpModel.getCat();
            newCat = persExpModel.getCat();
            oldDesc = persExpModel.getDesc();
            // Formatted as yyyy-MM-dd so it compares directly with newDate in hasChanges.
            oldDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(persExpModel.getDateAt());
            amountEditText.setText(oldAmount);
            commentEditText.setText(oldDesc);
            newDate = oldDate;
            dateView.setText(reformatDate(oldDate));
            selectedIconUrls = new PersExpIconUrls();
            // The selection is rebuilt with the single stored cat code. hasChanges therefore
            // reports no category change until the picker replaces the selection.
            List list = new RealmList();
            list.add(oldCat);
            selectedIconUrls.setCat(list);
            selectedIconUrls.setUrl(persExpModel.getCatUrl());
            selectedIconUrls.setName(persExpModel.getCatName());
            BigDecimal decimal = new BigDecimal(oldAmount);
            originalAmount = persExpModel.getAmount();
            categoryChevron.setVisibility(View.VISIBLE);
            // Type is derived from the stored sign: negative cents mean an expense (type 0),
            // otherwise income (type 1).
            if (persExpModel.getAmount() < 0) {

                selectedIconUrls.setType(0);
                categoryTextView.setText("Expense");
            } else {

                selectedIconUrls.setType(1);
                categoryTextView.setText("Income");

            }
            categorySubtitleView.setVisibility(View.VISIBLE);
            categorySubtitleView.setText(persExpModel.getCat());


            showSelectedIcon(selectedIconUrls);
        }
    }

    /**
     * Removes the currency list, hides the container, and restores the status bar colour set in
     * onCreate. If the list is not found, it falls back to super.onBackPressed, which bypasses
     * this class's in-flight check.
     */
    public void dismissCurrencyFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("currency_listing_personal_fragment");
        if (fragment != null) {

            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            fragmentContainer.setVisibility(View.GONE);
            getWindow().setStatusBarColor(Color.parseColor("#ddf1ff"));
        } else {
            super.onBackPressed();

        }
    }

    /**
     * Returns RESULT_OK with an empty intent to the caller and closes the screen.
     */
    public void finishWithResult() {
        Intent data = new Intent();
        setResult(RESULT_OK, data);
        finish();
    }

    // Accepts digits and one decimal point with at most maxDecimals digits after it.
    public class AmountInputFilter extends DigitsKeyListener {
        private int maxDecimals = 2;

        public AmountInputFilter() {
            // DigitsKeyListener(false, true) allows no sign but allows a decimal point. Its filter
            // strips any other characters first.
            super(false, true);
        }


        @Override public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // When the base filter changed the text, its result becomes the source and the range
            // is reset to cover all of it.
            CharSequence filtered = super.filter(source, start, end, dest, dstart, dend);
            if (filtered != null) {
                source = filtered;
                start = 0;
                end = filtered.length();
            }
            int len = end - start;
            if (len == 0) return source;
            int dlen = dest.length();
            // A point before the cursor in the existing text means the insertion lands in the
            // fraction, and it is kept only if the fraction stays within maxDecimals. For example,
            // typing "0" at the end of "12.5" gives 4 - 3 + 1 = 2 and is kept; typing at the end
            // of "12.50" gives 3 and is rejected with "".
            for (int i = 0; i < dstart; i++) {
                if (dest.charAt(i) == '.') {
                    return dlen - ++i + len <= maxDecimals ? new SpannableStringBuilder(source, start, end) : "";
                }
            }
            // When the inserted text contains a point, the fraction is the characters after that
            // point plus the existing text after dend. For example, typing "." at position 2 of
            // "1234" gives 4 - 2 + 0 = 2 and is kept as "12.34"; at position 1 it gives 3 and is
            // rejected.
            for (int i = start; i < end; ++i) {
                if (source.charAt(i) == '.') {
                    if ((dlen - dend + (end - ++i)) > maxDecimals) return "";
                    break;
                }
            }
            return new SpannableStringBuilder(source, start, end);
        }
    }


    /**
     * In create mode with membershipStatus -1, opens ApplyPromoCodeActivity with the plans list as
     * JSON and no transition animation. The activity finishes in every case.
     */
    public void finishWithPromo() {
        if (editMode == 0 && membershipStatus == -1) {
            Intent intent = new Intent(AddPersonalExpenseActivity.this, ApplyPromoCodeActivity.class);
            Bundle extras = new Bundle();
            extras.putInt("promo_type", 170);
            extras.putString("memship_plans_list", new Gson().toJson(membershipPlansList));
            intent.putExtras(extras);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
        finish();
    }

    // Compares the edited fields with the stored entry and records which ones changed.
    boolean hasChanges() {
        boolean amountChanged = false, currencyChanged = false, catChanged = false, dateChanged = false, descChanged = false;
        int oldAmountCents, newAmountCents;

        // An empty amount, or one starting with ".", is skipped and amountChanged stays false.
        // Amounts are compared in cents, so "5" and "5.00" count as equal.
        if (amountEditText.getText() != null && !(amountEditText.getText().toString().isEmpty()) && !(amountEditText.getText().toString().startsWith("."))) {

            oldAmountCents = utils6.amountToCents(oldAmount);


            newAmountCents = utils6.amountToCents(amountEditText.getText().toString());

            if (oldAmountCents != newAmountCents) {
                amountChanged = true;
            }
        }
        // An empty currency code counts as unchanged.
        if (!currencyCode.isEmpty() && !oldCurrencyCode.equals(currencyCode.trim())) {
            currencyChanged = true;
        }
        // Only the new text is trimmed before comparing it with oldDesc.
        if (!oldDesc.equals(commentEditText.getText().toString().trim())) {
            descChanged = true;
        }


        Date firstDate = null;
        Date secondDate = null;
        DateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        try {
            // Both dates are parsed as yyyy-MM-dd. If either fails to parse, it stays null when
            // passed to compareDates.
            firstDate = dfDate.parse(oldDate);
            secondDate = dfDate.parse(newDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        int equal = dateAmountHelper.compareDates(firstDate, secondDate);
        if (equal != 0) {
            dateChanged = true;
        }

        // Any element of the selection's cat list that differs from oldCat, ignoring case, marks
        // the category as changed.
        for (int i = 0; i < selectedIconUrls.getCat().size(); i++) {
            if (!oldCat.equalsIgnoreCase((String) selectedIconUrls.getCat().get(i))) {
                catChanged = true;
            }
        }

        // updateExpense and EditExpenseCallback depend on these fields holding the result of the
        // latest call.
        this.amountChanged = amountChanged;
        this.currencyChanged = currencyChanged;
        this.categoryChanged = catChanged;
        this.dateChanged = dateChanged;
        this.descChanged = descChanged;
        return amountChanged || currencyChanged || catChanged || dateChanged || descChanged;


    }


    @Override
    public void onIconUrlsReceived(PersExpIconUrls selected) {
        selectedIconUrls = selected;

        showSelectedIcon(selected);
        if (editMode == 1) {
            if (hasChanges()) {
                proceedTextView.setText("Save Changes");
            } else {
                proceedTextView.setText("Go Back");
            }
        }
    }


}
