/*
 * Lets the user divide a bill's total among people, either as what each one paid or as each one's
 * share, depending on the "paid" or "split" edit type passed in the arguments. onCreate reads the
 * user list (as JSON), currency code, total and edit type from the arguments, and onCreateView
 * builds one row per user with a checkbox and an amount field. Typing in a field writes the amount
 * into the shared userList through AmountTextWatcher. Unchecking a user re-spreads the total
 * evenly over the users still selected, through recalculateSplit and distributeAmount. Done checks
 * that the amounts add up to the total, then hands userList to the hosting AddExpenseActivity's
 * callback and dismisses the parent bottom sheet.
 */
package com.alnovel.android.Expense;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alnovel.android.Fragment.BaseBottomSheetDialogFragment;
import com.alnovel.android.R;
import com.alnovel.android.Util.Utils;
import com.alnovel.android.widgets.CustomAmountEditText;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import model.SplitUser;

/**
 * Runs as a child of a BaseBottomSheetDialogFragment, which dismissParent and setParentLoading
 * cast getParentFragment() to, inside an AddExpenseActivity whose callback receives the result;
 * the fragment itself handles clicks on its cancel and proceed views.
 */
public class EditPaidSplitAmountFragment extends Fragment implements View.OnClickListener{

    View rootView;
    /**
     * Holds one inflated row per user; populateUserViews compares its child count with the list
     * size to decide between refreshing rows and inflating new ones.
     */
    LinearLayout container;
    RelativeLayout proceedButton;
    TextView proceedTextView, title2View, titleView, cancelView, errorView;
    Typeface regularTypeface, titleTypeface;

    NameFormatter nameFormatter;
    /**
     * Filled from the arguments in onCreate; totalAmount stays a raw string, and currencySymbol is
     * looked up once so the title and every row show the same symbol.
     */
    String totalAmount = "", currencyCode = "", currencySymbol = "";
    /**
     * Working copy of the users that every handler edits in place: watchers, checkbox clicks and
     * distributeAmount all write into these SplitUser objects, and this same list is sent back on
     * Done.
     */
    ArrayList<SplitUser> userList = new ArrayList<>();
    /**
     * Expected to be "paid" or "split"; with any other value the amount and selection branches
     * throughout the class do nothing.
     */
    String editType = "";
    Utils utils;


    /**
     * No-argument constructor for the framework to recreate the fragment; all inputs arrive
     * through the arguments bundle.
     */
    public EditPaidSplitAmountFragment() {

    }

    /***
     * Formats an amount containing a decimal point.
     *
     * @param input the amount text containing a decimal point
     * @return the formatted number string. Ex. "100.5", "100.50".
     */
    private String formatDecimal(String input) {
        // A lone point yields an empty string, so BigDecimal is never asked to parse "." on its
        // own.
        if (input.equals(".")) {
            return "";
        }
        // Text such as ".5" is returned unchanged without being parsed.
        if (input.startsWith(".")) {
            return input;
        }

        // Parsing into BigDecimal keeps the typed digits exactly, so no binary floating-point
        // error enters the formatting.
        BigDecimal inputInNumber = new BigDecimal(input);
        // We will only have 2 decimal places
        DecimalFormat formatted = new DecimalFormat("####0." + buildZeroPattern(input),
                new DecimalFormatSymbols(Locale.US));

        // Truncates instead of rounding, so a third typed decimal is simply dropped: "100.567"
        // gets the pattern "####0.00" and becomes "100.56", not "100.57".
        formatted.setRoundingMode(RoundingMode.DOWN);
        return formatted.format(inputInNumber);
    }

    /**
     * Reformats a number without a point through the "####" pattern, which has no grouping, so
     * leading zeros go: "007" becomes "7".
     */
    private String formatWhole(String input) {
        BigDecimal inputInNumber = new BigDecimal(input);
        DecimalFormat formatted = new DecimalFormat("####",
                new DecimalFormatSymbols(Locale.US));

        return formatted.format(inputInNumber);
    }

    /**
     * Returns one zero per digit typed after the point, capped at two, so the pattern keeps what
     * was typed up to cents.
     */
    private String buildZeroPattern(String input) {
        // For "12.3" this is 4 - 2 - 1 = 1; for "12.345" it is 3, which the loop caps at 2.
        int zeroNeed = input.length() - input.indexOf(".") - 1;
        StringBuilder zeroPattern = new StringBuilder();
        for (int i = 0; i < zeroNeed && i < 2; i++) {
            zeroPattern.append("0");
        }
        return zeroPattern.toString();
    }

