/*
 * Runs the screen for creating or editing a payment entry between the signed-in user and one other
 * person: the user types an amount and a description, picks the other person, and marks who paid
 * and who shares the cost. Both people live in paidList, with the own user at index 0 and the
 * other user at index 1. The amount watcher, the checkbox rows, the split switch and the
 * bottom-sheet callback onExpenseResult all change that list and then call recalculatePaid and
 * recalculateSplit, which spread the amounts and redraw the rows. On proceed, validateInput checks
 * that the amount, the paid sum and the split sum agree. With the split switch off the entry is
 * sent as a one-way settlement from the single payer; with it on, it is sent as an expense with
 * per-user paid and split amounts. Editing loads a stored ExpenseSettlementObj from Realm and
 * keeps a copy in originalList, and hasChanges compares against that copy so the update request
 * carries only the fields that changed.
 */
package com.alnovel.android.Expense;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alnovel.android.App;
import com.alnovel.android.ApplyPromoCodeActivity;
import com.alnovel.android.BaseActivity;
import com.alnovel.android.ExpenseDataModel.ExpenseSettlementObj;
import com.alnovel.android.ExpenseDataModel.SplitObj;
import com.alnovel.android.ExpenseDataModel.UserPaidSplitObj;
import com.alnovel.android.Fragment.BaseBottomSheetDialogFragment;
import com.alnovel.android.Networking.Response.GetExpensesSettl;
import com.alnovel.android.Networking.Response.UpdExpenseSettleObjRes;
import com.alnovel.android.Networking.models.AddExpenseReq;
import com.alnovel.android.Networking.models.AddSettlement;
import com.alnovel.android.Networking.models.ExpenseDataReq;
import com.alnovel.android.R;
import com.alnovel.android.ApiClient;
import com.alnovel.android.RetrofitInterface;
import com.alnovel.android.Util.Utils;
import com.alnovel.android.widgets.CustomAmountEditText;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.gson.reflect.TypeToken;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.Sort;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import json.AnalyticsTracker;
import model.SplitUser;
import models.Login;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements ExpenseResultListener so the paid and split editor sheets opened from this screen can
 * hand back an edited user list through onExpenseResult; the callback field holds this same
 * instance.
 */
public class AddExpenseActivity extends BaseActivity implements View.OnClickListener, ExpenseResultListener {

    ImageView closeButton;
    TextView descTitle;
    HorizontalScrollView otherScrollContainer;
    RelativeLayout editPaidUserLayout;
    LinearLayout scrollLinearLayout;
    RelativeLayout splittingLayout;
    RelativeLayout editUserLayout;
    LinearLayout splitMainLayout;
    LinearLayout paidMainLayout;
    TextView descError;
    RelativeLayout proceedButton;
    LinearLayout splitContainer;
    TextView splittingTitle;
    LinearLayout secondLayout;
    LinearLayout paidContainer;
    CustomAmountEditText amountEdit;
    ProgressBar progressBar;
    private boolean activityVisible = false;
    EditText descEdit;
    TextView userError;
    TextView paidError;
    CoordinatorLayout coordinatorLayout;
    CoordinatorLayout coordinatorLayout2;
    TextView titleText;
    TextView proceedText;
    TextView addUserText;
    TextView currencySymbol;
    TextView text1;
    TextView text3;
    SwitchMaterial splitSwitch;
    Utils utils2;
    TextView amountError;
    TextView splitError;
    App app3;
    FrameLayout fragmentContainer;
    NameFormatter userNameFormatter = new NameFormatter();
    /**
     * Working list of SplitUser entries, one per person, each with paid and split flags and
     * amounts held as decimal strings. Every amount shown in the paid and split rows is read from
     * here. The list is declared raw, so each access casts to SplitUser.
     */
    ArrayList paidList = new ArrayList<SplitUser>();
    /**
     * Field-by-field copy of both users as loaded for editing. hasChanges compares paidList
     * against it index by index, so the two lists must keep the same order.
     */
    ArrayList originalList = new ArrayList<SplitUser>();
    ArrayList emptyList = new ArrayList<SplitUser>();
    /**
     * True while split amounts follow an equal share. onExpenseResult clears it once the split
     * sheet returns custom amounts. From then on recalculateSplit keeps those amounts unless the
     * switch is off or at most one user is splitting.
     */
    boolean splitEqual = true;
    Realm realm2;
    /**
     * When true, recalculatePaid zeroes the paid amounts and spreads the total equally among
     * payers. Typing an amount or toggling a paid checkbox sets it. The paid-sheet result and
     * setCurrencyCode clear it, so amounts entered by hand survive the next recalculation.
     */
    boolean amountChanged = true;
    String otherUserId = "";
    String ownUserId = "";
    boolean isExpenseEditing = false;
    boolean isSettleEditing = false;
    String lastAct = "";
    String currencyCode = "";
    int promoType = 0;
    int notBoughtExpired = 0;
    String existedName = "";
    String newUserName = "";
    String newUserNumber = "";
    public ArrayList googleBillingTokens = new ArrayList();
    /**
     * Request code for AddFriendActivity; onActivityResult matches it and takes the picked contact
     * as the second user.
     */
    private static final int ADD_USER = 1;
    BaseBottomSheetDialogFragment baseBottomSheet;
    ExpenseResultListener callback;
    /**
     * Reacts to the split switch. Turning it on opens the split section and makes the first two
     * users split participants, so the amount is shared equally between them.
     */
    CompoundButton.OnCheckedChangeListener splitCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

