/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.alnovel.android.Expense;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alnovel.android.App;
import com.alnovel.android.BaseActivity;
import com.alnovel.android.ExpenseDataModel.ExpenseSettlementObj;
import com.alnovel.android.Networking.models.AddSettlement;
import com.alnovel.android.R;
import com.alnovel.android.RetrofitInterface;
import com.alnovel.android.Util.Utils;
import com.alnovel.android.ApiClient;
import com.google.gson.reflect.TypeToken;

import io.realm.RealmResults;
import io.realm.Realm;


import json.AnalyticsTracker;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import models.success_message;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettleExpenseFragment extends Fragment implements View.OnClickListener{

    /**
     * container receives the summary card; rootLayout only supplies layout parameters when that
     * card is inflated.
     */
    RelativeLayout container,proceedButton,layoutOne,rootLayout,mainLayout;
    View rootView;
    Realm realm;
    String mobileNo="", userId="";
    TextView proceedText,cancelText, subtitle,errorText,title;
    /**
     * Maps each settlement uid to its updatedAt time, formatted with milliseconds. It is rebuilt
     * by each load and sent along with the settlement.
     */
    HashMap idsAfterRefresh = new HashMap();
    /**
     * Preformatted display strings from the arguments; when both are empty the card shows that
     * nothing is owed either way.
     */
    String posAmount = "", negAmount = "";
    Typeface titleTypeface,regularTypeface;
    Utils utils;
    /**
     * transactionCount is the number of records the load matched. syncState is -1 while loading, 1
     * when ready and 2 when the load failed. pendingState becomes 1 when Clear Up was tapped
     * during loading.
     */
    int transactionCount,syncState = -1, pendingState = -1;
    /**
     * Raw stored timestamp string, used as the load's cutoff and sent back unchanged with the
     * settlement.
     */
    String lastUpdatedTs;
    boolean isClose;
    ProgressBar progressBar;
    NameFormatter nameResolver;
    App app;
    Bundle arguments;
    /**
     * Currency code to amount string, parsed from the JSON in the amount argument; both the
     * summary card and the request read it.
     */
    Map amounts;

    /**
     * Reads the arguments and starts the settlement load before any view exists, so the query can
     * run while the user reads the summary.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (getActivity() != null) {
            regularTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriadregular.ttf");
            titleTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriad.ttf");
        }
        realm = Realm.getDefaultInstance();
        app = (App) getActivity().getApplicationContext();
        utils = new Utils();
        nameResolver = new NameFormatter();
        arguments = getArguments();


        if (arguments != null) {
            // Argument values are read only when both amount and user_id are present; otherwise
            // userId and the amount strings keep their empty defaults.
            if(arguments.containsKey("amount") && arguments.containsKey("user_id") ){

                // The TypeToken asks for a string-to-string map; for example, {"USD":"12.50"}
                // gives key USD with value "12.50". Keys are later passed to Currency.getInstance,
                // so they must be ISO 4217 codes.
                amounts=(Map) new AnalyticsTracker().fromJson(arguments.getString("amount"), new TypeToken<Map<String, String>>() {}.getType());

                posAmount = arguments.getString("posAmountStr");
                negAmount = arguments.getString("negAmountStr");
                userId    = arguments.getString("user_id");
                isClose   = arguments.getBoolean("is_close");

            }
        }

        // The current user's own number; onClick also passes it as the by argument of
        // submitSettlement.
        mobileNo = (String) app.customPrefs.get("mobile_no", "");

        // Reset before the load starts, so a tap that arrives before the load finishes is queued
        // rather than sent.
        syncState = -1;
        pendingState = -1;

        loadSettlements();

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


       

        // bindViews looks up every view through rootView, so rootView must be assigned first.
        rootView = inflater.inflate(R.layout.fragment_settle_expense, container, false);
        bindViews();
       

        return rootView;
    }

    /**
     * Inflates the summary card for userId and fills it from posAmount, negAmount and amounts. It
     * relies on rootLayout already being bound, which bindViews does before calling it.
     */
    void addBriefView() {

        RelativeLayout relativeLayout;

        LinearLayout amount_layout1, amount_layout2;
        container = (RelativeLayout) rootView.findViewById(R.id.container);
        // attachToRoot is false, so rootLayout only provides layout parameters, and the card is
        // added to container by hand on the next line.
        View briefView = LayoutInflater.from(getContext()).inflate(R.layout.clearup_brief_layout,rootLayout,false);

        container.addView(briefView);

        relativeLayout= briefView.findViewById(R.id.relativelayout);

        TextView name, mobileNo, toTake, toPay, positiveAmount, negativeAmount;

        amount_layout1 = briefView.findViewById(R.id.amt_layout1);
        amount_layout2 = briefView.findViewById(R.id.amt_layout2);

        name = briefView.findViewById(R.id.name);
        mobileNo = briefView.findViewById(R.id.mobile_no);
        toPay = briefView.findViewById(R.id.toPayText);
        toTake = briefView.findViewById(R.id.toTakeText);
        positiveAmount = briefView.findViewById(R.id.positiveAmount);
        negativeAmount = briefView.findViewById(R.id.negativeAmount);

        // Shows only the first word of the display name resolved for userId.
        name.setText(nameResolver.firstWord(nameResolver.resolveDisplayName(app, userId)));


        // With nothing owed either way, the zero shown takes its symbol from a zero-amount
        // currency. For {"USD":"0.00"} the text is the USD symbol followed by " 0". If no amount
        // is zero, symbol stays empty and the text is just " 0". Map iteration order decides which
        // zero currency comes first.
        if(posAmount.isEmpty() && negAmount.isEmpty()){

            String symbol="";

            // Use the symbol of the first currency whose amount is zero
            for(Map.Entry me:(Set<Map.Entry>) amounts.entrySet()){

                String currencyId=(String) me.getKey();

                String amt=(String)me.getValue();

                // compareTo ignores scale, so "0.00" counts as zero where equals would not. A
                // non-numeric string throws NumberFormatException.
                BigDecimal amount=new BigDecimal(amt);

                // Throws IllegalArgumentException if the key is not a known currency code.
                Currency mCurrency=Currency.getInstance(currencyId);

                if(amount.compareTo(BigDecimal.ZERO)==0){
                    symbol=mCurrency.getSymbol();
                    break;
                }

            }

            toPay.setText("Nothing to Pay or Receive");
            negativeAmount.setText(symbol+" 0");
            amount_layout2.setVisibility(View.VISIBLE);

        }


        // The pay and take rows are independent, so both show when both strings are set.
        if (!negAmount.isEmpty()) {
            toPay.setText("To Pay");
            negativeAmount.setText(negAmount);
            amount_layout2.setVisibility(View.VISIBLE);
        }

        if (!posAmount.isEmpty()) {
            toTake.setText("To Take");
            positiveAmount.setText(posAmount);
            amount_layout1.setVisibility(View.VISIBLE);
        }
        // mobileNo here is the local TextView, which shadows the field of the same name; it
        // displays userId.
        mobileNo.setText(userId);
        utils.setRoundedBackground(getContext(), relativeLayout, "#FFECE6", "#FFECE6", 8, 1);

        name.setTextColor(Color.parseColor("#FA5F1C"));
        positiveAmount.setTextColor(Color.parseColor("#FA5F1C"));
        negativeAmount.setTextColor(Color.parseColor("#FA5F1C"));
        mobileNo.setTextColor(Color.parseColor("#FA5F1C"));
        toPay.setTextColor(Color.parseColor("#FA5F1C"));
        toTake.setTextColor(Color.parseColor("#FA5F1C"));
        mobileNo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        name.setTypeface(titleTypeface);
        positiveAmount.setTypeface(titleTypeface);
        negativeAmount.setTypeface(titleTypeface);

    }

    /**
     * Looks up the views, makes this fragment the click listener for Clear Up and Cancel, and sets
     * the fixed texts. addBriefView comes last because it needs rootLayout bound.
     */
    public void bindViews() {
        layoutOne = (RelativeLayout) rootView.findViewById(R.id.layout_one);
        mainLayout = (RelativeLayout) rootView.findViewById(R.id.main_layout);
        title = (TextView) rootView.findViewById(R.id.title2);
        subtitle = (TextView) rootView.findViewById(R.id.title_2);
        proceedText = (TextView) rootView.findViewById(R.id.proceed_tv);
        proceedButton = (RelativeLayout) rootView.findViewById(R.id.proceed_button);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        errorText = (TextView) rootView.findViewById(R.id.error1);
        cancelText = (TextView) rootView.findViewById(R.id.cancel);
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.rootlayout);
        proceedButton.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        title.setText("Clear up the Entries");
        subtitle.setText("It'll clear up all the Payment Entries till today. You can start a fresh by creating a new Entry.");
        proceedText.setText("Clear Up");
        title.setTypeface(titleTypeface);

        addBriefView();

    }

    /**
     * Gathers the settlements between the current user and userId that changed after the stored
     * cutoff, along with their count and stamp map. On success it sets syncState to 1 and sends
     * any queued submission; on error it sets syncState to 2. For a first transaction it sets
     * syncState to 1 at once.
     */
    public void loadSettlements() {
        if (getArguments().getInt("first_trans") != 1) {
            // execute runs on a background Realm thread; onSuccess and onError are delivered back
            // on the calling thread, where the view code runs.
            realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // Read inside the background block and kept in the field, so submitSettlement
                    // sends exactly the string that was used as the cutoff.
                    lastUpdatedTs = app.prefs.getString("lastExpenseUpdatedTs", "");
                    Date firstDate = new Date(0);
                    // If no timestamp is stored (nothing fetched yet), or it fails to parse, every
                    // record counts as changed since.
                    if (lastUpdatedTs != null && !lastUpdatedTs.isEmpty()) {
                        try {
                            // The stored form has no milliseconds and is read as UTC; a string in
                            // any other form leaves firstDate at the epoch.
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            firstDate = simpleDateFormat.parse(lastUpdatedTs);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    // Matches records where userId is on either the to or the by side, and where
                    // timeAt or updatedAt is strictly after the cutoff, so a record stamped
                    // exactly at the cutoff is left out.
                    final RealmResults realmResults = realm.where(ExpenseSettlementObj.class).beginGroup().equalTo("to", userId).or().equalTo("by", userId).endGroup().beginGroup().greaterThan("timeAt", firstDate).or().greaterThan("updatedAt", firstDate).endGroup().findAll();
                    // A fresh map, so a repeated load keeps no uids from an earlier run.
                    idsAfterRefresh = new HashMap();
                    // Counts every match, including records with a null updatedAt that the loop
                    // leaves out of the map, so the count can exceed the map's size.
                    transactionCount = realmResults.size();
                    for (int i = 0; i < realmResults.size(); i++) {
                        if (((ExpenseSettlementObj) realmResults.get(i)).getUpdatedAt() != null) {
                            // This format keeps milliseconds and, with no time zone set, uses the
                            // device's default zone rather than UTC.
                            SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
                            String formattedDate = simpleDateFormat2.format(((ExpenseSettlementObj) realmResults.get(i)).getUpdatedAt());
                            idsAfterRefresh.put(((ExpenseSettlementObj) realmResults.get(i)).getUid(), formattedDate);
                        }
                    }
                }
            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                    syncState = 1;
                    // Clear Up was tapped while loading, so the queued submission is sent now.
                    if (pendingState == 1) {
                        try {
                            submitSettlement(userId, mobileNo);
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
            }, new Realm.Transaction.OnError() {
                @Override
                public void onError(Throwable error) {
                    // With syncState 2, submitSettlement neither posts nor queues.
                    syncState = 2;
                }
            });
        } else {
            // A first entry has nothing earlier to gather, so it is ready at once.
            syncState = 1;
        }
    }

    /**
     * A visible progress bar marks a submission in progress, and both buttons are ignored until it
     * is hidden again.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel:
                if (progressBar.getVisibility() != View.VISIBLE) {

                        goBack();

                }
                break;
            case R.id.proceed_button:
                if (progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                    // Hiding the button as well keeps a second tap from starting another request.
                    proceedButton.setVisibility(View.INVISIBLE);
                    errorText.setVisibility(View.GONE);
                    // Passes false to the parent sheet while sending; each failure path passes
                    // true again.
                    updateParentState(false);
                    try {
                        submitSettlement(userId, mobileNo);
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
        }
    }

    /**
     * Builds a closing settlement covering every currency in amounts and posts it once the load is
     * ready; during loading it only queues the call. The server's reply decides between saving and
     * closing, refreshing and closing, or showing Retry.
     */
    public void submitSettlement(final String to, final String by) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        String fromMobileNo = (String) app.customPrefs.get("mobile_no", "");
        RetrofitInterface apiService = ApiClient.createApi(getActivity().getApplicationContext(), "");
        // A new uid on every call, so a Retry sends a different uid.
        String uid = utils.generateUid();
        // Any value other than 1, including a missing key read as 0, is sent as 0.
        int first_trans = getArguments().getInt("first_trans") == 1 ? 1 : 0;


        String m_to, m_by;

        // Only the side that is not the current user is sent. With own number A and onClick
        // calling (B, A), m_to is B and m_by is empty. With a userId of A, m_to is empty and m_by
        // is A.
        if(to.equals(fromMobileNo)){
            m_to="";
            m_by=by;
        }
        else{
            m_to=to;
            m_by="";
        }


        AddSettlement expenseSettlement = new AddSettlement();
        expenseSettlement.setTo(m_to);
        expenseSettlement.setBy(m_by);
        // Every currency in amounts, reformatted through formatAmount and keyed by its code; the
        // same map goes into the local copy after success.
        Map closedCurrencyAmount=new HashMap();
        
        for(Map.Entry me:(Set<Map.Entry>) amounts.entrySet()){

            String currencyId=(String) me.getKey();

            String amt=(String)me.getValue();

            String amount = utils.formatAmount(amt);

            closedCurrencyAmount.put(currencyId,amount);
        }

        expenseSettlement.setClosedCurrencyAmount(closedCurrencyAmount);
        expenseSettlement.setUid(uid);
        expenseSettlement.setDesc("");
        expenseSettlement.setFirst_trans(first_trans);
        expenseSettlement.setClosed(1);

        // Only a finished load supplies the cutoff, count and uid map sent with the request.
        if (syncState == 1) {
            expenseSettlement.setLastUpdatedTs(lastUpdatedTs);
            expenseSettlement.setTotIdsAfterRefreshTs(transactionCount);
            expenseSettlement.setIdsAfterRefreshTs(idsAfterRefresh);

            // Taken before sending, so the next load's cutoff is the send time rather than the
            // reply time.
            final String ts=utils.getTimestamp();
            Call<success_message> call = apiService.post_Add_Settlement(expenseSettlement);
            call.enqueue(new Callback<success_message>() {
                @Override
                public void onResponse(Call<success_message> call, Response<success_message> response) {
                   // A success value of 1 saves and closes, -1 refreshes the parent and closes,
                   // and any other value or an HTTP error shows Retry.
                   if (response.isSuccessful()) {
                        if (response.body().getSuccess() ==1) {
                            // Stored as soon as the server accepts, before the local save, so it
                            // stays even if that save fails.
                            app.prefs.edit().putString("lastExpenseUpdatedTs", ts).apply();
                            // The local record uses the original to and by, not the one-sided m_to
                            // and m_by sent to the server.
                            final ExpenseSettlementObj expenseSettlement = utils.createSettlementObj(uid, null, fromMobileNo,to, by,closedCurrencyAmount);
                            realm.executeTransactionAsync(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    realm.insertOrUpdate(expenseSettlement);
                                }
                            }, new Realm.Transaction.OnSuccess() {
                                @Override
                                public void onSuccess() {
                                    // The reply can arrive after the fragment is removed, so
                                    // isAdded guards the view and dialog calls in these callbacks.
                                    if (isAdded()) {
                                        goBack();
                                    }
                                    // Lets the chat screen update after the new record is saved.
                                    if (getActivity() != null && getActivity() instanceof ExpenseUserChatActivity) {
                                        ((ExpenseUserChatActivity) getActivity()).chatListener.onChange();
                                    }
                                }
                            }, new Realm.Transaction.OnError() {
                                @Override
                                public void onError(Throwable error) {

                                    // Shows the Realm error message and offers Retry, although the
                                    // server has already accepted this settlement.
                                    if (isAdded()) {
                                        if (progressBar != null) {
                                            progressBar.setVisibility(View.GONE);
                                            proceedButton.setVisibility(View.VISIBLE);
                                            proceedText.setText("Retry");
                                            errorText.setText(error.getMessage());
                                            errorText.setVisibility(View.VISIBLE);
                                        }
                                        updateParentState(true);
                                    }
                                }
                            });
                        } else if (response.body().getSuccess() ==-1) {
                            // The parent screen reloads its expenses and the sheet closes without
                            // saving anything locally.
                            if (getActivity() instanceof ExpenseUserChatActivity) {
                                ((ExpenseUserChatActivity) getActivity()).refreshExpenses(false);
                            }
                            if (isAdded()) {
                                goBack();
                            }
                        } else {
                                // Any other success value gets the generic error text.
                                if (isAdded()) {
                                    if (progressBar != null) {
                                        progressBar.setVisibility(View.GONE);
                                        proceedButton.setVisibility(View.VISIBLE);
                                        errorText.setText(getResources().getString(R.string.errorSubHeading));
                                        errorText.setVisibility(View.VISIBLE);
                                        proceedText.setText("Retry");
                                    }
                                    updateParentState(true);
                                }
                            }
                        } else {
                            // Non-2xx HTTP reply.
                            if (isAdded()) {
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                    proceedButton.setVisibility(View.VISIBLE);
                                    errorText.setText(getResources().getString(R.string.errorSubHeading));
                                    proceedText.setText("Retry");
                                    errorText.setVisibility(View.VISIBLE);
                                }
                                updateParentState(true);
                            }
                        }

                }

                @Override
                public void onFailure(Call<success_message> call, Throwable t) {
                    // No usable reply; the message comes from BaseActivity.errorSubMessage, so the
                    // host activity is cast to BaseActivity.
                    if (isAdded()) {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                            proceedButton.setVisibility(View.VISIBLE);
                            errorText.setText(((BaseActivity) getActivity()).errorSubMessage(t));
                            proceedText.setText("Retry");
                            errorText.setVisibility(View.VISIBLE);
                        }
                        updateParentState(true);
                    }
                }
            });
        } else if (syncState == -1) {
            // Settlements are still loading; submit once loading finishes
            pendingState = 1;
        }
    }

    /**
     * Passes isVisible as both arguments of configureDialog on the parent bottom sheet. With no
     * parent nothing happens; a parent of another type throws ClassCastException, which is caught
     * and printed.
     */
    public void updateParentState(boolean isVisible) {
        if (getParentFragment() != null) {
            try {
                ((com.alnovel.android.Fragment.BaseBottomSheetDialogFragment) this.getParentFragment()).configureDialog(isVisible, isVisible);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Closes the screen by dismissing the parent bottom sheet; it does nothing without a parent
     * and only prints the error if the parent is another type.
     */
    public void goBack() {
        if (getParentFragment() != null) {
            try {
                ((com.alnovel.android.Fragment.BaseBottomSheetDialogFragment) this.getParentFragment()).dismissDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