    /***
     * Check if the amount input is valid. It is valid if it neither starts nor ends
     * with "." and has at most two decimal places.
     *
     * @param editable The editable, representing content of the edit text
     * @return Indicates whether the input is valid or not
     */
    boolean isValidAmountInput(Editable editable) {
        // Limits to xxxxx.xx format
        int indesx = editable.toString().indexOf('.');
        if (editable.toString().startsWith(".") || editable.toString().endsWith(".")) {
            return false;
        } else {
            // indesx is the position of the point, so length minus it counts the point plus the
            // decimals: "12.34" gives 5 - 2 = 3 and passes, "12.345" gives 4 and fails; text
            // without a point passes on the second condition.
            return ((editable.length() - indesx) < 4 || !editable.toString().contains("."));
        }
    }

    /**
     * Rebuilds the selected users' amounts from scratch for the current edit type and redraws the
     * rows; an empty or zero total instead zeroes both the paid and split amounts of every user.
     */
    public void recalculateSplit(){
        BigDecimal totalBillAmount = null;
        // The length check runs first so an empty total never reaches the BigDecimal constructor.
        if(totalAmount.length()>0 && new BigDecimal(totalAmount).compareTo(BigDecimal.ZERO)!=0){
            totalBillAmount = new BigDecimal(totalAmount);
            // Clearing first matters because distributeAmount adds each share onto the user's
            // existing amount rather than replacing it.
            resetAmounts();
            distributeAmount(totalBillAmount, countSelected(), userList);

        }else{
            for(int i=0; i< userList.size(); i++){
                userList.get(i).setSplitAmount("0.00");
                userList.get(i).setPaidAmount("0.00");
            }
        }
        // By now the rows exist, so the child count matches the list and the existing rows are
        // refreshed in place.
        populateUserViews(userList);
    }


    @Override
    public void onClick(View v) {

        // Cancel closes the parent sheet without reporting anything; proceed reports only when the
        // amounts balance.
        switch (v.getId()){
            case R.id.cancel:{
                dismissParent();
                break;
            }
            case R.id.proceed_button:{
                if (getActivity() != null) {
                    // The expected total comes straight from the arguments; compareTo ignores
                    // scale, so a stored "100" matches amounts summing to 100.00.
                    BigDecimal btmPaid = new BigDecimal(getArguments().getString("totalAmount"));
                    BigDecimal totalMoneySplit = new BigDecimal(totalAmount);
                    // sumSelectedAmounts adds the amount of every user in the list for the edit
                    // type, so amounts left on unselected users count toward the sum too.
                    if(btmPaid.compareTo(sumSelectedAmounts())==0){
                        ((AddExpenseActivity)getActivity()).callback.onExpenseResult(editType, totalAmount, false, userList);
                        // The result reaches the activity's callback before the sheet closes.
                        dismissParent();
                    }else{
                        // On a mismatch the fragment stays open and shows the expected total; both
                        // edit types use the same message.
                        errorView.setVisibility(View.VISIBLE);
                        if(editType.equals("paid")){
                            errorView.setText("Sum of the Entered Amounts should be equal to Total Amount: "+currencySymbol+ " " + btmPaid.toString());
                        }else {
                            errorView.setText("Sum of the Entered Amounts should be equal to Total Amount: "+currencySymbol+ " " + btmPaid.toString());
                        }

                    }

                }
                break;
            }
        }

    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Typefaces are loaded only while attached to an activity; otherwise they stay null.
        if(getActivity()!= null) {
            regularTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriadregular.ttf");
            titleTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriad.ttf");
        }
        // Tells the parent sheet to leave its loading state; configureDialog receives false for
        // both of its flags.
        setParentLoading(false);

        nameFormatter = new NameFormatter();

        if(getArguments()!= null){
            if(getArguments().containsKey("userList")){
                String userJson = getArguments().getString("userList");
                Type elementType = new TypeToken<List<SplitUser>>() {}.getType();
                // Gson builds an ArrayList for a List type, which this cast relies on; the parsed
                // list replaces the empty default.
                userList = (ArrayList<SplitUser>) new Gson().fromJson(userJson, elementType);
            }

            if(getArguments().containsKey("shownCurrencyCode")){
                currencyCode = getArguments().getString("shownCurrencyCode");
                // Currency.getInstance throws for a code it does not recognise, so the argument
                // must be a valid ISO 4217 code.
                currencySymbol = Currency.getInstance(currencyCode).getSymbol();
            }

            if(getArguments().containsKey("totalAmount")){
                totalAmount = getArguments().getString("totalAmount");
            }
            if(getArguments().containsKey("editType")){
                editType = getArguments().getString("editType");
            }

         }
        // Created here because bindViews and populateUserViews both use it, and they run only
        // later in onCreateView.
        utils = new Utils();

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the parent, since the fragment framework adds the returned
        // view itself.
        rootView = inflater.inflate(R.layout.fragment_edit_paid_split_amount, container, false);

        // bindViews must run before populateUserViews, which uses the container and errorView it
        // looks up.
        bindViews();

        // Both branches build the rows the same way; the edit type is read inside
        // populateUserViews.
        if(editType.equals("paid")) {
            populateUserViews(userList);
        }else
            populateUserViews(userList);

        return rootView;
    }