            if (b) {
                expand(splitMainLayout);
                if (paidList != null && !paidList.isEmpty()) {
                    ((SplitUser) paidList.get(0)).setSplit(true);
                    if (paidList.size() >= 2) {
                        ((SplitUser) paidList.get(1)).setSplit(true);
                    }
                }
                recalculateSplit();
            } else {
                collapse(splitMainLayout);


                // Turning it off collapses the section, and the split reset runs 100 ms later
                // through a Handler. When exactly one of two users paid, the non-payer becomes the
                // only split participant, so the payer's share is zero. Example: the own user paid
                // and the other did not, so split flags become own=false and other=true, and the
                // whole amount is owed by the other user.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (paidList != null && !paidList.isEmpty()) {
                            if (paidList.size() >= 2) {
                                if (countPaidUsers(paidList) == 1) {
                                    if (!((SplitUser) paidList.get(0)).isPaid()) {
                                        ((SplitUser) paidList.get(0)).setSplit(true);
                                        ((SplitUser) paidList.get(1)).setSplit(false);
                                    } else if (!((SplitUser) paidList.get(1)).isPaid()) {
                                        ((SplitUser) paidList.get(0)).setSplit(false);
                                        ((SplitUser) paidList.get(1)).setSplit(true);
                                    }
                                }

                            }
                        }
                        recalculateSplit();
                    }
                }, 100);


            }
        }

    };
    /**
     * Final amount shape: one to eight integer digits, optionally followed by a dot and one or two
     * digits. Example: 12345678.90 and 5.5 match, while 123456789, 12. and .5 do not. Both the
     * watcher and validateInput test against it.
     */
    String amountRegex = "^(?:[0-9]\\d{0,7})(?:\\.\\d{1,2})?$";
    /**
     * Reformats the amount as it is typed, shows an error when the result does not match
     * amountRegex, opens or closes the lower section, and re-spreads paid and split amounts when
     * the text really changed.
     */
    TextWatcher amountWatcher = new TextWatcher() {
        // Last string this watcher wrote back. afterTextChanged compares against it so it can skip
        // reformatting when the comma-stripped text is already what it produced.
        private String lastFormatted;
        private String initialText = "";
        String beforeText = "";
        int cursorPosition = 0;

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
            beforeText = s.toString(); // Store the text before a change
        }


        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {


            // Cursor position after the edit. afterTextChanged restores it once the text has been
            // replaced and clamps it to the new length, because the formatted text can be shorter.
            cursorPosition = amountEdit.getSelectionStart(); // Get cursor position

        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // Any typed change means paid amounts should again be spread equally the next time
            // recalculatePaid runs.
            amountChanged = true;
            amountError.setVisibility(View.GONE);
            amountError.setText("");
            String userInput = s.toString().replaceAll("[,]", ""); // strip thousands separators

            // Empty text skips formatting; the else branch only opens or collapses the lower
            // section.
            if (!userInput.equals(lastFormatted) && !userInput.isEmpty()) {
                String formatted;
                // Text with a dot goes through formatAmount and text without one through
                // formatWholeAmount. Example: 12.345 becomes 12.34, and 0012 becomes 12.
                if (userInput.contains("."))
                    formatted = formatAmount(userInput);
                else
                    formatted = formatWholeAmount(userInput);

                lastFormatted = formatted;

                amountEdit.removeTextChangedListener(this); // You don't want this to be an infinite loop!
                amountEdit.setText(formatted);
                amountEdit.setSelection(Math.min(cursorPosition, amountEdit.getText().length())); // Set cursor accordingly
                amountEdit.addTextChangedListener(this);

                // The regex check runs on the reformatted text. Input such as 12., which the
                // filter lets through while typing, therefore shows the amount error until a digit
                // follows the dot.
                if (!amountEdit.getText().toString().isEmpty()) {
                    if (!amountEdit.getText().toString().matches(amountRegex)) {
                        utils2.shakeView(amountError);
                        amountError.setVisibility(View.VISIBLE);
                        if(amountEdit.getText().toString().endsWith("."))
                            amountError.setText("Enter a valid Amount");
                        else
                            amountError.setText("Enter a valid Amount");
                    }
                }

                // The lower section with the payer and split rows stays open only while some
                // amount is present. Once secondlayout is open, expand ignores repeated calls.
                if (amountEdit.getText().toString().length() > 0) {
                    expand(secondLayout);
                } else {
                    collapse(secondLayout);
                }

                // Amounts are recalculated only when the text differs from the text before the
                // edit and isValidAmountInput accepts it. A leading dot, a trailing dot or a third
                // decimal leaves the previous amounts in place.
                if(!beforeText.equals(s.toString()) && isValidAmountInput(s)){
                    recalculatePaid();
                    recalculateSplit();
                }

            } else {

                if (amountEdit.getText().toString().length() > 0) {
                    expand(secondLayout);
                } else {
                    collapse(secondLayout);
                }

            }


        }


    };
    /**
     * Clears the description error as soon as the user types, so a message from the last proceed
     * attempt does not linger.
     */
    TextWatcher descWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            descError.setVisibility(View.GONE);
            descError.setText("");
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * Raw stored amount of the entry being edited, copied from the settlement in loadExpenseData.
     */
    int totalAmount=0;
    String pendingText = "";
    ExpenseSettlementObj settlement = new ExpenseSettlementObj();

    /**
     * Time of the last accepted button tap, from SystemClock.elapsedRealtime. The close, add-user,
     * paid-editor and proceed buttons share it and drop taps that come too soon after it.
     */
    private long lastClickTime = 0;
    ArrayList pendingList = new ArrayList<SplitUser>();
    String tempUserId = "";
    String tempOtherId = "";
    String tempNote = "";
    List membershipPlans = new ArrayList<>();
    boolean secondLayoutExpanded = false;
    /**
     * Change flags filled by hasChanges. updateExpense and updateSettlement read them to decide
     * which fields go into the update request, so hasChanges must run before either method.
     */
    boolean descChanged = false;
    boolean currencyChanged = false;
    boolean paidChanged = false;
    boolean splitChanged = false;


    /**
     * Opens Realm and the helpers, reads the own id, reads optional extras (other user, edit
     * modes, calling screen, preselected contact), parses stored billing tokens, and then builds
     * the views. ownUserId must be set before loadViews, because loadExpenseData uses it for the
     * first SplitUser and to match stored records.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_expense);
        realm2 = Realm.getDefaultInstance();
        utils2 = new Utils();
        app3 = (App) getApplicationContext();

        // A promoType of -1 blocks new entries in onClick and routes openPromoOrChat to the promo
        // screen.
        promoType = utils2.getPromoType(app3);

        getWindow().setStatusBarColor(Color.parseColor("#ddf1ff"));
        // The own user id is the mobile_no value from customPrefs. It identifies the own SplitUser
        // and is compared with the to and by fields of stored records.
        ownUserId = (String) app3.customPrefs.getString("mobile_no", "");
        baseBottomSheet = new BaseBottomSheetDialogFragment();

        // Each extra is read only when present, so missing keys keep the field defaults of empty
        // strings and false.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("other_mob_no"))
                otherUserId = getIntent().getExtras().getString("other_mob_no");
            if (getIntent().getExtras().containsKey("is_expense_editing"))
                isExpenseEditing = getIntent().getExtras().getBoolean("is_expense_editing");
            if (getIntent().getExtras().containsKey("is_settle_editing"))
                isSettleEditing = getIntent().getExtras().getBoolean("is_settle_editing");
            if (getIntent().getExtras().containsKey("lastAct"))
                lastAct = getIntent().getExtras().getString("lastAct");
            if (getIntent().getExtras().containsKey("existed_name"))
                existedName = getIntent().getExtras().getString("existed_name");
            if (getIntent().getExtras().containsKey("name"))
                newUserName = getIntent().getExtras().getString("name");
            if (getIntent().getExtras().containsKey("number"))
                newUserNumber = getIntent().getExtras().getString("number");

        }

        if (app3 != null) {

            SharedPreferences prefs = app3.prefs;
            // Stored JSON array of billing token details, read through a Gson TypeToken for the
            // element type; when the key is absent the default is an empty JSON array.
            final String billingTokens = prefs.getString("googleBillingTokens", "[]");
            final TypeToken<ArrayList<Login.googleBillingTokenDetls>> billingTokensList = new TypeToken<ArrayList<Login.googleBillingTokenDetls>>() {
            };
            googleBillingTokens = (ArrayList) new AnalyticsTracker().fromJson(billingTokens, billingTokensList.getType());

        }

        loadViews();
        callback = this;
    }


    /**
     * activityVisible is true only between onStart and onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        activityVisible = true;

    }

    @Override
    protected void onStop() {
        super.onStop();
        activityVisible = false;
    }

    /**
     * Rejects amounts that start or end with a dot or that have more than two characters after it.
     * Example: 12.345 has its dot at index 2 and length 6; 6 - 2 = 4 > 3, so it fails. 12.34 gives
     * 3 and passes. Without a dot the index is -1, but the contains check keeps such input valid.
     */
    boolean isValidAmountInput(Editable data) {
        int indesx = data.toString().indexOf('.');
        if (data.toString().startsWith(".")) {
            return false;
        }

        if (data.toString().endsWith(".")) {
            return false;
        }


        if (data.length() - indesx > 3 && data.toString().contains("."))
            return false;
        else
            return true;

    }

    /**
     * Returns a status code that onClick turns into a message. The codes are: -3 for fewer than
     * two users; -1 for an empty, zero, leading-zero or malformed amount; -5 for a malformed
     * amount ending in a dot; -2 for a blank description or one under three characters; 1 when the
     * split sum differs from the amount; 2 when the paid sum differs; 0 when everything is valid.
     * The checks run in that order, so only the first failure is reported.
     */
    int validateInput() {
        if (paidList == null || paidList.size() < 2)
            return -3;

        if (amountEdit.getText() == null || amountEdit.getText().toString().isEmpty()) {
            return -1;
        }


        String amountStr = amountEdit.getText().toString();
        int amountCents = utils2.parseCents(amountStr);


        // Any amount beginning with 0 is rejected, including values below one such as 0.50. A
        // malformed amount that ends in a dot is reported separately as -5.
        if(amountStr.startsWith("0") || !amountStr.matches(amountRegex)){

            if(amountStr.endsWith(".")){
                return -5;
            }else
                return -1;
        }

        // The minimum length of three is measured on the untrimmed description, while the blank
        // check uses the trimmed text.
        if (amountCents == 0) {
            return -1;
        }else if (descEdit.getText().toString().trim().isEmpty() || descEdit.getText().toString().length() < 3) {
            // If Comments are not valid
            return -2;
        } else if (paidList != null && paidList.size() > 0) {
            // The total and the per-user amounts are compared as parseCents integers rather than
            // as decimal strings.
            int paidSum = 0;
            int splitSum = 0;
            for (SplitUser s : (ArrayList<SplitUser>) paidList) {
                splitSum += utils2.parseCents(s.getSplitAmount());
                paidSum += utils2.parseCents(s.getPaidAmount());
            }
            // Example: an amount of 10.00 with splits of 5.00 and 5.00 and paid amounts of 10.00
            // and 0.00 returns 0. A split mismatch is reported first; a matching split with a
            // mismatched paid sum reaches the final return of 2.
            if (amountCents == splitSum && amountCents == paidSum) {
                return 0;

            } else if (amountCents != splitSum) {
                return 1;
            } else if (amountCents == paidSum) {
                return -4;
            }

        }
        return 2;
    }

    /**
     * Rebuilds paid amounts from the typed total. While amountChanged is set, it zeroes every paid
     * amount and shares the total among users flagged as paid. An empty or zero total instead
     * zeroes both the paid and the split amounts. The paid rows are redrawn in every case.
     */
    public void recalculatePaid() {
        // new BigDecimal needs plain digits with an optional dot; the watcher has already removed
        // commas, and the whole-number formatting adds no grouping.
        if (0 < amountEdit.getText().length() && new BigDecimal(amountEdit.getText().toString()).compareTo(BigDecimal.ZERO) != 0) {
            if (amountChanged) {
                resetAmounts(0);
                distributePaid(new BigDecimal(amountEdit.getText().toString()), countPaidUsers(paidList), paidList);
            }
        } else {
            for (int i = 0; i < paidList.size(); i++) {
                ((SplitUser) paidList.get(i)).setSplitAmount("0.00");
                ((SplitUser) paidList.get(i)).setPaidAmount("0.00");
            }
        }
        populatePaidViews(paidList);

    }

    /**
     * Re-spreads the total equally over split participants in three cases: when splitEqual is set,
     * when the switch is off, or when custom splits exist but at most one user is splitting.
     * Otherwise the custom split amounts from the sheet are kept. The split rows are redrawn every
     * time.
     */
    public void recalculateSplit(){
        if( 0<amountEdit.getText().length() && new BigDecimal(amountEdit.getText().toString()).compareTo(BigDecimal.ZERO) !=0) {
            if(splitEqual||!splitSwitch.isChecked()) {
                resetAmounts(1);
                distributeSplit(new BigDecimal(amountEdit.getText().toString()), countSplitUsers(paidList), paidList);
            }else
            if(!splitEqual && countSplitUsers(paidList)<=1) {
                resetAmounts(1);
                distributeSplit(new BigDecimal(amountEdit.getText().toString()), countSplitUsers(paidList), paidList);
            }
        }else {
            for (int i = 0; i < paidList.size(); i++) {
                ((SplitUser) paidList.get(i)).setSplitAmount("0.00");
                ((SplitUser) paidList.get(i)).setPaidAmount("0.00");
            }
        }
        populateSplitViews(paidList);
    }

    /**
     * Gives each paid user the total divided by the payer count, rounded down to two places. The
     * leftover is then spread recursively over one fewer payer, starting again from the first
     * payer. Example: 10.01 over 2 gives 5.00 each with 0.01 left; the one-payer call gives that
     * 0.01 to the first payer, ending at 5.01 and 5.00. Shares are added to the stored amounts, so
     * resetAmounts(0) must run first.
     */
    void distributePaid(BigDecimal totalAmount, int numOfPaidUsers, ArrayList users){
        BigDecimal divisor = new BigDecimal(numOfPaidUsers);
        BigDecimal dividend = totalAmount;
        // numOfPaidUsers must be at least one, because BigDecimal.divide by zero throws
        // ArithmeticException. The paid checkbox handlers and onActivityResult keep one payer
        // selected.
        BigDecimal splitedAmount = dividend.divide(divisor, 2, RoundingMode.FLOOR);

        // When the share equals the whole remainder, as with a single payer, only the first payer
        // receives it. The loop then stops, and so does the recursion.
        boolean isAllSame = false;
        if(splitedAmount.compareTo(dividend)==0)
            isAllSame=true;
        for(int i=0; i<users.size();i++){
            if(users.get(i)!=null && ((SplitUser)users.get(i)).isPaid()) {
                if(((SplitUser) users.get(i)).getPaidAmount() !=null)
                    ((SplitUser) users.get(i)).setPaidAmount(new BigDecimal(((SplitUser) users.get(i)).getPaidAmount()).add(splitedAmount).toString());
                else
                    ((SplitUser) users.get(i)).setPaidAmount(splitedAmount.toString());
                if(isAllSame){
                    break;
                }
            }
        }

        // The leftover from rounding down is below 0.01 times the payer count, so each recursive
        // step uses fewer users until one user takes the rest.
        if(!isAllSame) {
            BigDecimal usedAmount = splitedAmount.multiply(divisor);
            BigDecimal rem = totalAmount.subtract(usedAmount);
            if (rem.compareTo(BigDecimal.ZERO) != 0) {
                distributePaid(rem, numOfPaidUsers - 1, users);
            }
        }

    }

    /**
     * Applies the same round-down-and-recurse sharing as distributePaid to the split amounts of
     * users flagged isSplit. The count check means zero split users leaves every split amount
     * unchanged. Example: 100.00 over 3 gives 33.33 each with 0.01 left; the two-user step gives
     * 0.00 each, and the one-user step adds the 0.01 to the first split user, giving 33.34.
     */
    void distributeSplit(BigDecimal totalAmount, int numOfSplitUsers, ArrayList users){
        if (numOfSplitUsers > 0) {
            BigDecimal divisor = new BigDecimal(numOfSplitUsers);
            BigDecimal dividend = totalAmount;
            BigDecimal splitedAmount = dividend.divide(divisor, 2, RoundingMode.FLOOR);

            boolean isAllSame = false;
            if(splitedAmount.compareTo(dividend)==0)
                isAllSame=true;
            for(int i=0; i<users.size();i++){
                if(users.get(i)!=null && ((SplitUser)users.get(i)).isSplit()) {
                    if(((SplitUser) users.get(i)).getSplitAmount() !=null)
                        ((SplitUser) users.get(i)).setSplitAmount(new BigDecimal(((SplitUser) users.get(i)).getSplitAmount()).add(splitedAmount).toString());
                    else
                        ((SplitUser) users.get(i)).setSplitAmount(splitedAmount.toString());
                    if(isAllSame){
                        break;
                    }
                }
            }

            if(!isAllSame) {
                BigDecimal usedAmount = splitedAmount.multiply(divisor);
                BigDecimal rem = totalAmount.subtract(usedAmount);
                if (rem.compareTo(BigDecimal.ZERO) != 0) {
                    distributeSplit(rem, numOfSplitUsers - 1, users);
                }
            }

        }
    }

    /**
     * Number of entries flagged as paid. It is the divisor for distributePaid and decides whether
     * the split switch is locked on.
     */
    int countPaidUsers(ArrayList users) {
        int count = 0;
        for (int i = 0; i < users.size(); i++) {
            if (((SplitUser) users.get(i)).isPaid())
                count++;
        }
        return count;
    }

    int countSplitUsers(ArrayList users) {
        int count = 0;
        for (int i = 0; i < users.size(); i++) {
            if (((SplitUser) users.get(i)).isSplit())
                count++;
        }
        return count;
    }

    /**
     * Counts stored settlements where the given id appears as either to or by. submitExpense and
     * submitSettlement treat zero as the first transaction with that user.
     */
    public long countSettlements(String userId) {

        return realm.where(ExpenseSettlementObj.class)
                .beginGroup()
                .equalTo("to", userId)
                .or()
                .equalTo("by", userId)
                .endGroup().count();

    }

    /**
     * Zeroes one column for every user: 0 clears the paid amounts, and any other value clears the
     * split amounts, so the distribute methods can add fresh shares.
     */
    void resetAmounts(int i) {
        if (i == 0) {
            // Reseting Paid
            for (int j = 0; j < paidList.size(); j++) {
                ((SplitUser) paidList.get(j)).setPaidAmount("0.00");
            }

        } else {
            //Reseting Split
            for (int j = 0; j < paidList.size(); j++) {
                ((SplitUser) paidList.get(j)).setSplitAmount("0.00");
            }
        }
    }

    /**
     * Binds and styles the views, installs the amount filters and watchers, loads the entry data
     * and builds the payer chip. Click listeners for the main buttons are attached last.
     */
    void loadViews() {
        secondLayout = findViewById(R.id.secondlayout);
        text1 = findViewById(R.id.text_1);
        text3 = findViewById(R.id.text_3);
        splittingTitle = findViewById(R.id.splitting_cb_title);
        paidMainLayout = findViewById(R.id.paid_main_layout);
        descTitle = findViewById(R.id.desc_title);
        closeButton = findViewById(R.id.close);
        splitSwitch = findViewById(R.id.splitting_cb);
        splittingLayout = findViewById(R.id.splitting_cb_layout);
        coordinatorLayout = findViewById(R.id.coordinatorlayout);
        coordinatorLayout2 = findViewById(R.id.coordinatorlayout_2);
        proceedButton = findViewById(R.id.proceed_button);
        userError = findViewById(R.id.user_error);
        proceedText = findViewById(R.id.proceed_tv);
        progressBar = findViewById(R.id.create_progress);
        splitMainLayout = findViewById(R.id.split_main_layout);
        amountEdit = findViewById(R.id.et1);
        descEdit = findViewById(R.id.et2);
        amountError = findViewById(R.id.et1_error);
        descError = findViewById(R.id.et2_error);
        paidError = findViewById(R.id.paid_error);
        splitError = findViewById(R.id.split_error);
        fragmentContainer = findViewById(R.id.frameLayout);
        addUserText = findViewById(R.id.add_user);
        currencySymbol = findViewById(R.id.rs);
        utils2.applyBackground(AddExpenseActivity.this, paidMainLayout, "#f4f4f4", "#f4f4f4", 8, 1);
        utils2.applyBackground(AddExpenseActivity.this, splitMainLayout, "#f4f4f4", "#f4f4f4", 8, 1);
        utils2.applyBackground(AddExpenseActivity.this, addUserText, "#46a8ef", "#46a8ef", 5, 1);
        utils2.applyBackground(AddExpenseActivity.this, currencySymbol, "#46a8ef", "#46a8ef", 5, 1);
        // AmountInputFilter limits characters and decimal places while typing. The length cap of
        // 11 fits eight integer digits, a dot and two decimals, the longest shape amountRegex
        // accepts.
        amountEdit.setFilters(new InputFilter[]{new AmountInputFilter(), new InputFilter.LengthFilter(11)});

        titleText = findViewById(R.id.activity_title);
        splitContainer = findViewById(R.id.split_container);
        otherScrollContainer = findViewById(R.id.other_scroll_container);
        scrollLinearLayout = findViewById(R.id.scroll_linear_layout);
        editUserLayout = findViewById(R.id.editUserLayout);
        editPaidUserLayout = findViewById(R.id.editPaidUserLayout);
        paidContainer = findViewById(R.id.paid_container);
        // Button and title wording depend on the mode: a new entry, or an edit of a stored expense
        // or settlement.
        if (!isExpenseEditing && !isSettleEditing) {
            proceedText.setText("Add Entry");
            titleText.setText("Add Payment Entry");

        } else {
            proceedText.setText("Update Entry");
            titleText.setText("Update Payment Entry");
        }

        titleText.setTypeface(typeface);
        text3.setTypeface(typeface);
        text1.setTypeface(typeface);
        descTitle.setTypeface(typeface);
        splittingTitle.setTypeface(typeface);
        splittingTitle.setOnClickListener(this);
        currencySymbol.setOnClickListener(this);

        amountEdit.addTextChangedListener(amountWatcher);
        descEdit.addTextChangedListener(descWatcher);
        splitSwitch.setOnCheckedChangeListener(splitCheckListener);
        // The switch is made unclickable when two or more users paid, and these click and touch
        // listeners explain why taps do nothing. The touch listener returns false, so normal touch
        // handling still runs.
        splitSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!splitSwitch.isClickable()) {
                    showSnackbar(coordinatorLayout2, "Multiple Payers are there", 1,-1);
                }
            }
        });
        splitSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View vv, MotionEvent event) {
                if (!splitSwitch.isClickable()) {
                    showSnackbar(coordinatorLayout2, "Multiple Payers are there", 1,-1);
                }
                return false;
            }
        });
        // loadExpenseData fills paidList first; refreshPayerList(false) then builds the chip for
        // the second user from it.
        loadExpenseData();
        refreshPayerList(false);
        // A contact passed in through the name and number extras takes the second user's place,
        // the same way a contact returned from AddFriendActivity does in onActivityResult.
        if(!newUserName.isEmpty() && !newUserNumber.isEmpty()){
            otherUserId = newUserNumber;

            SplitUser s = new SplitUser();
            s.setName(newUserName);
            s.setPaidAmount("0.00");
            s.setSplitAmount("0.00");
            s.setPaid(false);
            s.setSplit(true);
            s.setUserId(newUserNumber);
            if (paidList != null) {
                // At most two users are kept: any existing second user is removed before the new
                // one is appended at index 1.
                if (paidList.size() > 1)
                    paidList.remove(1);
                paidList.add(s);
            }
            splittingLayout.setVisibility(View.VISIBLE);
            updateCurrencySymbol();
            refreshPayerList(true);
            recalculatePaid();
            recalculateSplit();
        }
        // The fragmentContainer case in onClick does nothing, so attaching the listener only makes
        // the container clickable.
        fragmentContainer.setOnClickListener(this);
        editUserLayout.setOnClickListener(this);
        proceedButton.setOnClickListener(this);
        editPaidUserLayout.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }


    /**
     * Normalises input that contains a dot. A lone dot becomes empty, and a leading dot is left as
     * is. Otherwise the number is reformatted with a pattern whose fraction length matches the
     * typed decimals, capped at two and truncated with RoundingMode.DOWN. Example: 012.345 gives
     * the pattern ####0.00 and the result 12.34.
     */
    private String formatAmount(String userInput) {
        if(userInput.equals("."))
            return "";
        if(userInput.startsWith("."))
            return userInput;

        BigDecimal formattedAmount = new BigDecimal(userInput);
        // Locale.US symbols keep the dot as the decimal separator on any device locale, so new
        // BigDecimal can parse the result again.
        DecimalFormat dfmt = new DecimalFormat("####0." + decimalZeros(userInput), new DecimalFormatSymbols(Locale.US));
        dfmt.setRoundingMode(RoundingMode.DOWN);
        String returnstring = dfmt.format(formattedAmount);
        return returnstring;
    }

    /**
     * Reformats an amount without a dot using no grouping, which drops leading zeros: 0045 becomes
     * 45.
     */
    private String formatWholeAmount(String userInput) {
        BigDecimal formattedAmount = new BigDecimal(userInput);
        DecimalFormat dfmt = new DecimalFormat("####", new DecimalFormatSymbols(Locale.US));
        String returnstring = dfmt.format(formattedAmount);
        return returnstring;
    }

    /**
     * Builds one 0 per typed decimal digit, at most two, for the fraction part of the pattern.
     * Example: 1.5 gives 0, 1.567 gives 00, and 1. gives an empty string.
     */
    private String decimalZeros(String userInput) {

        int decimalPlaceCount = userInput.length() - userInput.indexOf(".") - 1;
        String decimalZeros = "";

        for (int i = 0; i < decimalPlaceCount; i++){
            if(i<2) {
                String extraString = "0";
                 StringBuilder sb = new StringBuilder(decimalZeros);
                 decimalZeros = sb.append(extraString).toString();
            }
        }

        return decimalZeros;
    }
    /**
     * In edit mode, reads the stored entry named by the uid extra, rebuilds both users with their
     * paid and split amounts, copies them into originalList and shows the total. For a new entry,
     * it makes the own user the payer and the optional other user the one who owes.
     */
    void loadExpenseData() {
        if (isExpenseEditing || isSettleEditing) {
            String uid = getIntent().getExtras().getString("uid");
            // findFirst returns null when no record has that uid, and the lines below use the
            // result directly, so the uid extra must name a stored entry.
            settlement = (ExpenseSettlementObj) realm.where(ExpenseSettlementObj.class).equalTo("uid", uid).findFirst();
            currencyCode = settlement.getCurrencyCode();
            // Currency.getInstance throws IllegalArgumentException for a code that is not a valid
            // ISO 4217 code.
            String currencySymbolStr = Currency.getInstance(currencyCode).getSymbol();
            currencySymbol.setText(currencySymbolStr);
            totalAmount=settlement.getAmount();
            // Whichever of to or by equals the signed-in user is kept as ownUserId, and the other
            // side becomes otherUserId.
            if (settlement.getTo().equals(ownUserId)) {
                ownUserId = settlement.getTo();
                otherUserId = settlement.getBy();
            } else {
                ownUserId = settlement.getBy();
                otherUserId = settlement.getTo();
            }
            descEdit.setText(settlement.getDesc());
            SplitUser u1 = new SplitUser();
            SplitUser u2 = new SplitUser();
            BigDecimal s=new BigDecimal(0);
            // Type 0 reads per-user paid and split rows from the split object. Any other type is
            // read from the record's single stored amount.
            if (settlement.getType() == 0) {
                RealmList<UserPaidSplitObj> list = settlement.getSplitObj().getPaidSplits();
                u1.setName(userNameFormatter.resolveDisplayName(app3, ownUserId));
                u1.setUserId(ownUserId);
                u2.setName(userNameFormatter.resolveDisplayName(app3, otherUserId));
                u2.setUserId(otherUserId);

                for (int i = 0; i < list.size(); i++) {
                    // Stored values are taken as absolute numbers, and the total put in the field
                    // is the sum of the paid values. A zero paid or split value clears the
                    // matching flag, so that user starts unchecked.
                    BigDecimal paid = BigDecimal.valueOf(list.get(i).getPaidAm());
                    paid = paid.abs();
                    BigDecimal split = BigDecimal.valueOf(list.get(i).getSplitAm());
                    split = split.abs();

                    s=s.add(paid);

                    // Any row whose user_id is not the own id fills u2.
                    if (list.get(i).getUser_id().equals(ownUserId)) {
                        u1.setPaidAmount(paid.toString());
                        u1.setSplitAmount(split.toString());
                        if (paid.compareTo(BigDecimal.ZERO) == 0)
                            u1.setPaid(false);
                        else
                            u1.setPaid(true);

                        if (split.compareTo(BigDecimal.ZERO) == 0)
                            u1.setSplit(false);
                        else
                            u1.setSplit(true);
                    } else {
                        u2.setPaidAmount(paid.toString());
                        u2.setSplitAmount(split.toString());
                        if (paid.compareTo(BigDecimal.ZERO) == 0)
                            u2.setPaid(false);
                        else
                            u2.setPaid(true);
                        if (split.compareTo(BigDecimal.ZERO) == 0)
                            u2.setSplit(false);
                        else
                            u2.setSplit(true);
                    }

                }

            } else {
                u1.setName(userNameFormatter.resolveDisplayName(app3, ownUserId));
                u1.setUserId(ownUserId);
                u2.setName(userNameFormatter.resolveDisplayName(app3, otherUserId));
                u2.setUserId(otherUserId);

                // The stored integer amount is divided by 100 to two places, rounding up. Example:
                // 12345 becomes 123.45.
                BigDecimal princAm = new BigDecimal(settlement.getAmount());
                princAm = princAm.abs();
                princAm = princAm.divide(new BigDecimal(100) , 2, RoundingMode.UP);
                s=princAm;
                String paid = princAm.toString();
                // When to equals the other user, the own user is marked as having paid the full
                // amount and the other user's split carries it. When to is the own user, the roles
                // are reversed.
                if (settlement.getTo().equals(otherUserId)) {
                    u1.setPaid(true);
                    u1.setSplit(false);
                    u1.setPaidAmount(paid);
                    u1.setSplitAmount("0.00");
                    u2.setPaid(false);
                    u2.setSplit(true);
                    u2.setPaidAmount("0.00");
                    u2.setSplitAmount(paid);
                } else if (settlement.getTo().equals(ownUserId)) {
                    u1.setPaid(false);
                    u1.setSplit(true);
                    u1.setPaidAmount("0.00");
                    u1.setSplitAmount(paid);

                    u2.setPaid(true);
                    u2.setSplit(false);
                    u2.setPaidAmount(paid);
                    u2.setSplitAmount("0.00");
                }


            }
            paidList.add(u1);
            paidList.add(u2);

            // Separate SplitUser objects are copied field by field, so later edits to paidList
            // entries never reach the copy that hasChanges compares with.
            SplitUser u1o = new SplitUser();

            u1o.setSplitAmount(u1.getSplitAmount());
            u1o.setPaidAmount(u1.getPaidAmount());
            u1o.setSplit(u1.isSplit());
            u1o.setPaid(u1.isPaid());

            u1o.setName(u1.getName());
            u1o.setUserId(u1.getUserId());

            SplitUser u2o = new SplitUser();
            u2o.setSplitAmount(u2.getSplitAmount());
            u2o.setPaidAmount(u2.getPaidAmount());
            u2o.setSplit(u2.isSplit());
            u2o.setPaid(u2.isPaid());
            u2o.setName(u2.getName());
            u2o.setUserId(u2.getUserId());



            originalList.add(u1o);
            originalList.add(u2o);


            populatePaidViews(paidList);
            populateSplitViews(paidList);
            expand(secondLayout);
            // Restores the switch state without running splitCheckListener. Two or more payers
            // check and lock the switch; two or more split users only check it. Detaching the
            // listener skips its reset of the split flags and its recalculation.
            int numPaidUsers = countPaidUsers(paidList), numSplitUsers = countSplitUsers(paidList);
            if (numPaidUsers >= 2 || numSplitUsers >= 2) {
                if (numPaidUsers >= 2) {
                    splitSwitch.setOnCheckedChangeListener(null);
                    splitSwitch.setClickable(false);
                    splitSwitch.setChecked(true);
                    expand(splitMainLayout);
                    splitSwitch.setOnCheckedChangeListener(splitCheckListener);
                } else {
                    splitSwitch.setOnCheckedChangeListener(null);
                    splitSwitch.setChecked(true);
                    expand(splitMainLayout);
                    splitSwitch.setOnCheckedChangeListener(splitCheckListener);
                }
            }
            // The watcher is detached while the loaded total is set, so the stored amounts are not
            // redistributed. setScale(2) without a rounding mode throws ArithmeticException if the
            // sum has more than two decimals.
            amountEdit.removeTextChangedListener(amountWatcher);
            amountEdit.setText(""+utils2.formatMoney(s.setScale(2).toString()));
            amountEdit.addTextChangedListener(amountWatcher);
        } else {
            // New entry: the currency comes from the latest open record with the other user, or
            // from the default. The own user pays and is not a split participant.
            updateCurrencySymbol();
            titleText.setText("Add Payment Entry");
            SplitUser u1 = new SplitUser();
            u1.setName(userNameFormatter.resolveDisplayName(app3, ownUserId));
            u1.setPaidAmount("0.00");
            u1.setSplitAmount("0.00");
            u1.setUserId(ownUserId);
            u1.setPaid(true);
            u1.setSplit(false);
            paidList.add(u1);
            // With a known other user, that user owes the whole amount and the paid-user editor is
            // hidden. Without one, the splitting section is shown.
            if (otherUserId != null && !otherUserId.isEmpty()) {
                SplitUser u2 = new SplitUser();

                u2.setName(userNameFormatter.resolveDisplayName(app3, otherUserId));
                u2.setPaidAmount("0.00");
                u2.setSplitAmount("0.00");
                u2.setUserId(otherUserId);
                u2.setPaid(false);
                u2.setSplit(true);
                paidList.add(u2);
                editPaidUserLayout.setVisibility(View.GONE);
            } else {
                splittingLayout.setVisibility(View.VISIBLE);
            }

            // With no amount typed yet, both calls set every amount to 0.00 and draw the initial
            // rows.
            recalculatePaid();
            recalculateSplit();
        }

    }

    /**
     * Builds a tappable name chip for each user after the first, inside scrollLinearLayout. The
     * second user also gets an edit icon unless the screen was opened from ExpenseUserChat.
     * Passing true clears the layout first; false keeps existing children. The add-user layout is
     * hidden once two users exist.
     */
    void refreshPayerList(boolean isRefreshed) {
        if(isRefreshed && scrollLinearLayout!=null){
            scrollLinearLayout.removeAllViews();
        }
        for (int i = 1; i < paidList.size(); i++) {
            // When the layout already holds two or more children, the child at index 1 is removed
            // before the new chip is added.
            if (scrollLinearLayout.getChildCount() >= 2)
                scrollLinearLayout.removeViewAt(1);
            TextView textView = new TextView(getApplicationContext());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                textView.setForeground(this.getDrawable(R.drawable.ripplebg_views5));
            // Padding and margins are given in dp and multiplied by utils2.dpToPx: 5 dp vertical
            // padding, 8 dp side padding and 1 dp margins.
            int padding = (int) (5 * utils2.dpToPx(AddExpenseActivity.this));
            int margin = (int) (8 * utils2.dpToPx(AddExpenseActivity.this));
            int marging = (int) (1 * utils2.dpToPx(AddExpenseActivity.this));
            textView.setPadding(margin, padding, margin, padding);
            textView.setText(((SplitUser) paidList.get(i)).getName());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(marging, marging, marging, marging);
            textView.setLayoutParams(layoutParams);
            textView.setTextColor(getResources().getColor(R.color.white));

            utils2.applyBackground(AddExpenseActivity.this, scrollLinearLayout, "#46a8ef", "#46a8ef", 5, 1);
            scrollLinearLayout.addView(textView);

            ImageView editImg = new ImageView(AddExpenseActivity.this);
            // Only the second user gets the edit icon, and only its chip handles taps (see below).
            // Both do nothing while a stored entry is being edited.
            if (i == 1) {
                if(!lastAct.equals("ExpenseUserChat")) {
                    editImg.setImageResource(R.drawable.kj_edit_small);
                    editImg.setColorFilter(Color.parseColor("#ffffff"));
                    editImg.setBackgroundResource(R.drawable.ripplebg_views5);
                    int padding1 = (int) (0 * utils2.dpToPx(AddExpenseActivity.this));
                    int margin1 = (int) (10 * utils2.dpToPx(AddExpenseActivity.this));
                    layoutParams.gravity = Gravity.CENTER_VERTICAL;
                    layoutParams.setMargins(0, 0, margin1, 0);
                    editImg.setPadding(padding1, padding1, padding1, padding1);
                    editImg.setLayoutParams(layoutParams);
                    scrollLinearLayout.addView(editImg);
                }
            }


            final int index = i;
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(index==1){
                        // The other user can be changed only for a new entry that was not opened
                        // from ExpenseUserChat. The picked contact comes back through
                        // onActivityResult with ADD_USER.
                        if(!isExpenseEditing && !isSettleEditing && !lastAct.equals("ExpenseUserChat")){
                            userError.setVisibility(View.GONE);
                            Intent i = new Intent(getApplicationContext(), AddFriendActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("showConfirmSuccess",false);
                            bundle.putBoolean("showAddedUsers",true);

                            i.putExtras(bundle);
                            startActivityForResult(i, ADD_USER);
                        }
                    }
                }
            });

            // The icon has no ExpenseUserChat check of its own because it is added only when
            // lastAct is something else.
            editImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(index==1){
                        if(!isExpenseEditing && !isSettleEditing){
                            userError.setVisibility(View.GONE);
                            Intent i = new Intent(getApplicationContext(), AddFriendActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("showConfirmSuccess",false);
                            bundle.putBoolean("showAddedUsers",true);
                            i.putExtras(bundle);

                            startActivityForResult(i, ADD_USER);
                        }
                    }
                }
            });

        }
        if (paidList != null && paidList.size() >= 2)
            editUserLayout.setVisibility(View.GONE);
        else
            editUserLayout.setVisibility(View.VISIBLE);
    }



    /**
     * Draws one split row per user in splitContainer. If the row count already matches, the
     * existing rows are rebound; otherwise the container is emptied and new rows are inflated.
     * Each row shows the first word of the name, the currency symbol with the formatted split
     * amount, and the isSplit checkbox.
     */
    void populateSplitViews(ArrayList userList) {
        if (splitContainer.getChildCount() == userList.size()) {
            for (int i = 0; i < userList.size(); i++) {
                View rows = splitContainer.getChildAt(i);
                TextView user_name = rows.findViewById(R.id.user_name);
                TextView amt = rows.findViewById(R.id.split_amount);
                final CheckBox cb = rows.findViewById(R.id.cb);
                user_name.setText(userNameFormatter.firstWord(((SplitUser) userList.get(i)).getName()));
                amt.setText(currencySymbol.getText().toString() + " " + utils2.formatMoney(new BigDecimal(((SplitUser) userList.get(i)).getSplitAmount()).toString()));
                if (((SplitUser) userList.get(i)).isSplit())
                    cb.setChecked(true);
                else
                    cb.setChecked(false);
                final int index = i;
                cb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // At least one split participant is kept. When one user or none is
                        // splitting, a tap can only turn this user on, and the box is forced back
                        // to checked.
                        if (countSplitUsers(paidList) <= 1) {
                            if (!((SplitUser) userList.get(index)).isSplit()) {
                                ((SplitUser) userList.get(index)).setSplit(true);
                            }
                            cb.setChecked(true);
                            recalculateSplit();

                        } else {
                            if (cb.isChecked()) {
                                ((SplitUser) userList.get(index)).setSplit(true);
                                recalculateSplit();
                            } else {
                                ((SplitUser) userList.get(index)).setSplit(false);
                                recalculateSplit();
                            }
                        }


                    }
                });

                // Tapping the row opens the editor sheet with the serialized user list, the shown
                // currency code, whether shares are equal, editType split and the typed total. The
                // total is sent as 0.00 when the field is empty.
                rows.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("from", 43);
                        bundle.putString("userList", new AnalyticsTracker().toJson(paidList));
                        bundle.putString("shownCurrencyCode", currencyCode);
                        bundle.putString("editType", "split");
                        bundle.putBoolean("splitEqual",splitEqual);
                        if (!amountEdit.getText().toString().isEmpty())
                            bundle.putString("totalAmount", amountEdit.getText().toString());
                        else
                            bundle.putString("totalAmount", "0.00");

                        new BaseBottomSheetDialogFragment();
                        BaseBottomSheetDialogFragment addActionSheet = new BaseBottomSheetDialogFragment();
                        addActionSheet.setArguments(bundle);
                        addActionSheet.setCancelable(true);
                        addActionSheet.show(getSupportFragmentManager(), "baseBottomsheetDialogFragment");


                    }
                });

            }
        } else {
            // The row count changed, for example after a second user was added, so all rows are
            // rebuilt from the layout.
            splitContainer.removeAllViews();
            for (int i = 0; i < userList.size(); i++) {
                LayoutInflater inflater = LayoutInflater.from(AddExpenseActivity.this);
                View rows = inflater.inflate(R.layout.expense_split_item, splitContainer, false);
                TextView user_name = rows.findViewById(R.id.user_name);
                TextView amt = rows.findViewById(R.id.split_amount);
                final CheckBox cb = rows.findViewById(R.id.cb);
                user_name.setTypeface(typeface);
                user_name.setText(userNameFormatter.firstWord(((SplitUser) userList.get(i)).getName()));
                amt.setText(currencySymbol.getText().toString() + " " + utils2.formatMoney(new BigDecimal(((SplitUser) userList.get(i)).getSplitAmount()).toString()));
                if (((SplitUser) userList.get(i)).isSplit())
                    cb.setChecked(true);
                else
                    cb.setChecked(false);
                splitContainer.addView(rows);
                final int index = i;
                cb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same rule as for the rebound rows: a tap never leaves zero split
                        // participants.
                        if (countSplitUsers(paidList) <= 1) {


                            if (!((SplitUser) userList.get(index)).isSplit()) {
                                ((SplitUser) userList.get(index)).setSplit(true);
                            }

                            cb.setChecked(true);
                            recalculateSplit();

                        } else {
                            if (cb.isChecked()) {
                                ((SplitUser) userList.get(index)).setSplit(true);
                                recalculateSplit();
                            } else {
                                ((SplitUser) userList.get(index)).setSplit(false);
                                recalculateSplit();
                            }
                        }


                    }
                });

                rows.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("from", 43);
                        bundle.putString("userList", new AnalyticsTracker().toJson(paidList));
                        bundle.putString("shownCurrencyCode", currencyCode);
                        bundle.putBoolean("splitEqual",splitEqual);
                        bundle.putString("editType", "split");
                        if (amountEdit.getText().toString() != null && !amountEdit.getText().toString().isEmpty())
                            bundle.putString("totalAmount", amountEdit.getText().toString());
                        else
                            bundle.putString("totalAmount", "0.00");

                        new BaseBottomSheetDialogFragment();
                        BaseBottomSheetDialogFragment addActionSheet = new BaseBottomSheetDialogFragment();
                        addActionSheet.setArguments(bundle);
                        addActionSheet.setCancelable(true);
                        addActionSheet.show(getSupportFragmentManager(), "baseBottomsheetDialogFragment");


                    }
                });

            }
        }
    }

    /**
     * Paid counterpart of populateSplitViews. Rows in paidContainer show each user's paid amount
     * and isPaid checkbox; they are rebound when the counts match and rebuilt otherwise.
     */
    void populatePaidViews(ArrayList userList) {
        if (paidContainer.getChildCount() == userList.size()) {

            for (int i = 0; i < userList.size(); i++) {
                View rows = paidContainer.getChildAt(i);

                TextView user_name = rows.findViewById(R.id.user_name);
                TextView amt = rows.findViewById(R.id.split_amount);
                final CheckBox cb = rows.findViewById(R.id.cb);
                user_name.setText(userNameFormatter.firstWord(((SplitUser) userList.get(i)).getName()));
                amt.setText(currencySymbol.getText().toString() + " " + utils2.formatMoney(new BigDecimal(((SplitUser) userList.get(i)).getPaidAmount()).toString()));
                if (((SplitUser) userList.get(i)).isPaid())
                    cb.setChecked(true);
                else
                    cb.setChecked(false);
                final int index = i;
                cb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A tap cannot leave zero payers: with one payer the box is forced back to
                        // checked, so distributePaid gets a nonzero divisor from this path.
                        if (countPaidUsers(paidList) <= 1) {


                            if (!((SplitUser) userList.get(index)).isPaid()) {
                                ((SplitUser) userList.get(index)).setPaid(true);
                            }
                            cb.setChecked(true);
                        } else {
                            if (cb.isChecked()) {
                                ((SplitUser) userList.get(index)).setPaid(true);
                            } else {
                                ((SplitUser) userList.get(index)).setPaid(false);
                            }

                        }
                        // amountChanged is set so that recalculatePaid spreads the total equally
                        // over the new set of payers, replacing any amounts that came from the
                        // paid sheet.
                        amountChanged = true;
                        recalculatePaid();

                        // Two or more payers force the split switch on and lock it. Dropping back
                        // to one payer turns it off, which runs splitCheckListener's off path if
                        // it was on, and unlocks it.
                        if (countPaidUsers(paidList) > 1) {
                            if (!splitSwitch.isChecked()) {
                                splitSwitch.setChecked(true);
                            }
                            splitSwitch.setClickable(false);
                        } else {
                            splitSwitch.setChecked(false);
                            splitSwitch.setClickable(true);
                        }
                    }
                });

                // A row tap opens the editor sheet with editType paid. Unlike the split rows, it
                // sends no splitEqual value.
                rows.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        paidError.setVisibility(View.GONE);
                        Bundle bundle = new Bundle();
                        bundle.putInt("from", 43);
                        bundle.putString("userList", new AnalyticsTracker().toJson(paidList));
                        bundle.putString("shownCurrencyCode", currencyCode);
                        bundle.putString("editType", "paid");
                        if (amountEdit.getText().toString() != null && !amountEdit.getText().toString().isEmpty())
                            bundle.putString("totalAmount", amountEdit.getText().toString());
                        else
                            bundle.putString("totalAmount", "0.00");

                        new BaseBottomSheetDialogFragment();
                        BaseBottomSheetDialogFragment addActionSheet = new BaseBottomSheetDialogFragment();
                        addActionSheet.setArguments(bundle);
                        addActionSheet.setCancelable(true);
                        addActionSheet.show(getSupportFragmentManager(), "baseBottomsheetDialogFragment");


                    }
                });

            }

        } else {
            paidContainer.removeAllViews();
            for (int i = 0; i < userList.size(); i++) {
                LayoutInflater inflater = LayoutInflater.from(AddExpenseActivity.this);
                View rows = inflater.inflate(R.layout.expense_split_item, paidContainer, false);
                TextView user_name = rows.findViewById(R.id.user_name);
                TextView amt = rows.findViewById(R.id.split_amount);

                final CheckBox cb = rows.findViewById(R.id.cb);
                user_name.setTypeface(typeface);
                user_name.setText(userNameFormatter.firstWord(((SplitUser) userList.get(i)).getName()));
                amt.setText(currencySymbol.getText().toString() + " " + utils2.formatMoney(new BigDecimal(((SplitUser) userList.get(i)).getPaidAmount()).toString()));
                if (((SplitUser) userList.get(i)).isPaid())
                    cb.setChecked(true);
                else
                    cb.setChecked(false);
                paidContainer.addView(rows);

                final int index = i;
                cb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (countPaidUsers(paidList) <= 1) {
                            if (!((SplitUser) userList.get(index)).isPaid()) {
                                ((SplitUser) userList.get(index)).setPaid(true);
                            }
                            cb.setChecked(true);
                        } else {
                            if (cb.isChecked()) {
                                ((SplitUser) userList.get(index)).setPaid(true);
                            } else {
                                ((SplitUser) userList.get(index)).setPaid(false);
                            }

                        }
                        amountChanged = true;
                        recalculatePaid();

                        if (countPaidUsers(paidList) > 1) {
                            if (!splitSwitch.isChecked()) {
                                splitSwitch.setChecked(true);
                            }
                            splitSwitch.setClickable(false);
                        } else {
                            splitSwitch.setChecked(false);
                            splitSwitch.setClickable(true);
                        }
                    }
                });

                rows.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        paidError.setVisibility(View.GONE);
                        Bundle bundle = new Bundle();
                        bundle.putInt("from", 43);
                        bundle.putString("userList", new AnalyticsTracker().toJson(paidList));
                        bundle.putString("shownCurrencyCode", currencyCode);
                        bundle.putString("editType", "paid");
                        if (amountEdit.getText().toString() != null && !amountEdit.getText().toString().isEmpty())
                            bundle.putString("totalAmount", amountEdit.getText().toString());
                        else
                            bundle.putString("totalAmount", "0.00");
                        new BaseBottomSheetDialogFragment();
                        BaseBottomSheetDialogFragment addActionSheet = new BaseBottomSheetDialogFragment();
                        addActionSheet.setArguments(bundle);
                        addActionSheet.setCancelable(true);
                        addActionSheet.show(getSupportFragmentManager(), "baseBottomsheetDialogFragment");


                    }
                });


            }

        }
    }

    /**
     * Input filter for the amount. DigitsKeyListener, with sign off and decimal on, allows only
     * digits and a dot. This class then rejects edits that would leave more than maxDecimals
     * characters after the dot. Returning an empty string drops the edit; returning the text keeps
     * it.
     */
    public class AmountInputFilter extends DigitsKeyListener {

        private int maxDecimals = 2;

        public AmountInputFilter() {
            super(false, true);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // let super filter first
            final CharSequence filtered = super.filter(source, start, end, dest, dstart, dend);

            // if the super filter returned a replacement, continue on that result
            if (filtered != null) {
                source = filtered;
                start = 0;
                end = filtered.length();
            }

            int destLen = dest.length();

            // nothing to insert
            final int len = end - start;
            // Deletions insert nothing and are let through unchanged; a replacement of "" from the
            // base filter ends up here too and is dropped.
            if (0 == len)
                return source;

            // a dot before the insertion point: limit the digits after it
            for (int i = 0; i < dstart; ++i) {
                if ('.' == dest.charAt(i)) {

                    // The characters already after the dot plus the inserted length must stay
                    // within maxDecimals. Example: dest 12.3 has its dot at index 2; typing 4 at
                    // the end gives 4 - 3 + 1 = 2, which is kept, and another digit gives 3, which
                    // is dropped.
                    return (destLen - (i + 1)) + len <= maxDecimals
                            ? new SpannableStringBuilder(source, start, end)
                            : "";
                }
            }

            // search for a dot in the inserted text and check the decimals after it
            for (int i = start; i < end; ++i) {
                // When the inserted text brings the dot, the characters after it in the insertion
                // plus the text right of dend must fit. Example: typing a dot at position 2 of
                // 1234 leaves 34, two digits, which is kept; at position 1 it would leave 234 and
                // is dropped.
                if ('.' == source.charAt(i)) {
                    i++;
                    return (destLen - (dend)) + (end - i) <= maxDecimals
                            ? new SpannableStringBuilder(source, start, end)
                            : "";
                }
            }
            return new SpannableStringBuilder(source, start, end);
        }

    }


    /**
     * Handles the contact picked in AddFriendActivity. It becomes the second user, marked as owing
     * and not paying, and replaces any earlier second user.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ADD_USER) {
            if (resultCode == RESULT_OK) {
                String name = data.getExtras().getString("name");
                String mobile_number = data.getExtras().getString("number");
                otherUserId = mobile_number;

                SplitUser s = new SplitUser();
                s.setName(name);
                s.setPaidAmount("0.00");
                s.setSplitAmount("0.00");
                s.setPaid(false);
                s.setSplit(true);
                s.setUserId(mobile_number);
                if (paidList != null) {
                    if (paidList.size() > 1)
                        paidList.remove(1);
                    paidList.add(s);
                    // If nobody is marked paid, the first user becomes the payer, so
                    // distributePaid divides by at least one.
                    if (countPaidUsers(paidList) == 0)
                        ((SplitUser) paidList.get(0)).setPaid(true);
                }
                splittingLayout.setVisibility(View.VISIBLE);
                updateCurrencySymbol();
                refreshPayerList(true);


                recalculatePaid();
                recalculateSplit();
                // existedName is cleared first and refilled only when the result carries a status
                // extra.
                String status = "";
                existedName = "";

                if (data.getExtras() != null)
                    if (data.getExtras().containsKey("status")) {
                        status = data.getExtras().getString("status");
                        existedName = data.getExtras().getString("existed_name");
                    }

            }
        }
    }

    /**
     * Sets the four change flags and returns whether any of them is set; outside edit mode all
     * stay false. The description is compared ignoring case, so an edit that changes only letter
     * case does not count. The currency is compared when one is set. Paid and split amounts are
     * compared per index against originalList through parseCents.
     */
    boolean hasChanges(){
        paidChanged = false;
        splitChanged = false;
        descChanged = false;
        currencyChanged = false;
        if(isExpenseEditing || isSettleEditing){
            if(settlement!=null){
                if(settlement.getDesc()!=null){
                    if(!settlement.getDesc().equalsIgnoreCase(descEdit.getText().toString()))
                        descChanged = true;
                }else{
                    descChanged = false;
                }

                if(!currencyCode.isEmpty()){
                    if(!settlement.getCurrencyCode().equals(currencyCode.trim()))
                        currencyChanged = true;
                }
                // The loop runs over originalList's size, so paidList must hold at least that many
                // users, in the same order.
                for(int i=0;i<originalList.size();i++){
                    int oldPaid = utils2.parseCents(((SplitUser)originalList.get(i)).getPaidAmount());
                    int newPaid = utils2.parseCents(((SplitUser)paidList.get(i)).getPaidAmount());
                    int oldSplit = utils2.parseCents(((SplitUser)originalList.get(i)).getSplitAmount());
                    int newSplit = utils2.parseCents(((SplitUser)paidList.get(i)).getSplitAmount());
                    if(!paidChanged){
                        if(oldPaid!=newPaid){
                            paidChanged=true;
                        }
                    }
                    if(!splitChanged){
                        if(oldSplit!=newSplit){
                            splitChanged=true;
                        }
                    }
                }
            }
        }

        return descChanged || currencyChanged || paidChanged || splitChanged;
    }

    /**
     * Back first closes an open currency list. While a request is running, shown by the progress
     * bar, the screen stays and a toast is shown. Otherwise the default behaviour runs.
     */
    @Override
    public void onBackPressed() {
        if(getSupportFragmentManager().findFragmentByTag("currency_listing_fragment")!=null){
            closeCurrencyList();
        }else
        if (progressBar.getVisibility() == View.VISIBLE) {
            if (isExpenseEditing || isSettleEditing) {
                Toast.makeText(AddExpenseActivity.this, "Updating Record", Toast.LENGTH_SHORT).show();
            } else
                Toast.makeText(AddExpenseActivity.this, "Creating Record", Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.close:
                // Taps within 700 ms of the last accepted tap are ignored here; the other buttons
                // use a 1000 ms window.
                if (SystemClock.elapsedRealtime() - lastClickTime < 700) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                onBackPressed();
                break;
            case R.id.editUserLayout: {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                userError.setVisibility(View.GONE);
                Intent i = new Intent(AddExpenseActivity.this, AddFriendActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("showConfirmSuccess",false);
                bundle.putBoolean("showAddedUsers",true);
                i.putExtras(bundle);
                startActivityForResult(i, ADD_USER);
                break;
            }
            case R.id.editPaidUserLayout:
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                paidError.setVisibility(View.GONE);
                Bundle bundle = new Bundle();
                bundle.putInt("from", 43);
                bundle.putString("userList", new AnalyticsTracker().toJson(paidList));
                bundle.putString("shownCurrencyCode", currencyCode);
                bundle.putString("editType", "paid");
                if (amountEdit.getText().toString() != null && !amountEdit.getText().toString().isEmpty())
                    bundle.putString("totalAmount", amountEdit.getText().toString());
                else
                    bundle.putString("totalAmount", "0.00");

                new BaseBottomSheetDialogFragment();
                BaseBottomSheetDialogFragment addActionSheet = new BaseBottomSheetDialogFragment();
                addActionSheet.setArguments(bundle);
                addActionSheet.setCancelable(true);
                addActionSheet.show(getSupportFragmentManager(), "baseBottomsheetDialogFragment");
                break;
            // Proceed: hides all error labels, validates, and then either shows the matching error
            // or sends a create or update request.
            case R.id.proceed_button:
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                userError.setVisibility(View.GONE);
                amountError.setVisibility(View.GONE);
                descError.setVisibility(View.GONE);
                splitError.setVisibility(View.GONE);
                paidError.setVisibility(View.GONE);

                // The errors were hidden first, so only the current validation result is shown.
                int state = validateInput();
                if (state == 0) {
                    // On every valid form, hasChanges runs first in this condition and fills the
                    // flags that the update methods read. An edit with no changes stops here with
                    // a snackbar.
                    if((!hasChanges())&&(isSettleEditing || isExpenseEditing)){
                        showSnackbar(coordinatorLayout2, "Nothing edited.", 3, -1);
                        return;
                    }
                    // A hidden proceed button means a request is already running, so a second
                    // submit is not started.
                    if(proceedButton.getVisibility() == View.VISIBLE) {
                        // New entries are stopped with the upgrade sheet while promoType is -1;
                        // edits skip this check.
                        if (!isExpenseEditing && !isSettleEditing && promoType == -1) {
                            showUpgradeDialog(promoType,false,"");
                            return;
                        }
                        // Until the response arrives, the button stays hidden, the progress bar is
                        // shown and fragmentContainer is visible; the response handlers restore
                        // them.
                        proceedButton.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                        fragmentContainer.setVisibility(View.VISIBLE);
                        if (!isExpenseEditing && !isSettleEditing) {
                            // With the switch off the entry is a one-way payment, so exactly one
                            // of the two users must be marked paid. The unpaid user's id is passed
                            // first and the payer's id second. If both users or neither paid, a
                            // generic error snackbar is shown instead.
                            if (!splitSwitch.isChecked()) {
                                String payee = "", payer = "";
                                if (((SplitUser) paidList.get(0)).isPaid() && !((SplitUser) paidList.get(1)).isPaid()) {
                                    payee = ((SplitUser) paidList.get(1)).getUserId();
                                    payer = ((SplitUser) paidList.get(0)).getUserId();
                                } else if (!((SplitUser) paidList.get(0)).isPaid() && ((SplitUser) paidList.get(1)).isPaid()) {
                                    payee = ((SplitUser) paidList.get(0)).getUserId();
                                    payer = ((SplitUser) paidList.get(1)).getUserId();
                                }
                                if (!payee.isEmpty() && !payer.isEmpty()) {
                                    try {
                                        submitSettlement(payee, payer);
                                    } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException | IOException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    showSnackbar(coordinatorLayout2, getResources().getString(R.string.errorSubHeading), 1, -1);
                                }
                            } else {
                                // With the switch on, the full per-user paid and split amounts are
                                // sent as an expense.
                                try {
                                    submitExpense();
                                } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException | IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // Editing makes the same choice between settlement and expense, using
                            // update calls for the stored uid.
                            if (!splitSwitch.isChecked()) {
                                String payee = "", payer = "";
                                if (((SplitUser) paidList.get(0)).isPaid() && !((SplitUser) paidList.get(1)).isPaid()) {
                                    payee = ((SplitUser) paidList.get(1)).getUserId();
                                    payer = ((SplitUser) paidList.get(0)).getUserId();
                                } else if (!((SplitUser) paidList.get(0)).isPaid() && ((SplitUser) paidList.get(1)).isPaid()) {
                                    payee = ((SplitUser) paidList.get(0)).getUserId();
                                    payer = ((SplitUser) paidList.get(1)).getUserId();
                                }

                                if (!payee.isEmpty() && !payer.isEmpty()) {
                                    try {
                                        updateSettlement(payee, payer);
                                    } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException | IOException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    showSnackbar(coordinatorLayout2, getResources().getString(R.string.errorSubHeading), 1, -1);
                                }

                            } else {
                                try {
                                    updateExpense();
                                } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException | IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } else if (state == -1) {
                    // The codes -1 and -5 show the same amount message.
                    utils2.shakeView(amountError);
                    amountError.setVisibility(View.VISIBLE);
                    amountError.setText("Enter a Valid Amount");

                }else if (state == -5) {
                    utils2.shakeView(amountError);
                    amountError.setVisibility(View.VISIBLE);
                    amountError.setText("Enter a Valid Amount");

                } else if (state == -2) {
                    utils2.shakeView(descError);
                    descError.setVisibility(View.VISIBLE);
                    descError.setText("Enter Comments - Minimum 3 Characters");

                } else if (state == -3) {
                    utils2.shakeView(userError);
                    userError.setVisibility(View.VISIBLE);
                    userError.setText("Please Select a Friend");

                } else if (state == 1) {
                    utils2.shakeView(splitError);
                    splitError.setVisibility(View.VISIBLE);
                    splitError.setText("Split Amount must be equal to the Total Amount");

                } else if (state == 2) {
                    utils2.shakeView(paidError);
                    paidError.setVisibility(View.VISIBLE);
                    paidError.setText("Paid Amount must be equal to the Total Amount");

                }
                break;
            case R.id.rs:
                // The currency picker opens as a fragment in fragmentContainer; closeCurrencyList
                // or the back button removes it.
                showFragment(new CurrencyListingFragment(),"currency_listing_fragment");
                break;
            case R.id.splitting_cb:

                if (!splitSwitch.isClickable()) {
                    showSnackbar(coordinatorLayout2, "Multiple Payers are there", 1,-1);
                }

                break;
            case R.id.splitting_cb_title:

                    // Tapping the title toggles the switch the same way tapping the switch does,
                    // unless multiple payers have locked it.
                    if (splitSwitch.isClickable()) {
                        if(splitSwitch.isChecked()){
                            splitSwitch.setChecked(false);
                        }else{
                            splitSwitch.setChecked(true);
                        }
                      }else {
                        showSnackbar(coordinatorLayout2, "Multiple Payers are there", 1, -1);
                    }
                break;
            case R.id.frameLayout:
                break;
            default:
                break;
        }
    }

    /**
     * Sends a new expense with a fresh uid, the description, the currency and both users' amounts.
     * The own user's amounts go in userSplit without an id, and the second user's amounts go in
     * paidSplits with its id. AddExpenseCallback receives the response together with the uid.
     */
    public void submitExpense() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        RetrofitInterface retrofit = ApiClient.createApi(AddExpenseActivity.this.getApplicationContext(), "");

        String uid = utils2.generateUid();
        AddExpenseReq addExpenseReq = new AddExpenseReq();
        addExpenseReq.setDesc(descEdit.getText().toString());
        addExpenseReq.setCurrencyCode(currencyCode);
        addExpenseReq.setUid(uid);
        // A first_trans extra of 1 forces the first-transaction flag and 2 clears it. Any other
        // value, including an absent key that Bundle.getInt reads as 0, falls back to whether any
        // stored settlement involves the second user.
        if(getIntent().getExtras()!=null){
            int first_trans = getIntent().getExtras().getInt("first_trans");
            if(first_trans==1) {
                addExpenseReq.setFirst_trans(1);
            }else
            if (first_trans==2) {
                addExpenseReq.setFirst_trans(0);
            }else if (countSettlements(((SplitUser) paidList.get(1)).getUserId()) == 0) {
                addExpenseReq.setFirst_trans(1);
            } else
                addExpenseReq.setFirst_trans(0);
        } else if (countSettlements(((SplitUser) paidList.get(1)).getUserId()) == 0) {
            addExpenseReq.setFirst_trans(1);
        } else
            addExpenseReq.setFirst_trans(0);
        // userExpProgFirstRec is 1 only while the own user has created no settlement or split
        // object yet; see getFirstTransFlag.
        int userExpProgFirstRec = getFirstTransFlag();
        addExpenseReq.setUserExpProgFirstRec(userExpProgFirstRec);
        GetExpensesSettl getExpensesSettl = new GetExpensesSettl();
        GetExpensesSettl.UserPaidSplitObjRes upso = getExpensesSettl.new UserPaidSplitObjRes();
        upso.setSplitAm(((SplitUser) paidList.get(0)).getSplitAmount());
        upso.setPaidAm(((SplitUser) paidList.get(0)).getPaidAmount());
        addExpenseReq.setUserSplit(upso);

        GetExpensesSettl.UserPaidSplitObjRes upso2 = getExpensesSettl.new UserPaidSplitObjRes();
        upso2.setUser_id(((SplitUser) paidList.get(1)).getUserId());
        upso2.setSplitAm(((SplitUser) paidList.get(1)).getSplitAmount());
        upso2.setPaidAm(((SplitUser) paidList.get(1)).getPaidAmount());
        addExpenseReq.getPaidSplits().add(upso2);


        retrofit.post_Add_Expense(addExpenseReq).enqueue(new AddExpenseCallback(AddExpenseActivity.this, uid));
    }

    /**
     * Sends a one-way payment. onClick passes the non-payer's id first and the payer's id second,
     * and only the other user's id is sent. When the first argument is the own id, to is blank and
     * by holds the second argument; otherwise to holds the first argument and by is blank. The
     * first-transaction flag is chosen the same way as in submitExpense.
     */
    public void submitSettlement(String payer, String payee) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        String user_id = (String) app3.customPrefs.getString("mobile_no", "");
        RetrofitInterface retrofit = ApiClient.createApi(AddExpenseActivity.this.getApplicationContext(), "");
        String uid = utils2.generateUid();

        int isFirstTrans = 0;

        if (getIntent().getExtras() != null) {
            int first_trans = getIntent().getExtras().getInt("first_trans");
            if (first_trans == 1) {
                isFirstTrans = 1;
            } else if (first_trans == 2) {
                isFirstTrans = 0;
            } else if (countSettlements(((SplitUser) paidList.get(1)).getUserId()) == 0) {
                isFirstTrans = 1;
            } else
                isFirstTrans = 0;
        } else if (countSettlements(((SplitUser) paidList.get(1)).getUserId()) == 0) {
            isFirstTrans = 1;
        } else
            isFirstTrans = 0;

        String payee2 = "";
        String payer2 = "";
        // Example: when the own user paid, onClick passes (other, own); other is not the own id,
        // so to=other and by is empty. When the other user paid, it passes (own, other), so to is
        // empty and by=other.
        if (payer.equals(user_id)) {
            payer2 = "";
            payee2 = payee;
        } else {
            payer2 = payer;
            payee2 = "";
        }

        // The amount goes out as the trimmed text from the field, for example 123.45.
        String amtDecimal = amountEdit.getText().toString().trim();
        AddSettlement ads = new AddSettlement();
        ads.setTo(payer2);
        ads.setBy(payee2);
        ads.setCurrencyCode(currencyCode);
        ads.setAmount(amtDecimal);
        ads.setUid(uid);
        ads.setDesc(descEdit.getText().toString().trim());
        ads.setFirst_trans(isFirstTrans);
        int userExpProgFirstRec = getFirstTransFlag();
        ads.setUserExpProgFirstRec(userExpProgFirstRec);
        ads.setClosed(0);
        ads.setLastUpdatedTs("");

        // SubmitSettlementCallback receives the uid, the own id, the amount text and both ids so
        // it can handle the response.
        retrofit.post_Add_Settlement(ads).enqueue(new SubmitSettlementCallback(AddExpenseActivity.this, uid, user_id, amtDecimal, payer, payee));
    }

    /**
     * Returns 1 while no stored ExpenseSettlementObj has settlCreatedBy equal to the own id and no
     * SplitObj has createdBy equal to it. Once such a record is found, the userExpProgFirstRec
     * preference is set to 0, and later calls return 0 without querying Realm. Until then, the
     * preference default of -1 keeps the check running.
     */
    public int getFirstTransFlag() {
        if (app3.prefs.getInt("userExpProgFirstRec", -1) != 0) {
            String user_id = (String) app3.customPrefs.getString("mobile_no", "");
            ExpenseSettlementObj settlementObjs = (ExpenseSettlementObj) realm.where(ExpenseSettlementObj.class).equalTo("settlCreatedBy", user_id).findFirst();
            SplitObj splitObj = (SplitObj) realm.where(SplitObj.class).equalTo("createdBy", user_id).findFirst();
            if (settlementObjs == null && splitObj == null) {
                return 1;
            } else {
                app3.prefs.edit().putInt("userExpProgFirstRec", 0).apply();
            }
        }
        return 0;
    }

    /**
     * Chooses the currency for a new entry: the most recent record by timeAt with the other user
     * that the own user created and that is not closed. It falls back to utils2.getDefaultCurrency
     * when there is no such record or no other user, then shows that currency's symbol.
     */
    public void updateCurrencySymbol() {
        String ownId = (String) app3.customPrefs.getString("mobile_no", "");
        if (otherUserId != null && !otherUserId.isEmpty()) {
            ExpenseSettlementObj settlObj = (ExpenseSettlementObj) realm.where(ExpenseSettlementObj.class)
                    .beginGroup().equalTo("to", otherUserId).or().equalTo("by", otherUserId).endGroup()
                    .beginGroup().equalTo("splitObj.createdBy", ownId).or().equalTo("settlCreatedBy", ownId).endGroup()
                    .not().equalTo("closed", 1).sort("timeAt", Sort.DESCENDING)
                    .findFirst();
            if (settlObj != null) {
                currencyCode = settlObj.getCurrencyCode();
            } else
                currencyCode = utils2.getDefaultCurrency(app3);
        } else
            currencyCode = utils2.getDefaultCurrency(app3);
        String currencySymbolStr = Currency.getInstance(currencyCode).getSymbol();
        currencySymbol.setText(currencySymbolStr);
    }

    /**
     * Sends an update for the uid extra that carries only what hasChanges flagged: the currency,
     * the trimmed description, and both users' paid and split amounts when either column changed.
     */
    public void updateExpense() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        RetrofitInterface retrofit = ApiClient.createApi(AddExpenseActivity.this.getApplicationContext(), "");
        ExpenseDataReq editExpenseReq = new ExpenseDataReq();
        if(getIntent().getExtras()!=null){
                  editExpenseReq.setUid(getIntent().getExtras().getString("uid"));
        }
        if(currencyChanged){
            editExpenseReq.setCurrencyCode(currencyCode);
        }
        if(descChanged)
            editExpenseReq.setDesc(descEdit.getText().toString().trim());

        if(paidChanged || splitChanged){
            GetExpensesSettl getExpensesSettl = new GetExpensesSettl();
            GetExpensesSettl.UserPaidSplitObjRes upso = getExpensesSettl.new UserPaidSplitObjRes();
            upso.setSplitAm(((SplitUser) paidList.get(0)).getSplitAmount());
            upso.setPaidAm(((SplitUser) paidList.get(0)).getPaidAmount());
            editExpenseReq.setUserSplit(upso);

            GetExpensesSettl.UserPaidSplitObjRes upso2 = getExpensesSettl.new UserPaidSplitObjRes();
            upso2.setUser_id(((SplitUser) paidList.get(1)).getUserId());
            upso2.setSplitAm(((SplitUser) paidList.get(1)).getSplitAmount());
            upso2.setPaidAm(((SplitUser) paidList.get(1)).getPaidAmount());
            editExpenseReq.getPaidSplits().add(upso2);
        }

        retrofit.post_Update_Expense(editExpenseReq).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    // When success is 1, the returned record is written to Realm asynchronously.
                    // The button and progress bar are restored only in the transaction callbacks,
                    // after the write finishes or fails.
                    if (((UpdExpenseSettleObjRes) response.body()).getSuccess() == 1) {

                        String del_by = ((UpdExpenseSettleObjRes) response.body()).getExpenseSettleObj().getDelBy();
                        realm.executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                utils2.saveSettlement(getApplicationContext(),realm,((UpdExpenseSettleObjRes) response.body()).getExpenseSettleObj());
                            }
                        }, new Realm.Transaction.OnSuccess() {
                            @Override
                            public void onSuccess() {
                                // A non-empty delBy on the returned record leads to the message
                                // that a deleted record can't be edited. Otherwise the result
                                // sheet opens for the uid.
                                if (del_by != null && !del_by.isEmpty()) {
                                    if (proceedButton != null && progressBar != null) {
                                        proceedButton.setVisibility(View.VISIBLE);
                                        progressBar.setVisibility(View.GONE);
                                        fragmentContainer.setVisibility(View.GONE);
                                    }
                                    showSnackbar(coordinatorLayout, "Deleted record can't be edited.", 1, -1);
                                } else {
                                    if (proceedButton != null && progressBar != null) {
                                        proceedButton.setVisibility(View.VISIBLE);
                                        progressBar.setVisibility(View.GONE);
                                        fragmentContainer.setVisibility(View.GONE);
                                    }
                                    showSettlementDialog(false, true, getIntent().getExtras().getString("uid"));
                                }
                            }
                        }, new Realm.Transaction.OnError() {
                            // If the local write fails, the message still depends on delBy: the
                            // deleted-record message or the generic error.
                            @Override
                            public void onError(Throwable error) {
                                if (del_by != null && !del_by.isEmpty()) {
                                    if (proceedButton != null && progressBar != null) {
                                        proceedButton.setVisibility(View.VISIBLE);
                                        progressBar.setVisibility(View.GONE);
                                        fragmentContainer.setVisibility(View.GONE);
                                    }
                                    showSnackbar(coordinatorLayout, "Deleted record can't be edited.", 1, -1);
                                } else {
                                    if (proceedButton != null && progressBar != null) {
                                        proceedButton.setVisibility(View.VISIBLE);
                                        progressBar.setVisibility(View.GONE);
                                        fragmentContainer.setVisibility(View.GONE);
                                    }
                                    showSnackbar(coordinatorLayout, getResources().getString(R.string.errorSubHeading), 1, -1);
                                }
                            }
                        });


                    } else {
                        // A success value other than 1, an HTTP error or a network failure all
                        // restore the button and show an error snackbar.
                        if (proceedButton != null && progressBar != null) {
                            proceedButton.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            fragmentContainer.setVisibility(View.GONE);
                        }
                        showSnackbar(coordinatorLayout, getResources().getString(R.string.errorSubHeading), 1, -1);
                    }
                } else {
                    if (proceedButton != null && progressBar != null) {
                        proceedButton.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        fragmentContainer.setVisibility(View.GONE);
                    }
                    showSnackbar(coordinatorLayout, getResources().getString(R.string.errorSubHeading), 1, -1);
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                if (proceedButton != null && progressBar != null) {
                    proceedButton.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    fragmentContainer.setVisibility(View.GONE);
                }
                showSnackbar(coordinatorLayout, errorSubMessage(t), 1, -1);
            }
        });


    }

    /**
     * Update counterpart of submitSettlement for the uid extra, with the same argument order and
     * the same to and by mapping. The description, currency and amount are sent as empty strings
     * unless hasChanges flagged them; the amount counts as changed when the paid or split amounts
     * differ from the loaded values.
     */
    public void updateSettlement(String payer, String payee) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        String user_id = (String) app3.customPrefs.getString("mobile_no", "");
        RetrofitInterface retrofit = ApiClient.createApi(AddExpenseActivity.this.getApplicationContext(), "");
        String uid = getIntent().getExtras().getString("uid");

        String payee2 = "";
        String payer2 = "";
        if (payer.equals(user_id)) {
            payer2 = "";
            payee2 = payee;
        } else {
            payer2= payer;
            payee2 = "";
        }
        String desc = "", currCode = "", amount = "";
        if(descChanged)
            desc = descEdit.getText().toString().trim();
        if(currencyChanged)
            currCode = currencyCode;
        if(paidChanged || splitChanged)
            amount = amountEdit.getText().toString().trim();
        retrofit.post_Update_Settlement(uid, currCode, payer2, payee2, amount,desc).enqueue(new UpdateSettlementCallback(AddExpenseActivity.this, uid));

    }


    /**
     * Animates v from its measured height down to zero over 200 ms and sets it GONE at the end.
     * The measure uses the parent's width exactly and an unspecified height, so the full content
     * height is known. Collapsing secondlayout clears secondLayoutExpanded so that expand can run
     * again.
     */
    public void collapse(final View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, 0));
        final int initialHeight = v.getMeasuredHeight();
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(200);
        v.startAnimation(a);
        if(v.getId()==R.id.secondlayout)
            secondLayoutExpanded = false;
    }

    /**
     * Hides the soft keyboard on every touch while some view has focus, then dispatches the event
     * as usual, so taps still reach their targets.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View view = getCurrentFocus();
        if(view!=null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Reverse of collapse: measures the target height, starts from 1 px, grows over 200 ms and
     * ends at WRAP_CONTENT so later content changes can resize the view. For secondlayout, a
     * repeat call while already expanded returns at once, which keeps the amount watcher from
     * restarting the animation on every keystroke.
     */
    public void expand(final View v) {
        if(secondLayoutExpanded && v.getId()==R.id.secondlayout)
            return;
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, 0));
        final int targetHeight = v.getMeasuredHeight();
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(200);
        v.startAnimation(a);
        if(v.getId()==R.id.secondlayout)
            secondLayoutExpanded = true;
    }

    /**
     * Receives the list edited in the paid or split sheet, optionally with a new total, and makes
     * it the working list. The watcher is detached while the total is set, so the new text does
     * not start an equal redistribution.
     */
    @Override
    public void onExpenseResult(String from, String amountText, boolean updateAmount, ArrayList arrayList) {
        if(from.equals("paid")){
            // Clearing amountChanged keeps the sheet's paid amounts, so recalculatePaid only
            // redraws the rows. Two or more payers lock the split switch on, as in the paid
            // checkbox handler.
            amountChanged = false;
            if(updateAmount) {
                amountEdit.removeTextChangedListener(amountWatcher);
                amountEdit.setText(amountText);
                amountEdit.addTextChangedListener(amountWatcher);
            }
            // clear() empties the previous list object before paidList is pointed at the list from
            // the sheet.
            paidList.clear();
            paidList = arrayList;
            recalculatePaid();
            recalculateSplit();
            if(countPaidUsers(paidList)>=2){
                if(!splitSwitch.isChecked()){
                    splitSwitch.setChecked(true);
                }
                splitSwitch.setClickable(false);
            }else{
                splitSwitch.setChecked(false);
                splitSwitch.setClickable(true);
            }
        }else
        if(from.equals("split")){
            // Clearing splitEqual keeps the sheet's split amounts when recalculateSplit runs, as
            // long as the switch is on and more than one user is splitting.
            splitEqual = false;
            if(updateAmount){
                amountEdit.removeTextChangedListener(amountWatcher);
                amountEdit.setText(amountText);
                amountEdit.addTextChangedListener(amountWatcher);
            }
            paidList.clear();
            paidList = arrayList;
            recalculatePaid();
            recalculateSplit();
        }
    }


    /**
     * Shows the container and replaces its content with the given fragment under tag.
     * commitAllowingStateLoss lets the commit go through even after the activity state has been
     * saved.
     */
    public void showFragment(Fragment fragment,String tag) {
        fragmentContainer.setVisibility(View.VISIBLE);
        FragmentTransaction usersListFragTransaction = getSupportFragmentManager().beginTransaction();
        usersListFragTransaction.replace(R.id.frameLayout, fragment,tag);
        usersListFragTransaction.commitAllowingStateLoss();
    }

    /**
     * Removes the currency list, hides its container and restores the status bar colour set in
     * onCreate. With no list showing, it goes straight to the superclass back behaviour and skips
     * this class's onBackPressed checks.
     */
    public void closeCurrencyList() {
        Fragment fr = getSupportFragmentManager().findFragmentByTag("currency_listing_fragment");
        if (fr != null) {
            getSupportFragmentManager().beginTransaction().remove(fr).commit();
            fragmentContainer.setVisibility(View.GONE);
            getWindow().setStatusBarColor(Color.parseColor("#ddf1ff"));
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Leaves the screen after an entry is handled. For a new entry while promoType is -1, it opens
     * ApplyPromoCodeActivity with the membership plans; otherwise it opens the chat with the other
     * user, unless that chat launched this screen. finish runs on every path.
     */
    public void openPromoOrChat() {
        if(!isExpenseEditing && !isSettleEditing && promoType==-1){
            Intent myIntent = new Intent(AddExpenseActivity.this, ApplyPromoCodeActivity.class);
            Bundle args = new Bundle();
            args.putInt("promo_type", 170);
            args.putString("memship_plans_list", new AnalyticsTracker().toJson(membershipPlans));
            myIntent.putExtras(args);
            startActivity(myIntent);
            overridePendingTransition(0, 0);
        } else if (!lastAct.equals("ExpenseUserChat")) {
            Intent myIntent = new Intent(AddExpenseActivity.this, ExpenseUserChatActivity.class);

            Bundle args = new Bundle();
            args.putString("other_user_id", otherUserId);

            myIntent.putExtras(args);

            startActivity(myIntent);
            overridePendingTransition(0, 0);
        }
        finish();
    }

    /**
     * Stores a currency code chosen elsewhere. Clearing amountChanged keeps the current paid
     * amounts on the next recalculatePaid.
     */
    public void setCurrencyCode(String code) {
        amountChanged = false;
        currencyCode = code;
    }

    /**
     * Shows the shared baseBottomSheet as a non-cancelable result sheet with the uid and both user
     * ids, unless isBottomSheetShown reports that a sheet is already showing. The check is needed
     * because every call reuses the same sheet instance.
     */
    public void showSettlementDialog(boolean isVerified, boolean isSaved, String expId) {
        if(!isBottomSheetShown()) {
            Bundle bundle = new Bundle();
            bundle.putInt("from", 46);
            bundle.putBoolean("is_expense", isSaved);
            bundle.putBoolean("created", isVerified);
            bundle.putString("uid",expId);
            bundle.putString("other_user_id", otherUserId);
            bundle.putString("own_user_id", ownUserId);

            baseBottomSheet.setArguments(bundle);
            baseBottomSheet.setCancelable(false);
            baseBottomSheet.show(getSupportFragmentManager(), baseBottomSheet.getTag());
        }
    }

    /**
     * Shows the same shared sheet with the membership arguments, again only when no sheet is
     * showing. notBoughtExpired is set to 1 on each call before being passed in the bundle.
     */
    public void showUpgradeDialog(int notBought, boolean expired, String settlementId) {
        if(!isBottomSheetShown()) {
            notBoughtExpired = 1;
            Bundle bundle = new Bundle();
            bundle.putInt("from", 46);
            bundle.putInt("mem_validity", notBought);
            bundle.putInt("notBought_expired", notBoughtExpired);
            bundle.putString("uid", settlementId);

            baseBottomSheet.setArguments(bundle);
            baseBottomSheet.setCancelable(false);
            baseBottomSheet.show(getSupportFragmentManager(), baseBottomSheet.getTag());
        }
    }
}