    /**
     * Closes the enclosing bottom sheet; a parent of another type makes the cast throw, which is
     * caught and only printed.
     */
    public void dismissParent(){
         if(getParentFragment()!=null)
            try {
                ((BaseBottomSheetDialogFragment) getParentFragment()).dismissDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }


    /**
     * Counts users whose flag is set for the current edit type; distributeAmount divides by this,
     * and the checkbox handlers use it to keep at least one user selected.
     */
    int countSelected(){
        int count = 0;
        for(int i =0; i< userList.size(); i++){
            if(editType.equals("paid")){
                if(userList.get(i).isPaidSelected()){
                    count++;
                }
            }else if(editType.equals("split")){
                if(userList.get(i).isSplitSelected()){
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Adds the paid or split amount of every user, selected or not, so each amount must be a
     * parsable number string.
     */
    BigDecimal sumSelectedAmounts(){
        BigDecimal sum = BigDecimal.ZERO;
        for(int i =0; i< userList.size(); i++){
            if(editType.equals("paid")){
                    sum = sum.add(new BigDecimal(userList.get(i).getPaidAmount()));
            }else if(editType.equals("split")){
                sum = sum.add(new BigDecimal(userList.get(i).getSplitAmount()));
            }
        }
        return sum;
    }


    /**
     * Looks views up from rootView, so it must run after inflation; the title texts are set only
     * for the two known edit types.
     */
    public void bindViews(){

        errorView = (TextView) rootView.findViewById(R.id.error);
        titleView = (TextView) rootView.findViewById(R.id.title);
        title2View = (TextView) rootView.findViewById(R.id.title2);
        container = rootView.findViewById(R.id.container);
        proceedTextView = rootView.findViewById(R.id.proceed_tv);
        proceedButton = rootView.findViewById(R.id.proceed_button);
        cancelView = rootView.findViewById(R.id.cancel);
        proceedButton.setOnClickListener(this);
        cancelView.setOnClickListener(this);

        utils.setRoundedBackground(getContext(),container, "#f4f4f4", "#f4f4f4", 8, 1);

         titleView.setTypeface(titleTypeface);
         title2View.setTypeface(titleTypeface);

        if(editType.equals("paid")){
            titleView.setText("Total Bill Amount: "+ currencySymbol + " " + utils.formatAmount(totalAmount));
            title2View.setText("Select Payers:");
            proceedTextView.setText("Done");
        }else if(editType.equals("split")){
            titleView.setText("Total Bill Amount: " + currencySymbol + " " + utils.formatAmount(totalAmount));
            title2View.setText("Split Details:");
            proceedTextView.setText("Done");
        }
    }

    /**
     * Zeroes only the kind of amount being edited, leaving the other kind untouched, so
     * distributeAmount adds shares onto a clean base.
     */
    void resetAmounts(){
        if(editType.equals("paid")){
            for(int i=0; i<userList.size(); i++){
                userList.get(i).setPaidAmount("0.00");
            }
        }else if(editType.equals("split")){
            for(int i=0; i<userList.size(); i++){
                userList.get(i).setSplitAmount("0.00");
            }
        }
    }

    /**
     * Spreads totalAmount over the first numberOfUsers selected users in list order, adding to
     * what each already holds. Each gets the total divided by the count, floored to cents, and the
     * leftover is spread the same way over one user fewer. Example: 10.00 over 3 gives 3.33 each
     * with 0.01 left; over 2 that gives 0.00 each with 0.01 left; over 1 it gives 0.01 to the
     * first user, ending at 3.34, 3.33, 3.33.
     */
    void distributeAmount(BigDecimal totalAmount, int numberOfUsers, ArrayList userList){
        boolean haveBalanceOnLastPerson;
        // The recursion stops once the count reaches zero, and a zero count never reaches the
        // division.
        if(numberOfUsers>0) {
            BigDecimal base = new BigDecimal(numberOfUsers);
            BigDecimal eachPersons = totalAmount.divide(base, 2, RoundingMode.FLOOR);
            // True when one share already equals the whole total, as with a single user and a
            // total of at most two decimals; then only the first selected user gets it and no
            // remainder step follows.
            haveBalanceOnLastPerson = (eachPersons.compareTo(totalAmount) == 0);
            int given = 0;

            for (int j = 0; j < userList.size(); j++) {

                if(userList.get(j)!=null) {

                    if(editType.equals("paid")){
                        if (((SplitUser)userList.get(j)).isPaidSelected()) {
                            if (((SplitUser)userList.get(j)).getPaidAmount() != null) {
                                ((SplitUser)userList.get(j)).setPaidAmount(new BigDecimal(((SplitUser)userList.get(j)).getPaidAmount()).add(eachPersons).toString());

                            } else
                                ((SplitUser)userList.get(j)).setPaidAmount(eachPersons.toString());

                            // Stops after numberOfUsers selected users have a share, so the
                            // smaller counts of later passes reach only the earliest selected
                            // users.
                            if (haveBalanceOnLastPerson || ++given == numberOfUsers) {
                                break;
                            }
                        }
                    }else if(editType.equals("split")) {
                        if (((SplitUser)userList.get(j)).isSplitSelected()) {
                            if (((SplitUser)userList.get(j)).getSplitAmount() != null) {
                                ((SplitUser)userList.get(j)).setSplitAmount(new BigDecimal(((SplitUser)userList.get(j)).getSplitAmount()).add(eachPersons).toString());

                            } else
                                ((SplitUser)userList.get(j)).setSplitAmount(eachPersons.toString());

                            if (haveBalanceOnLastPerson || ++given == numberOfUsers) {
                                break;
                            }
                        }
                    }
                }
            }

            if(!haveBalanceOnLastPerson){
                // Spread the rounding remainder over one user fewer
                BigDecimal reminderBal = totalAmount.subtract(eachPersons.multiply(base));
                if (reminderBal.compareTo(BigDecimal.ZERO) != 0) {
                    // With one user fewer, the leftover cents land on the first selected users, so
                    // earlier rows can end up a cent higher.
                    distributeAmount(reminderBal, numberOfUsers-1, userList);
                }
            }
        }
    }



    /**
     * Shows one row per user with name, currency symbol, amount field and checkbox. When the
     * container already holds exactly one row per user, those rows are refreshed and their
     * listeners replaced; otherwise a new row is inflated and appended for each user. In both
     * paths only a checked user's amount field is enabled and focusable.
     */
    public void populateUserViews(ArrayList<SplitUser> users){


        // Matching counts mean rows built earlier, as when recalculateSplit redraws after a
        // checkbox change.
        if(container.getChildCount() == users.size()) {
            for (int i = 0; i < users.size(); i++) {
                View child = container.getChildAt(i);

                TextView nameView = child.findViewById(R.id.user_name);
                TextView currencySymbolView = child.findViewById(R.id.rs);
                CustomAmountEditText splitAmountEditText = child.findViewById(R.id.split_amount);
                CheckBox cb = child.findViewById(R.id.cb);

                currencySymbolView.setText(currencySymbol);
                nameView.setText(nameFormatter.firstWord(users.get(i).getName()));

                BigDecimal originalBal = BigDecimal.ZERO;
                if(editType.equals("paid")){
                    // Amounts are parsed as BigDecimal strings; the "0.00" written by resets and
                    // emptied fields keeps this parse working.
                    originalBal = new BigDecimal(users.get(i).getPaidAmount());
                }else if(editType.equals("split")){
                    originalBal = new BigDecimal(users.get(i).getSplitAmount());
                }

                // A field left empty stays empty while the amount is zero, so no 0 appears that
                // the user did not type; any other amount is written through utils.formatAmount.
                if(splitAmountEditText.getText().toString().equals("") && originalBal.compareTo(BigDecimal.ZERO)==0){
                    splitAmountEditText.setText("");
                }else {
                    splitAmountEditText.setText(utils.formatAmount(originalBal.toString()));
                }

                // Each field keeps its watcher in its tag so a refresh can remove the old one;
                // otherwise every redraw would stack another watcher writing into userList.
                Object oldWatcher = splitAmountEditText.getTag(R.id.split_amount);
                if (oldWatcher instanceof TextWatcher) {
                    splitAmountEditText.removeTextChangedListener((TextWatcher) oldWatcher);
                }
                // The watcher writes into userList at the row's index, so rows and list must stay
                // in the same order.
                AmountTextWatcher amountWatcher = new AmountTextWatcher(i, splitAmountEditText);
                splitAmountEditText.setTag(R.id.split_amount, amountWatcher);
                splitAmountEditText.addTextChangedListener(amountWatcher);


                if(editType.equals("paid")){
                    if(users.get(i).isPaidSelected()){
                        cb.setChecked(true);
                        splitAmountEditText.setEnabled(true);
                        splitAmountEditText.setFocusable(true);
                        splitAmountEditText.setFocusableInTouchMode(true);

                    }
                    else{
                        cb.setChecked(false);
                        splitAmountEditText.setEnabled(false);
                        splitAmountEditText.setFocusable(false);
                    }
                }else if(editType.equals("split")){
                    // In split mode the checkbox is explicitly enabled; the paid branch leaves its
                    // enabled state as the layout or an earlier pass set it.
                    cb.setEnabled(true);
                    if(users.get(i).isSplitSelected()){
                        cb.setChecked(true);
                        splitAmountEditText.setEnabled(true);
                        splitAmountEditText.setFocusable(true);
                        splitAmountEditText.setFocusableInTouchMode(true);
                    }
                    else{
                        cb.setChecked(false);
                        splitAmountEditText.setEnabled(false);
                        splitAmountEditText.setFocusable(false);
                    }
                }

                splitAmountEditText.setTypeface(Typeface.DEFAULT);


                final CheckBox checkBox = cb;
                // Tapping the name flips the checkbox and then runs its click listener, so it acts
                // the same as tapping the box.
                nameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (checkBox.isChecked()) {
                            checkBox.setChecked(false);
                        } else {
                            checkBox.setChecked(true);
                        }
                        checkBox.callOnClick();

                    }
                });


                final int position= i;
                cb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Any change of selection clears an earlier mismatch error.
                        errorView.setVisibility(View.GONE);
                        errorView.setText("");

                        if (editType.equals("paid")) {
                            // isChecked already reflects the tap here; checking a user only
                            // enables the field, and amounts are not redistributed until someone
                            // is unchecked.
                            if (checkBox.isChecked()) {
                                users.get(position).setPaidSelected(true);
                                splitAmountEditText.setEnabled(true);
                                splitAmountEditText.setFocusable(true);
                                splitAmountEditText.setFocusableInTouchMode(true);

                            } else if (countSelected() <= 1) {
                                users.get(position).setPaidSelected(true);
                                checkBox.setChecked(true);
                            } else{
                                // Unchecking clears the flag and spreads the total evenly among
                                // those still selected, replacing any amounts typed by hand.
                                users.get(position).setPaidSelected(false);
                                checkBox.setChecked(false);
                                recalculateSplit();
                            }

                        } else if (editType.equals("split")) {
                            if (checkBox.isChecked()) {
                                users.get(position).setSplitSelected(true);
                                splitAmountEditText.setEnabled(true);
                                splitAmountEditText.setFocusable(true);
                                splitAmountEditText.setFocusableInTouchMode(true);

                            } else if (countSelected() <= 1) {
                                users.get(position).setSplitSelected(true);
                                checkBox.setChecked(true);
                            } else {
                                users.get(position).setSplitSelected(false);
                                checkBox.setChecked(false);
                                recalculateSplit();
                            }
                        }
                    }
                });

                final CustomAmountEditText amountEditText = splitAmountEditText;
                // On release, a touch whose raw x lies within one left-drawable width of the
                // field's right edge gives the field focus and consumes the event; other touches
                // get normal handling.
                splitAmountEditText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if(event.getRawX() >= (amountEditText.getRight() - amountEditText.getCompoundDrawables()[0].getBounds().width())) {
                                amountEditText.requestFocusFromTouch();
                                return true;
                            }
                        }
                        return false;
                    }
                });


            }
        }else{
            for (int i = 0; i < users.size(); i++) {
                // New rows are appended after whatever the container already holds.
                View child = LayoutInflater.from(getContext()).inflate(R.layout.edit_expense_paid_split_item,
                        container, false);

                TextView nameView = (TextView) child.findViewById(R.id.user_name);
                TextView currencySymbolView = child.findViewById(R.id.rs);
                CustomAmountEditText splitAmountEditText = child.findViewById(R.id.split_amount);
                CheckBox cb = child.findViewById(R.id.cb);

                nameView.setTypeface(titleTypeface);


                currencySymbolView.setText(currencySymbol);
                nameView.setText(nameFormatter.firstWord(users.get(i).getName()));

                BigDecimal initialValue = BigDecimal.ZERO;
                if(editType.equals("paid") ){
                      initialValue = new BigDecimal(users.get(i).getPaidAmount());

                }else if(editType.equals("split") ){
                     initialValue = new BigDecimal(users.get(i).getSplitAmount());
                }

                // A new row shows an empty field for a zero amount and the formatted amount
                // otherwise.
                if( initialValue.compareTo(BigDecimal.ZERO) != 0 ){
                    splitAmountEditText.setText(utils.formatAmount(initialValue.toString()));
                } else{
                    splitAmountEditText.setText("");
                }

                splitAmountEditText.setTypeface(Typeface.DEFAULT);
                AmountTextWatcher amountWatcher = new AmountTextWatcher(i, splitAmountEditText);
                // Storing the watcher in the tag lets a later refresh through the reuse path find
                // and remove it.
                splitAmountEditText.setTag(R.id.split_amount, amountWatcher);
                splitAmountEditText.addTextChangedListener(amountWatcher);

                if(editType.equals("paid")) {
                if(users.get(i).isPaidSelected()){
                    cb.setChecked(true);
                    splitAmountEditText.setEnabled( true );
                    splitAmountEditText.setFocusable( true );

                }
                else{
                    cb.setChecked(false);
                    splitAmountEditText.setEnabled( false );
                    splitAmountEditText.setFocusable( false );
                }

                }else if(editType.equals("split") ){
                    cb.setEnabled(true);
                    if(users.get(i).isSplitSelected()){
                        cb.setChecked(true);
                        splitAmountEditText.setEnabled( true );
                        splitAmountEditText.setFocusable( true );

                    }
                    else{
                        cb.setChecked(false);
                        splitAmountEditText.setEnabled( false );
                        splitAmountEditText.setFocusable( false );
                    }

                }
                // The row is added before its listeners are set; the listeners capture this row's
                // own checkbox and field.
                container.addView(child);
                final CheckBox checkBox = cb;
                nameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (checkBox.isChecked()) {
                            checkBox.setChecked(false);
                        } else {
                            checkBox.setChecked(true);
                        }
                        checkBox.callOnClick();

                    }
                });


                final int position= i;
                // Same selection rules as in the refresh path: at least one user stays checked,
                // and unchecking redistributes the total.
                cb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        errorView.setVisibility(View.GONE);
                        errorView.setText("");

                        if (editType.equals("paid")) {
                            if (checkBox.isChecked()) {
                                users.get(position).setPaidSelected(true);
                                splitAmountEditText.setEnabled(true);
                                splitAmountEditText.setFocusable(true);
                                splitAmountEditText.setFocusableInTouchMode(true);

                            } else if (countSelected() <= 1) {
                                users.get(position).setPaidSelected(true);
                                checkBox.setChecked(true);
                            } else{
                                users.get(position).setPaidSelected(false);
                                checkBox.setChecked(false);
                                recalculateSplit();
                            }

                        } else if (editType.equals("split")) {
                            if (checkBox.isChecked()) {
                                users.get(position).setSplitSelected(true);
                                splitAmountEditText.setEnabled(true);
                                splitAmountEditText.setFocusable(true);
                                splitAmountEditText.setFocusableInTouchMode(true);

                            } else if (countSelected() <= 1) {
                                users.get(position).setSplitSelected(true);
                                checkBox.setChecked(true);
                            } else {
                                users.get(position).setSplitSelected(false);
                                checkBox.setChecked(false);
                                recalculateSplit();
                            }
                        }
                    }
                });
            }
        }

    }

    /**
     * Passes one flag as both arguments of the parent's configureDialog; a parent that isn't a
     * BaseBottomSheetDialogFragment only logs the cast failure.
     */
    public void setParentLoading(boolean needToLoad){
        if(getParentFragment()!=null)
        try {
            ((BaseBottomSheetDialogFragment) getParentFragment()).configureDialog(needToLoad, needToLoad);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /***
     * Text watcher restricting the user to only type two decimal places.
     */
    class AmountTextWatcher implements TextWatcher {
        // Makes a backup of the last formatted value.
        private String lastFormatted;
        /**
         * Text before the current edit, compared in afterTextChanged so an unchanged value is not
         * stored again.
         */
        String previousText="";
        /**
         * Cursor offset after the edit, restored once the text has been reformatted.
         */
        int cursorPosition = 0;
        CustomAmountEditText amountEditText;
        int position;

        /***
         * Creates a watcher for the amount field of the user at the given position.
         *
         * @param position the position of the user in the list
         * @param editText the edit text to be formatted
         */
        public AmountTextWatcher(int position, CustomAmountEditText editText) {

            // The index is fixed at construction, so this watcher always writes to the same
            // userList slot.
            this.position = position;
            amountEditText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Any keystroke hides the mismatch error shown by Done.
            previousText = s.toString();
            errorView.setText("");
            errorView.setVisibility(View.GONE);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            cursorPosition = amountEditText.getSelectionStart();
        }

        @Override
        public void afterTextChanged(Editable s) {

            // Commas are stripped before parsing, so grouped text such as "1,000" reaches
            // BigDecimal as "1000".
            String inputText = s.toString().replaceAll("[,]", ""); // Prevent ,
            // Skips text identical to what this watcher last produced.
            if (!inputText.equals(lastFormatted)) {
                if (!inputText.isEmpty()) {
                    String formatted;
                    if (inputText.contains(".")) {
                        formatted=formatDecimal(inputText);
                    } else {
                        formatted=formatWhole(inputText);
                    }
                    lastFormatted = formatted;
                    // The watcher is detached while it rewrites the text; otherwise setText would
                    // call afterTextChanged again from inside itself.
                    amountEditText.removeTextChangedListener(this);
                    // Update the formatted input.
                    amountEditText.setText(formatted);

                    // The saved cursor is clamped because reformatting can shorten the text, e.g.
                    // "100.567" to "100.56".
                    amountEditText.setSelection(Math.min(cursorPosition,amountEditText.getText().length()));

                    // Restore listener.
                    amountEditText.addTextChangedListener(this);

                    if (!previousText.equals(s.toString())) {
                        // Validate the input and store the amount.
                        if (isValidAmountInput(s)) {
                            String newIntValue;
                            if (!s.toString().isEmpty()) {
                                // Despite its name, newIntValue holds the decimal string: "12.50"
                                // stays "12.50".
                                newIntValue = new BigDecimal(s.toString()).toString();
                            } else {
                                newIntValue = "0.00";
                            }
                            if (editType.equals("paid")) {
                                if (userList != null) {
                                    userList.get(position).setPaidAmount(newIntValue);
                                }

                            } else if (editType.equals("split")) {
                                if (userList != null) {
                                    userList.get(position).setSplitAmount(newIntValue);
                                }

                            }

                        }
                    }
                } else if (userList != null) {
                    // An emptied field counts as zero.
                    lastFormatted = "";
                    // Storing "0.00" rather than an empty string keeps later BigDecimal parses of
                    // this amount working.
                    if (editType.equals("paid")) {
                        userList.get(position).setPaidAmount("0.00");
                    } else if (editType.equals("split")) {
                        userList.get(position).setSplitAmount("0.00");
                    }
                }
            }
        }
    }
}
