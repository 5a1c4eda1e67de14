/*
 * Shows the membership plans, lets the user apply or remove a promo code, and runs a Google Play
 * purchase for the chosen plan. initPlans shows a shimmer placeholder and fetches the plans from
 * the server. loadSkuDetails then overwrites their prices from Play, and refreshUiState runs once
 * both product queries have reported through onSkuDetailsLoaded. onProceedClicked starts
 * startPurchaseFlow with a fresh transactionId. The billing result comes back as a local
 * "purchase_updated_called" broadcast into onPurchaseResult, which schedules verifyPayment
 * attempts on the retryDelays timetable; a separate "inform_trans_happen" broadcast can settle the
 * outcome first. Both paths write the shared transactionStatus field, and handlePurchaseResult
 * turns its value into the sheet and plan visibility the user sees.
 */
package com.alnovel.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.alnovel.android.Adapters.models.MembershipPlansModel;
import com.alnovel.android.Fragment.BaseBottomSheetDialogFragment;
import com.alnovel.android.Networking.Response.CheckPromoCodeRes;
import com.alnovel.android.Networking.Response.GetMembershipPlans;
import com.alnovel.android.Networking.Response.checkPayment;
import com.alnovel.android.Util.ErrorInfo;
import com.google.common.collect.ImmutableList;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import models.CustomGooglePurchase;
import models.Login;
import models.MembershipPlans;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import adapters.MembershipPlansAdapter;
import broadcast.LocalBroadcaster;
import json.AnalyticsTracker;
import listeners.MembershipSelectionListener;
import listeners.PlanActionListener;

/**
 * Acts as its own plan-selection and plan-action listener; onCreate stores this instance in
 * planSelectionListener and applyListener, and showPlans passes both to the adapter.
 */
public class ApplyPromoCodeActivity extends BaseActivity implements View.OnClickListener, MembershipSelectionListener,
        PlanActionListener {

    //UI references
    RecyclerView plansRecyclerView;

    /**
     * Only the value 49 is acted on. With 49, showPlans unchecks the pre-selected plans and opens
     * the payment sheet prefilled with promoCode and flagged as a free membership.
     */
    int promoType = -1;
    boolean isPurchasing = false;
    /**
     * Text of the code currently applied to the prices; applyPromoCode sets it and resets it to ""
     * on removal.
     */
    String promoCode;
    ImageView closeButton, removeButton;
    TextView promoCodeView, titleView, proceedTextView;
    RelativeLayout container, container2, container3, oneLayout, proceedButton, rootProceedLayout, consumeContainer;

    InputMethodManager inputMethodManager;
    FrameLayout frameLayout;
    CoordinatorLayout rootLayout;
    LinearLayout promoCodeContainer;
    ImageView proceedArrow;
    View shimmerView, errorView;
    ProgressBar progressBar;

    //adapter
    MembershipPlansAdapter plansAdapter;
    /**
     * Both listener fields hold this activity once onCreate has run.
     */
    PlanActionListener applyListener;
    MembershipSelectionListener planSelectionListener;


    //objects
    Bundle intentExtras;
    /**
     * One sheet instance is reused for the success, pending and error states. Each caller replaces
     * its arguments, including the "from" value, immediately before showing it.
     */
    BaseBottomSheetDialogFragment paymentSheet = new BaseBottomSheetDialogFragment();
    /**
     * First purchase from the latest successful billing callback. startPurchaseFlow resets it to
     * null, and transactionReceiver applies a pushed status to the purchase only when this is
     * already set.
     */
    Purchase googlePurchase;
    /**
     * Set by onPlanSelected. onProceedClicked asks the user to pick a plan while it is null; the
     * success paths read its plan flags, so they need it set.
     */
    MembershipPlansModel selectedPlanModel;
    String transactionId;
    /**
     * Started with the current transactionId in startPurchaseFlow and cancelled when the user
     * backs out of the billing flow.
     */
    TransactionRetrier transactionPoller;
    String userCredential;
    /**
     * Value 1, together with a non-empty activeToken, makes refreshUiState hide the plans and
     * makes Proceed close the screen.
     */
    int membershipActive = 0;
    boolean isFirstRun = true;
    /**
     * Last argument given to showPaymentSheet, exposed through getPaymentState.
     */
    int paymentState = 0;
    String emptyText = "";
    /**
     * Token records parsed in onCreate from the "googleBillingTokens" preference, a JSON array
     * defaulting to "[]". refreshUiState compares only the last entry with activeToken.
     */
    ArrayList googleBillingTokens = new ArrayList();
    /**
     * Purchase token of the app's current purchase, or "" when the app holds none; the checks here
     * test it with isEmpty.
     */
    String activeToken = "";
    /**
     * Non-empty while a promo code is applied. In that state onProceedClicked opens the 6245 sheet
     * instead of starting billing.
     */
    public String appliedPromoCode;

    /**
     * Registered in startPurchaseFlow for "inform_trans_happen". The "trans" extra is a JSON
     * object whose "status", "txnid" and "validity" string fields settle the purchase outcome
     * without waiting for verifyPayment.
     */
    private BroadcastReceiver transactionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getExtras().getString("trans");

            String str = result;
            AnalyticsTracker gson = new AnalyticsTracker();
            // The JSON is read as a plain Map, so every field arrives as a String or null, and the
            // code casts them accordingly.
            Map map2 = (Map) gson.fromJson(str, Map.class);

            // Updates with a missing or empty status are dropped; a status that is not a number
            // makes Integer.parseInt throw.
            if (map2.get("status") != null && !((String) map2.get("status")).isEmpty()) {

                String updatedId = (String) map2.get("txnid");
                int statusValue = Integer.parseInt((String) map2.get("status"));
                // Three conditions must hold: the update belongs to this purchase, it changes the
                // known status, and the retries have not already given up (status 2). Example:
                // txnid equal to transactionId, status "1" and transactionStatus -1 passes; the
                // same update after exhaustion set 2 is ignored.
                if (updatedId != null && updatedId.equals(transactionId) && statusValue != transactionStatus && transactionStatus != 2) {
                    // Clears the queued verification retries so they cannot overwrite the status
                    // that was just received.
                    cancelPendingRetries();

                    // The validity string is saved under "memVal" only when it is present and
                    // non-empty.
                    String val = (String) map2.get("validity");
                    if (app != null && val != null && !val.isEmpty())
                        app.prefs.edit().putString("memVal", val).apply();

                    if (map2.get("status") != null)
                        transactionStatus = Integer.parseInt((String) map2.get("status"));

                    // If the billing callback has not arrived yet, only transactionStatus is
                    // updated here. onPurchaseResult later sees a status other than -1 and goes
                    // straight to handlePurchaseResult.
                    if (googlePurchase != null) {
                        app.setPurchase(new CustomGooglePurchase(selectedPlanModel.getMembershipPlans().getIsInAppProduct(), googlePurchase));
                        handlePurchaseResult();
                    }

                }
            }

        }
    };

    /**
     * Registered for the activity's whole life: from onCreate until onDestroy.
     */
    private BroadcastReceiver purchaseUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("purchase_updated_called".equals(intent.getAction())) {
                // The billing result and the purchase list travel as JSON strings in the extras
                // and are rebuilt here.
                String resultJson = intent.getStringExtra("billing_result");
                String purchasesJson = intent.getStringExtra("purchase_list");

                // The anonymous TypeToken subclass captures the full generic type, so
                // List<Purchase> deserializes to Purchase objects rather than generic maps.
                TypeToken resultToken = new TypeToken<BillingResult>() {
                };
                BillingResult result = (BillingResult) new AnalyticsTracker().fromJsonType(resultJson, resultToken.getType());


                TypeToken purchaseListToken = new TypeToken<List<Purchase>>() {
                };
                List purchases = (List) new AnalyticsTracker().fromJsonType(purchasesJson, purchaseListToken.getType());


                onPurchaseResult(result, purchases);
            }



        }
    };


    /**
     * Raw list of MembershipPlansModel in server order. Prices in it are overwritten first by the
     * Play product queries and then by any applied promo code.
     */
    ArrayList membershipPlansList = new ArrayList();
    /**
     * Time of the last accepted click, for onClick's one-second debounce.
     */
    private long lastClickTime = 0;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters: the typefaces are created before bindViews applies one to the
        // title, and the views must be bound before initPlans adds the shimmer to the container.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_promo_code);

        regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/myriadregular.ttf");
        typeface = Typeface.createFromAsset(getAssets(), "fonts/myriad.ttf");

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);


        planSelectionListener = ApplyPromoCodeActivity.this;
        applyListener = ApplyPromoCodeActivity.this;

        // Reads the membership flag, credential and saved billing tokens only when both app and
        // utils are available.
        if ((app != null) && (utils != null)) {

            membershipActive = utils.getMembershipActive(app);

            userCredential = utils.getUserCredential(app.prefs);


            String json = app.prefs.getString("googleBillingTokens", "[]");
            // Deserializes the saved token list as Login.googleBillingTokenDetls entries.
            TypeToken bToken = new TypeToken<ArrayList<Login.googleBillingTokenDetls>>() {
            };
            googleBillingTokens = (ArrayList) new AnalyticsTracker().fromJsonType(json, bToken.getType());

        }


        intentExtras = getIntent().getExtras();
        // activeToken stays "" when the app holds no current purchase.
        if (app.getCurrentPurchase() != null)
            activeToken = app.getCurrentPurchase().getPurchase().getPurchaseToken();

        bindViews();

        initPlans();

        // From here on, billing results relayed by the app reach onPurchaseResult.
        LocalBroadcaster.getInstance(this).registerReceiver(purchaseUpdateReceiver, new IntentFilter("purchase_updated_called"));



    }

    @Override
    protected void onDestroy() {
        // Unregisters only the receiver registered in onCreate; transactionReceiver is registered
        // per purchase in startPurchaseFlow.
        LocalBroadcaster.getInstance(this).unregisterReceiver(purchaseUpdateReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hands this instance to app on every resume.
        app.setPendingActivity(this);

    }

    public static String generateTransactionId() {
        // Produces the 36-character UUID string without its four hyphens, giving 32 hex
        // characters.
        return UUID.randomUUID().toString().replaceAll("-", ""); // Generates a random, unique ID
    }

    /**
     * Locks the Proceed button by removing its listener, disabling clicks and dimming it to half
     * alpha; only the error branch of onPurchaseResult restores it. Resetting transactionStatus to
     * -1 and googlePurchase to null before the poller restarts keeps results from a previous
     * attempt out of this one.
     */
    private void startPurchaseFlow(String planId, int isInApp) {
        proceedButton.setOnClickListener(null);
        proceedButton.setClickable(false);
        proceedButton.setAlpha(0.5f);

        progressBar.setVisibility(View.VISIBLE);

        // The receiver must be in place before billing starts, so a status pushed for the new
        // transactionId is not missed.
        LocalBroadcaster.getInstance(this).registerReceiver((transactionReceiver), new IntentFilter("inform_trans_happen"));

        transactionPoller = new TransactionRetrier();
        transactionId = generateTransactionId();
        transactionStatus = -1;
        googlePurchase = null;
        transactionPoller.restart(getApplicationContext(), transactionId);

        // A single product is queried by plan id. isInApp == 1 selects the "inapp" type; any other
        // value selects "subs".
        ImmutableList productDetailsParams = ImmutableList.of(QueryProductDetailsParams.Product.newBuilder().setProductId(planId).setProductType(isInApp == 1 ? "inapp" : "subs").build());
        AnalyticsTracker ok = new AnalyticsTracker();
        String productDetailsParamsJson = ok.toJson(productDetailsParams);

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productDetailsParams).build();
        AnalyticsTracker analyticsTracker = new AnalyticsTracker();
        String queryProductDetailsParamsJson = analyticsTracker.toJson(queryProductDetailsParams);

        app.billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List productDetailsList) {
                String billingResultJson = new AnalyticsTracker().toJson(billingResult);
                String productDetailsListJson = new AnalyticsTracker().toJson(productDetailsList);



                // Response code 0 is the billing library's OK code. Any other code shows the
                // purchase error sheet.
                if (billingResult.getResponseCode() == 0) {

                    if (productDetailsList.size() > 0) {

                        // Only subscriptions carry offer details; for an in-app product the loop
                        // body is skipped and the empty offer token is passed.
                        String offerToken = "";

                        List<ProductDetails> productDetailList = (List<ProductDetails>) productDetailsList;
                        for (ProductDetails productDetails : productDetailList) {
                            if (productDetails.getSubscriptionOfferDetails() != null && !productDetails.getSubscriptionOfferDetails().isEmpty()) {
                                // Each iteration overwrites offerToken, so the last offer of the
                                // last product wins. For example, with offers A then B, B's token
                                // is used.
                                for (int i = 0; i < productDetails.getSubscriptionOfferDetails().size(); i++) {
                                    ProductDetails.PricingPhase offerDetails = (ProductDetails.PricingPhase) ((ProductDetails.SubscriptionOfferDetails) productDetails.getSubscriptionOfferDetails().get(i)).getPricingPhases().getPricingPhaseList().get(0);
                                    offerDetails.getFormattedPrice();

                                    offerToken = ((ProductDetails.SubscriptionOfferDetails) productDetails.getSubscriptionOfferDetails().get(i)).getOfferToken();
                                }
                            }

                        }

                        String transID = transactionId;
                        // Only the first returned product is sent to the billing flow; the query
                        // asked for one product.
                        ImmutableList productDetailsParamsList = ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails((ProductDetails) productDetailsList.get(0))
                                        .setOfferToken(offerToken)
                                        .build()
                        );

                        String userId = prefs.getString("mappedUserId", "");

                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .setObfuscatedAccountId(transID + userId)
                                .setIsOfferPersonalized(true)
                                .build();

                        // The outcome does not come back here; it arrives through
                        // purchaseUpdateReceiver.
                        app.billingClient.launchBillingFlow(ApplyPromoCodeActivity.this, billingFlowParams);
                    } else {
                        Toast.makeText(getApplicationContext(), "Subscribe Item " + planId + " not Found", Toast.LENGTH_SHORT).show();

                    }

                } else {
                    showPurchaseError("Sorry Payment Not Initiated, Try After Some Time.", 0);

                }

            }
        });
    }

    /**
     * Value 1 shows the non-cancelable success-and-wait sheet, but only when the sheet is not
     * already added or visible, so repeated calls do not show it twice. Any other value dismisses
     * the sheet if it is visible.
     */
    void showPaymentSheet(int purchaseStatus) {
        paymentState = purchaseStatus;
        if (purchaseStatus == 1) {
            Bundle args = new Bundle();
            args.putInt("from", 49);
            if ((!paymentSheet.isAdded()) && (!paymentSheet.isVisible())) {
                paymentSheet.setArguments(args);
                paymentSheet.setCancelable(false);
                paymentSheet.show(getSupportFragmentManager(), "purchSuccess_and_wait");
            }
        } else {
            if (paymentSheet != null)
                if (paymentSheet.isVisible())
                    paymentSheet.dismiss();
        }


    }

    public void cancelPendingRetries() {
        // Passing null removes every queued callback and message on handler, which here are the
        // delayed retries posted by retryVerifyPayment. retryIndex is left unchanged.
        handler.removeCallbacksAndMessages(null);
    }

    void removeErrorView() {

        // The indexOfChild check makes removal a no-op when the view was never added or has
        // already been removed.
        if (container.indexOfChild(errorView) >= 0)
            container.removeView(errorView);
    }

    void removeShimmerView() {
        if (container.indexOfChild(shimmerView) >= 0)
            container.removeView(shimmerView);
    }

    /**
     * Shown only when no bottom sheet is already up. It uses "from" 129 with a cancelable sheet;
     * stepNum is not read.
     */
    public void showPaymentError(String msg, int stepNum) {
        if (paymentSheet != null) {
            if (!isBottomSheetShown()) {
                Bundle args = new Bundle();
                args.putInt("from", 129);
                args.putString("Err_msg", msg);
                paymentSheet.setArguments(args);
                paymentSheet.setCancelable(true);
                paymentSheet.show(getSupportFragmentManager(), paymentSheet.getTag());
            }
        }
    }

    /**
     * Same as showPaymentError except for "from" 701. It is used when billing cannot be started.
     */
    public void showPurchaseError(String msg, int stepNum) {
        if (paymentSheet != null) {
            if (!isBottomSheetShown()) {
                Bundle args = new Bundle();
                args.putInt("from", 701);
                args.putString("Err_msg", msg);
                paymentSheet.setArguments(args);
                paymentSheet.setCancelable(true);
                paymentSheet.show(getSupportFragmentManager(), paymentSheet.getTag());
            }
        }
    }

    /**
     * Each call inflates a fresh recycler layout into container and then looks the recycler up by
     * id within container.
     */
    void showPlans() {
        container.setVisibility(View.VISIBLE);
        promoCodeView.setVisibility(View.GONE);
        oneLayout.setVisibility(View.VISIBLE);


        View recyclerView = ((LayoutInflater) LayoutInflater.from(this)).inflate(R.layout.recyclerview_layout, container, false);
        container.addView(recyclerView);

        plansRecyclerView = (RecyclerView) container.findViewById(R.id.recycler_view);
        plansRecyclerView.setPadding((utils.dpToPx(this, 20)), 0,
                (utils.dpToPx(this, 20)), 0);


        // For promo type 49 the pre-selected plans are unchecked before the selection search
        // further down. So if the pre-selected plan was the only checked one and nothing was
        // picked, the sheet gets no "selected_plan" argument.
        if (promoType == 49) {
            for (MembershipPlansModel membershipPlansModel :
                    (ArrayList<MembershipPlansModel>) membershipPlansList) {
                if (membershipPlansModel.getMembershipPlans().getPreSelected() == 1) {
                    membershipPlansModel.setChecked(false);
                }
            }
        }

        // With an empty plan list no adapter is attached, and the recycler stays empty.
        if (membershipPlansList != null && !membershipPlansList.isEmpty()) {
            plansAdapter = new MembershipPlansAdapter(this, typeface, 1, planSelectionListener, applyListener);
            plansAdapter.setPlans(membershipPlansList);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
            plansRecyclerView.setLayoutManager(mLayoutManager);
            plansRecyclerView.setNestedScrollingEnabled(false);
            plansRecyclerView.setAdapter(plansAdapter);
        }

        titleView.setText("Membership Plans");

        if (promoType == 49) {

            if (!isBottomSheetShown()) {

                Bundle args = new Bundle();
                args.putInt("from", 49);
                args.putString("prefilled_promo_code", promoCode);
                args.putBoolean("free_membership", true);
                // The plan the user picked takes priority; without one, the first checked plan in
                // list order is sent as JSON.
                if (selectedPlanModel == null) {
                    if (membershipPlansList != null && membershipPlansList.size() > 0) {
                        for (MembershipPlansModel membershipPlansModel : (ArrayList<MembershipPlansModel>) membershipPlansList) {
                            if (membershipPlansModel.isChecked()) {
                                AnalyticsTracker ok = new AnalyticsTracker();
                                String membershipPlansModelJson = ok.toJson(membershipPlansModel);
                                args.putString("selected_plan", membershipPlansModelJson);
                                break;
                            }
                        }
                    }
                } else {
                    AnalyticsTracker ok = new AnalyticsTracker();
                    String membershipPlansModelJson = ok.toJson(selectedPlanModel);
                    args.putString("selected_plan", membershipPlansModelJson);
                }

                args.putInt("promo_type", promoType);

                paymentSheet.setArguments(args);
                paymentSheet.setCancelable(true);

                paymentSheet.show(getSupportFragmentManager(), "baseBottomsheetDialogFragment");
            }

        }

        promoCodeContainer.setVisibility(View.VISIBLE);
        rootProceedLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Inflates a new error layout into container on each call. Its own Try Again button removes
     * the layout and reruns initPlans, which shows the shimmer and fetches the plans again.
     */
    void showErrorView(String heading, String subheading, int iconRes) {
        errorView = ((LayoutInflater) LayoutInflater.from(this)).inflate(R.layout.error_layout, container, false);
        container.addView(errorView);
        TextView headingTv = (TextView) errorView.findViewById(R.id.text);
        TextView subHeadingTv = (TextView) errorView.findViewById(R.id.text2);
        headingTv.setTypeface(typeface);

        RelativeLayout layout = (RelativeLayout) errorView.findViewById(R.id.error_layout);
        layout.setVisibility(View.VISIBLE);
        // This is the error layout's own button and only shadows the proceedButton field.
        RelativeLayout proceedButton = (RelativeLayout) errorView.findViewById(R.id.proceed_button);

        TextView proceedTextView = (TextView) errorView.findViewById(R.id.proceed_tv);
        proceedTextView.setText("Try Again");
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApplyPromoCodeActivity.this.removeErrorView();
                ApplyPromoCodeActivity.this.initPlans();
            }
        });
        ImageView icon = (ImageView) errorView.findViewById(R.id.icon);
        icon.setImageResource(iconRes);
        headingTv.setText(heading);
        subHeadingTv.setText(subheading);
    }

    void showShimmerView() {
        // Any earlier shimmer is removed first, so repeated calls leave only one placeholder.
        if (shimmerView != null)
            if (container.indexOfChild(shimmerView) >= 0)
                container.removeView(shimmerView);

        LayoutInflater inflater = LayoutInflater.from(this);
        shimmerView = inflater.inflate(R.layout.base_shimmer_layout, container, false);
        container.addView(shimmerView);
        ShimmerFrameLayout shimmerFrameLayout = (ShimmerFrameLayout) shimmerView
                .findViewById(R.id.shimmer_root_layout);

        LinearLayout linearLayout = new LinearLayout(this);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The margins are raw pixels, not dp, unlike the recycler padding in showPlans.
        linearLayoutParams.setMargins(40, 40, 40, 40);
        linearLayout.setLayoutParams(linearLayoutParams);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // Three grey placeholder rows, built from the real plan item layout, stand in for the
        // plans while loading.
        for (int i = 0; i < 3; i++) {
            View shimmerItemView = inflater.inflate(R.layout.memship_plans_item, container, false);
            RelativeLayout mainLayout = (RelativeLayout) shimmerItemView.findViewById(R.id.mainlayout);
            utils.setRoundedBackground(this, mainLayout, "#e6e6e6", "#e6e6e6", 8, 1);
            linearLayout.addView(shimmerItemView, i);
        }

        shimmerFrameLayout.addView(linearLayout);
        // The proceed area stays hidden until refreshUiState or showPlans makes it visible again.
        rootProceedLayout.setVisibility(View.GONE);
    }

    // Both product queries (in-app and subscriptions) must report back before the UI is refreshed
    public void onSkuDetailsLoaded() {
        // loadSkuDetails resets the counter to 0. Each of its two branches adds one, either from a
        // successful query callback or at once when that product type has no plans. A query that
        // fails or returns a null list never counts, so the shimmer then stays and refreshUiState
        // is not reached.
        pendingLoadCount++;
        if (pendingLoadCount == 2) {
            // Posting to the main looper runs the view changes on the UI thread, whichever thread
            // delivered the last count.
            Handler mainHandler = new Handler(Looper.getMainLooper());

            mainHandler.post(() -> {
                removeShimmerView();
                refreshUiState();
            });
        }
    }

    @Override
    public void onPlanSelected(MembershipPlansModel plansModel) {


        // The button shows the currency symbol, the price and "Amount to Pay" on a second line.
        // The styled span runs over the first price.length() + 2 characters, which is the symbol,
        // the space and the price when the symbol is one character. For example, "$ 4.99" is 6
        // characters.
        selectedPlanModel = plansModel;
        // Currency.getInstance throws on an invalid currency code; the code comes from the server
        // plan or the product query.
        String proceedButtonText = Currency.getInstance(plansModel.getMembershipPlans().getPriceCurrencyCode()).getSymbol() + " " + plansModel.getMembershipPlans().getPrice() + "\n" + "Amount to Pay";
        proceedTextView.setText(utils.getStyledText(proceedButtonText, 0, plansModel.getMembershipPlans().getPrice().length() + 2, getResources().getColor(R.color.white), typeface, 2));
        proceedArrow.setImageResource(R.drawable.kj_chevron_white);
        proceedArrow.setRotation(270);
    }

    /**
     * Each call schedules one verifyPayment attempt after retryDelays[retryIndex], read before the
     * runnable increments the index. The first call comes from onPurchaseResult, so the first
     * check runs after 3000 ms. The eight delays add up to 60000 ms. Once the index reaches the
     * array length, transactionStatus becomes 2 and the purchase is recorded in the app.
     * handlePurchaseResult then shows the plans and the pending sheet.
     */
    public void retryVerifyPayment(String purchaseState, String orderId, String itemId, int finalTransactionStatus) {
        if (retryDelays.length > retryIndex) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    retryIndex++;
                    try {
                        // The TransactionRetrier is restarted before every attempt except the one
                        // that uses the last slot, and only while its lastResult is 0. Its
                        // lastResult is passed to verifyPayment as connectionStatus.
                        if (retryDelays.length != (retryIndex)) {
                            if (TransactionRetrier.lastResult == 0)
                                new TransactionRetrier().start(getApplicationContext(), transactionId);
                        }
                        ApplyPromoCodeActivity.this
                                .verifyPayment(purchaseState, orderId, itemId, finalTransactionStatus,
                                        TransactionRetrier.lastResult);
                    } catch (CertificateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (KeyStoreException e) {
                        e.printStackTrace();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (KeyManagementException e) {
                        e.printStackTrace();
                    }
                }
            }, retryDelays[retryIndex]);
        } else {
            // Status 2 marks exhausted retries; transactionReceiver ignores later pushed updates
            // once it is set.
            transactionStatus = 2;
            app.setPurchase(new CustomGooglePurchase(selectedPlanModel.getMembershipPlans().getIsInAppProduct(), googlePurchase));
            cancelPendingRetries();

            progressBar.setVisibility(View.GONE);
            handlePurchaseResult();
        }
    }

    /**
     * Only triggers fetchMembershipPlans. The checked exceptions thrown while building the API
     * client are printed and otherwise dropped, which leaves the shimmer on screen.
     */
    public void checkPaymentStatus() {
        try {
            fetchMembershipPlans();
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

    public void fetchMembershipPlans() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        ApiClient.createApi(getApplicationContext(), "")
                .post_Get_MemberShip_Plans().enqueue(new Callback<GetMembershipPlans>() {
            @Override
            public void onFailure(Call<GetMembershipPlans> call, Throwable t) {
                // The failure is converted through buildError with code -5000. Code 1000 gets the
                // no-internet icon and every other code the generic failure icon.
                ErrorInfo errorInfo = ApplyPromoCodeActivity.this.buildError(t, -5000, null);
                if (errorInfo.getCode() == 1000) {
                    ApplyPromoCodeActivity.this
                            .showErrorView(errorInfo.getHeading(), errorInfo.getSubHeading(), R.drawable.kj_no_internet);
                } else {
                    ApplyPromoCodeActivity.this
                            .showErrorView(errorInfo.getHeading(), errorInfo.getSubHeading(), R.drawable.kj_signup_failed);
                }

                removeShimmerView();
            }

            @Override
            public void onResponse(Call<GetMembershipPlans> call, Response<GetMembershipPlans> response) {
                if (response.isSuccessful()) {
                    if (((GetMembershipPlans) response.body()).getSuccess().intValue() == 1) {
                        // If the activity is finishing, the response is ignored, and the list and
                        // shimmer are left untouched.
                        if (!isFinishing()) {
                            if (membershipPlansList != null)
                                membershipPlansList.clear();

                            // The list is rebuilt from scratch. Plans flagged pre-selected start
                            // checked, and every other plan starts unchecked.
                            for (MembershipPlans membershipPlans : ((GetMembershipPlans) response.body()).getMembershipPlans()) {
                                MembershipPlansModel membershipPlansModel = new MembershipPlansModel();
                                membershipPlansModel.setMembershipPlans(membershipPlans);

                                if (membershipPlans.getPreSelected() == 1) {
                                    membershipPlansModel.setChecked(true);
                                } else {
                                    membershipPlansModel.setChecked(false);
                                }
                                membershipPlansList.add(membershipPlansModel);
                            }

                            // Prices from Play replace the server values before the UI refresh.
                            loadSkuDetails();
                        }
                    } else {
                        ApplyPromoCodeActivity activity = ApplyPromoCodeActivity.this;
                        activity.showErrorView(activity.getResources().getString(R.string.errorHeading), ApplyPromoCodeActivity.this.getResources()
                                .getString(R.string.errorSubHeading), R.drawable.kj_signup_failed);
                        // On every error path the error view is added before the shimmer is
                        // removed.
                        removeShimmerView();
                    }
                } else {
                    ApplyPromoCodeActivity activity = ApplyPromoCodeActivity.this;
                    activity.showErrorView(activity.getResources().getString(R.string.errorHeading), ApplyPromoCodeActivity.this.getResources()
                            .getString(R.string.errorSubHeading), R.drawable.kj_signup_failed);
                    removeShimmerView();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent.putExtras(new Bundle());
        // Backing out returns RESULT_OK with an empty bundle, the same result that Proceed returns
        // for an active membership.
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Clicks within 1000 ms of the last accepted one are ignored. elapsedRealtime is
        // monotonic, so changes to the wall clock do not affect the debounce.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        switch (v.getId()) {
            case R.id.container_consume:
                // Consumes the purchase whose token is app.cachedRegId.
                consumePurchase(app.cachedRegId);
                break;
            case R.id.cancel_subs:
                showPaymentError("", 0);
                break;
            case R.id.close:
                onBackPressed();
                break;
            case R.id.proceed_button:
                onProceedClicked();
                break;
            case R.id.promo_code:
                isBottomSheetShown();
                break;
            case R.id.remove:
                // A null promo list clears the applied code and the discount labels.
                applyPromoCode(null, null, null);
                break;
            default:
                break;
        }
    }

    /**
     * Parameter names do not match what onPurchaseResult passes: purchaseState carries the
     * purchase token, orderId carries transactionId, itemId carries the plan id, and
     * finalTransactionStatus is 1. Once transactionStatus has left -1, because of an earlier
     * response, a pushed update or exhaustion, queued retries are cleared and no request is sent.
     */
    public void verifyPayment(String purchaseState, String orderId, String itemId, int finalTransactionStatus, int connectionStatus) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        if (transactionStatus != -1) {
            cancelPendingRetries();
            return;
        }
        new RetrofitApisClass().checkPayment(getApplicationContext(), purchaseState, orderId, itemId, finalTransactionStatus,
                connectionStatus, new Callback<checkPayment>() {


                    @Override
                    public void onFailure(Call<checkPayment> call, Throwable t) {
                        // Network failures consume one slot of the retry timetable.
                        retryVerifyPayment(purchaseState, orderId, itemId, finalTransactionStatus);
                    }

                    @Override
                    public void onResponse(Call<checkPayment> call, Response<checkPayment> response) {
                        if (response.isSuccessful()) {
                            // The spinner is hidden on any HTTP success, including the responses
                            // that lead to another retry.
                            progressBar.setVisibility(View.GONE);
                            if (((checkPayment) response.body()).getSuccess().intValue() == 1) {
                                // A billing-token object returned by the server is saved to
                                // preferences whether or not the purchase is confirmed.
                                if (((checkPayment) response.body()).getGoogleBillingTokenObj() != null)
                                    utils.saveGoogleBillingToken(prefs, ((checkPayment) response.body()).getGoogleBillingTokenObj());
                                // Server status 1 records the purchase, stores the validity under
                                // "memVal" and finishes with success. Statuses 0 and 3 are stored
                                // as they are and finished through the non-success branch of
                                // handlePurchaseResult. Status -1 means retry. Any other value
                                // leaves transactionStatus at -1 and schedules nothing.
                                if (((checkPayment) response.body()).getStatus() == 1) {
                                    app.setPurchase(new CustomGooglePurchase(selectedPlanModel.getMembershipPlans().getIsInAppProduct(), googlePurchase));
                                    String val = ((checkPayment) response.body()).getValidity();
                                    if (app != null && val != null && !val.isEmpty())
                                        app.prefs.edit().putString("memVal", val).apply();
                                    transactionStatus = 1;
                                    cancelPendingRetries();
                                    handlePurchaseResult();

                                } else if (((checkPayment) response.body()).getStatus() == 0) {
                                    transactionStatus = 0;
                                    cancelPendingRetries();
                                    handlePurchaseResult();

                                } else if (((checkPayment) response.body()).getStatus() == 3) {
                                    transactionStatus = 3;
                                    cancelPendingRetries();
                                    handlePurchaseResult();

                                } else if (((checkPayment) response.body()).getStatus() == -1) {
                                    retryVerifyPayment(purchaseState, orderId, itemId, finalTransactionStatus);
                                }
                            } else {
                                // A response with success other than 1 also retries.
                                retryVerifyPayment(purchaseState, orderId, itemId, finalTransactionStatus);
                            }

                        } else {
                            retryVerifyPayment(purchaseState, orderId, itemId, finalTransactionStatus);
                        }

                    }
                });
    }

    /**
     * Asks Play to consume the given purchase token. The result toast and the hiding of the
     * consume row are posted to the main looper, and the row is hidden whether or not consumption
     * succeeded.
     */
    void consumePurchase(String token) {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(token)
                        .build();


        ConsumeResponseListener listener = new ConsumeResponseListener() {
            // The message is kept on the listener instance so the posted runnable can read it.
            String resultMessage = "";

            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken) {

                if (billingResult.getResponseCode() == 0) {
                    resultMessage = "consumed";


                } else {
                    resultMessage = "Not Consumed";

                }

                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(getApplicationContext(), resultMessage, Toast.LENGTH_SHORT).show();
                        consumeContainer.setVisibility(View.GONE);
                    }
                });
            }
        };
        app.billingClient.consumeAsync(consumeParams, listener);
    }

    public int getPaymentState() {
        return paymentState;
    }

    /**
     * Shows the non-cancelable pending sheet (from 49) after 500 ms. The delay separates this show
     * from the dismiss that handlePurchaseResult issues just before on the same sheet instance.
     */
    void showPaymentPendingSheet() {

        Bundle args = new Bundle();
        args.putInt("from", 49);

        // new Handler() binds to the calling thread's looper, so this needs to be called from a
        // thread that has one, such as the UI thread.
        Handler handlerTimer = new Handler();
        handlerTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                paymentSheet.setArguments(args);
                paymentSheet.setCancelable(false);
                paymentSheet.show(getSupportFragmentManager(), "Membership_Payment_Pending");

            }
        }, 500);

    }

    void showPlansContainer() {
        rootProceedLayout.setVisibility(View.VISIBLE);
        // showPlans inflates another recycler layout on each call.
        showPlans();

    }

    void hidePlansContainer() {
        rootProceedLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Status 1 means success. If the sheet is already up, a "show_Transaction_tick" broadcast
     * carrying the lifetime flag updates it; otherwise the sheet is opened with
     * purchsuccessfromFcm 1. In both cases the proceed area is hidden. Every other status, such as
     * 0, 2 or 3, dismisses the sheet, shows the plans again and opens the pending sheet after 500
     * ms.
     */
    void handlePurchaseResult() {

        if (transactionStatus == 1) {
            if (paymentSheet.isVisible()) {
                Bundle args = new Bundle();
                args.putInt("from", 49);
                args.putInt("purchsuccessfromFcm", 0);
                Intent iobj = new Intent("show_Transaction_tick");
                iobj.putExtra("isLifetimePlan", selectedPlanModel.getMembershipPlans().getIsLifetimePlan());
                LocalBroadcaster.getInstance(getBaseContext()).sendBroadcast(iobj);

            } else {
                Bundle args = new Bundle();
                args.putInt("from", 49);
                args.putInt("purchsuccessfromFcm", 1);
                args.putInt("isLifetimePlan", selectedPlanModel.getMembershipPlans().getIsLifetimePlan());
                paymentSheet.setArguments(args);
                paymentSheet.setCancelable(false);
                paymentSheet.show(getSupportFragmentManager(), "Membership_Payment_Pending");
            }
            hidePlansContainer();

        } else {
            showPaymentSheet(0);
            showPlansContainer();
            showPaymentPendingSheet();
        }

    }

    void initPlans() {
        // Shared by onCreate and the Try Again button: the placeholder first, then the plan fetch.
        showShimmerView();
        checkPaymentStatus();
    }

    private void loadSkuDetails() {
        // Resetting the counter here lets a refetch wait for two fresh reports.
        pendingLoadCount = 0;

        List<String> inAppProductList = new ArrayList<>();
        List<String> subscriptionProductList = new ArrayList<>();

        // Plans with isInAppProduct == 1 are queried as "inapp"; all others are queried as "subs".
        for (int i = 0; i < membershipPlansList.size(); i++) {
            MembershipPlansModel membershipPlansModel = (MembershipPlansModel) membershipPlansList.get(i);
            if (membershipPlansModel.getMembershipPlans().getIsInAppProduct() == 1) {
                inAppProductList.add(membershipPlansModel.getMembershipPlans().getPlanId());
            } else {
                subscriptionProductList.add(membershipPlansModel.getMembershipPlans().getPlanId());
            }
        }

        SkuDetailsParams inAppParams = !inAppProductList.isEmpty()
                ? SkuDetailsParams.newBuilder()
                .setSkusList(inAppProductList)
                .setType("inapp")
                .build()
                : null;


        SkuDetailsParams subscriptionParams = !subscriptionProductList.isEmpty()
                ? SkuDetailsParams.newBuilder()
                .setSkusList(subscriptionProductList)
                .setType("subs")
                .build()
                : null;


        // While the billing client is not ready, neither query runs and the counter stays at 0.
        if (app.billingClient.isReady()) {

            // Query in-app products
            if (!inAppProductList.isEmpty()) {
                app.billingClient.querySkuDetailsAsync(inAppParams, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List list) {

                        if (billingResult.getResponseCode() == 0 && list != null) {

                            List<SkuDetails> skuDetailsList = (List<SkuDetails>) list;
                            for (SkuDetails skuDetails : skuDetailsList) {

                                for (MembershipPlansModel membershipPlansModel : (ArrayList<MembershipPlansModel>) membershipPlansList) {
                                    // The first plan whose id equals the SKU gets the Play price
                                    // and currency code, and the inner loop stops there.
                                    if (membershipPlansModel.getMembershipPlans().getPlanId().equals(skuDetails.getSku())) {
                                        // The price is converted from micros exactly with
                                        // BigDecimal. For example, 4990000 micros becomes "4.99"
                                        // and 199000000 becomes "199".
                                        String price = new BigDecimal(skuDetails.getPriceAmountMicros()).divide(new BigDecimal(1000000)).toString();
                                        membershipPlansModel.getMembershipPlans().setPrice(price);
                                        membershipPlansModel.getMembershipPlans().setPriceCurrencyCode(skuDetails.getPriceCurrencyCode());
                                        break;
                                    }
                                }

                            }
                            // The count is added only after every returned SKU has been applied to
                            // the list.
                            ApplyPromoCodeActivity.this.onSkuDetailsLoaded();
                        }
                    }
                });
            } else {
                ApplyPromoCodeActivity.this.onSkuDetailsLoaded();
            }

            // Query subscription products
            if (!subscriptionProductList.isEmpty()) {
                app.billingClient.querySkuDetailsAsync(subscriptionParams, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List list) {

                        if (billingResult.getResponseCode() == 0 && list != null) {

                            List<SkuDetails> skuDetailsList = (List<SkuDetails>) list;
                            for (SkuDetails skuDetails : skuDetailsList) {
                                for (MembershipPlansModel membershipPlansModel : (ArrayList<MembershipPlansModel>) membershipPlansList) {
                                    if (membershipPlansModel.getMembershipPlans().getPlanId().equals(skuDetails.getSku())) {

                                        // Same micros-to-price conversion as for in-app products.
                                        String price = new BigDecimal(skuDetails.getPriceAmountMicros()).divide(new BigDecimal(1000000)).toString();
                                        membershipPlansModel.getMembershipPlans().setPrice(price);
                                        membershipPlansModel.getMembershipPlans().setPriceCurrencyCode(skuDetails.getPriceCurrencyCode());
                                        break;
                                    }
                                }

                            }
                            ApplyPromoCodeActivity.this.onSkuDetailsLoaded();
                        }
                    }
                });
            } else {
                ApplyPromoCodeActivity.this.onSkuDetailsLoaded();
            }
        }
    }

    void refreshUiState() {
        // The membership flag and token are read again because a purchase may have changed them
        // since onCreate.
        membershipActive = utils.getMembershipActive(app);
        if (app.getCurrentPurchase() != null)
            activeToken = app.getCurrentPurchase().getPurchase().getPurchaseToken();

        // An active membership with a known token hides the plans entirely.
        if (membershipActive == 1 && !activeToken.isEmpty()) {
            hidePlansContainer();
        } else if (membershipPlansList != null && membershipPlansList.size() > 0) {
            showPlansContainer();
            // A pending sheet is shown when a current purchase exists but its token is missing
            // from the saved list: either the list is empty, or its last entry holds a different
            // token.
            if (!activeToken.isEmpty() && googleBillingTokens != null) {

                if (googleBillingTokens.size() != 0) {
                    if (googleBillingTokens.size() > 0 && !((Login.googleBillingTokenDetls) googleBillingTokens.get(googleBillingTokens.size() - 1)).getToken().equals(activeToken)) {
                        showPaymentPendingSheet();
                    }
                } else {
                    showPaymentPendingSheet();
                }
            }

        } else {
            // With no plans loaded, only the proceed area is made visible.
            rootProceedLayout.setVisibility(View.VISIBLE);
        }
    }

    void bindViews() {
        titleView = (TextView) findViewById(R.id.textView);
        closeButton = (ImageView) findViewById(R.id.close);
        container = (RelativeLayout) findViewById(R.id.container);
        container2 = (RelativeLayout) findViewById(R.id.container2);
        container3 = (RelativeLayout) findViewById(R.id.container3);
        oneLayout = (RelativeLayout) findViewById(R.id.one);
        proceedButton = (RelativeLayout) findViewById(R.id.proceed_button);
        proceedTextView = (TextView) findViewById(R.id.proceed_tv);
        rootLayout = (CoordinatorLayout) findViewById(R.id.rootlayout);
        promoCodeView = (TextView) findViewById(R.id.promo_code);
        proceedArrow = (ImageView) findViewById(R.id.proceed_arrow);
        removeButton = (ImageView) findViewById(R.id.remove);
        promoCodeContainer = (LinearLayout) findViewById(R.id.promoCodeLayout);
        rootProceedLayout = (RelativeLayout) findViewById(R.id.root_proceed_layout);
        frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        consumeContainer = (RelativeLayout) findViewById(R.id.container_consume);

        // All five views dispatch through onClick, which debounces them.
        consumeContainer.setOnClickListener(this);
        proceedButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        promoCodeView.setOnClickListener(this);
        removeButton.setOnClickListener(this);
        titleView.setTypeface(typeface);
        // The label stays "Continue" until a plan is picked.
        proceedTextView.setText("Continue");

    }


    public void onProceedClicked() {
        // Users who already hold an active membership with a known token leave with RESULT_OK
        // instead of buying.
        if (!activeToken.isEmpty() && membershipActive == 1) {
            Intent returnIntent = new Intent();
            returnIntent.putExtras(new Bundle());
            setResult(RESULT_OK, returnIntent);
            finish();
        } else if (selectedPlanModel != null) {
            // Both values are parsed from the same price string, so full_payment is true whenever
            // parsing succeeds, and the branch depends on appliedPromoCode alone. A price that is
            // not a number makes the BigDecimal constructor throw.
            BigDecimal amountVal = new BigDecimal(selectedPlanModel.getMembershipPlans().getPrice());

            BigDecimal amount = new BigDecimal(selectedPlanModel.getMembershipPlans().getPrice());

            boolean full_payment = amountVal.compareTo(amount) == 0;

            if (full_payment && appliedPromoCode != null && !(appliedPromoCode.isEmpty())) {

                Bundle bundle = new Bundle();
                bundle.putInt("from", 6245);


                // With a promo code applied, a separate non-cancelable sheet from 6245 takes over,
                // and no billing flow starts here.
                BaseBottomSheetDialogFragment verifyBottomSheetDialog = new BaseBottomSheetDialogFragment();
                verifyBottomSheetDialog.setArguments(bundle);
                verifyBottomSheetDialog.setCancelable(false);
                verifyBottomSheetDialog.show(getSupportFragmentManager(), verifyBottomSheetDialog.getTag());
            } else {

                if (app.billingClient.isReady()) {
                    startPurchaseFlow(selectedPlanModel.getMembershipPlans().getPlanId(), selectedPlanModel.getMembershipPlans().getIsInAppProduct());
                } else {
                    // Billing client is not connected: rebuild it and start the purchase once connected
                    app.billingClient = BillingClient.newBuilder(this).setListener(app.purchaseListener

                    ).enablePendingPurchases().build();


                    app.billingClient.startConnection(new BillingClientStateListener() {
                        @Override
                        public void onBillingSetupFinished(BillingResult billingResult) {

                            // The purchase starts only when setup returns 0 (OK); other codes show
                            // the error sheet and a toast with the debug message.
                            if (billingResult.getResponseCode() == 0) {
                                startPurchaseFlow(selectedPlanModel.getMembershipPlans().getPlanId(), selectedPlanModel.getMembershipPlans().getIsInAppProduct());

                            } else {
                                showPurchaseError("Sorry Payment Not Initiated, Try After Some Time.", 0);
                                Toast.makeText(getApplicationContext(), "Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onBillingServiceDisconnected() {
                            showPurchaseError("Sorry Payment Not Initiated, Try After Some Time.", 0);
                        }
                    });
                }
            }
        } else {

            // Reached when no plan has been picked yet.
            showSnackbar(this.rootLayout, "Please select a plan", 3, -1);
        }

    }

    public void applyPromoCode(List checkPromoCodeRes, String discPer, String promoCode) {
        // A null list resets the promo display to the underlined "have promo" text and clears
        // every plan's discount label. Prices written by an earlier promo stay on the models until
        // the plans are fetched again.
        if (checkPromoCodeRes == null) {

            promoCodeView.setText(getResources().getString(R.string.have_promo));
            promoCodeView.setPaintFlags(promoCodeView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            promoCodeView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            removeButton.setVisibility(View.GONE);

            for (MembershipPlansModel membershipPlansModel :
                    (ArrayList<MembershipPlansModel>) membershipPlansList) {
                membershipPlansModel.setDiscount_percent("");
            }
            plansAdapter.setPlans(membershipPlansList);
            plansAdapter.notifyDataSetChanged();
            this.promoCode = "";
            appliedPromoCode = "";
        } else {
            // Promo plans are matched to membership plans by equal validity period. A match gets
            // the promo's final price and the discount percentage.
            for (int i = 0; i < checkPromoCodeRes.size(); i++) {
                CheckPromoCodeRes.Plans promoPlan = (CheckPromoCodeRes.Plans) checkPromoCodeRes.get(i);
                for (MembershipPlansModel membershipPlansModel :
                        (ArrayList<MembershipPlansModel>) membershipPlansList) {
                    if (membershipPlansModel.getMembershipPlans().getValPeriod().equals(promoPlan.getValPeriod())) {
                        // When no plan has been picked, the match for the first promo entry is
                        // checked; plans that were already checked stay checked.
                        if (selectedPlanModel == null) {
                            if (i == 0) {
                                membershipPlansModel.setChecked(true);
                            }
                        }
                        membershipPlansModel.getMembershipPlans().setPrice(promoPlan.getFinalPrice());
                        membershipPlansModel.setDiscount_percent(discPer);
                    }
                }
            }
            plansAdapter.setPlans(membershipPlansList);
            plansAdapter.notifyDataSetChanged();
            this.promoCode = promoCode;
            appliedPromoCode = promoCode;
            // The label quotes the code. The numbers passed to getStyledText are 1 and code length
            // + 1, the positions just after the opening quote and at the closing quote; for
            // "SAVE10" that is 1 and 7.
            String text = "\"" + this.promoCode + "\" Applied!";
            // Setting the flags to ANTI_ALIAS_FLAG alone drops the underline that the reset branch
            // adds.
            promoCodeView.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
            promoCodeView.setText(utils.getStyledText(text, 1, this.promoCode.length() + 1, getResources()
                    .getColor(R.color.colorPrimaryText), typeface, 0));
            Drawable drawable = ResourcesCompat.getDrawable(getResources(),
                    R.drawable.kj_double_tick, getTheme());
            promoCodeView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            removeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On success with a purchase list, the first purchase is kept and the success sheet is shown.
     * If a pushed status has already settled the transaction, the result is handled at once;
     * otherwise the verification retries start. On failure, the Proceed button is unlocked, the
     * code is reported in a toast, and transactionReceiver is unregistered.
     */
    public void onPurchaseResult(BillingResult billingResult, List purchases) {
        boolean hasError = false;
        if (billingResult.getResponseCode() == 0 && purchases != null) {
            for (Purchase purchase : (List<Purchase>) purchases) {
            }
            progressBar.setVisibility(View.GONE);
            showPaymentSheet(1);
            googlePurchase = (Purchase) purchases.get(0);

            if (transactionStatus != -1) {
                app.setPurchase(new CustomGooglePurchase(selectedPlanModel.getMembershipPlans().getIsInAppProduct(), googlePurchase));
                handlePurchaseResult();
            } else {
                // The purchase token, transactionId, plan id and 1 fill verifyPayment's
                // purchaseState, orderId, itemId and finalTransactionStatus slots.
                retryVerifyPayment(((Purchase) purchases.get(0)).getPurchaseToken(), transactionId, selectedPlanModel.getMembershipPlans().getPlanId(), 1);
            }
        } else {
            // Reverses the lock that startPurchaseFlow placed on the Proceed button.
            proceedButton.setOnClickListener(this);
            proceedButton.setClickable(true);
            proceedButton.setAlpha(1.0f);
            progressBar.setVisibility(View.GONE);

            if (billingResult.getResponseCode() == 1) {
                // Handle an error caused by a user cancelling the purchase flow.
                Toast.makeText(getApplicationContext(), " USER_CANCELED ", Toast.LENGTH_SHORT).show();
                // Only a user cancel (code 1) stops the transaction poller.
                if (transactionPoller != null)
                    transactionPoller.cancel();
            } else if (billingResult.getResponseCode() == 7) {
                Toast.makeText(getApplicationContext(), " ITEM_ALREADY_OWNED ", Toast.LENGTH_SHORT).show();
            } else if (billingResult.getResponseCode() == -2) {
                Toast.makeText(getApplicationContext(), " FEATURE_NOT_SUPPORTED ", Toast.LENGTH_SHORT).show();
            } else if (billingResult.getResponseCode() == 3) {
                Toast.makeText(getApplicationContext(), " BILLING_UNAVAILABLE ", Toast.LENGTH_SHORT).show();
            } else if (billingResult.getResponseCode() == 5) {
                Toast.makeText(getApplicationContext(), " DEVELOPER_ERROR ", Toast.LENGTH_SHORT).show();
            } else if (billingResult.getResponseCode() == 4) {
                Toast.makeText(getApplicationContext(), " ITEM_UNAVAILABLE ", Toast.LENGTH_SHORT).show();
            } else if (billingResult.getResponseCode() == 12) {
                Toast.makeText(getApplicationContext(), " NETWORK_ERROR ", Toast.LENGTH_SHORT).show();
            } else if (billingResult.getResponseCode() == -1) {
                Toast.makeText(getApplicationContext(), " SERVICE_DISCONNECTED ", Toast.LENGTH_SHORT).show();
            } else {
                // Handle any other error codes.
                Toast.makeText(getApplicationContext(), "Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
            }
            hasError = true;

        }
        if (hasError && transactionReceiver != null)
            LocalBroadcaster.getInstance(getApplicationContext()).unregisterReceiver((transactionReceiver));

    }


    /**
     * Number of product-query branches that have finished in the current load; refreshUiState runs
     * when it reaches 2.
     */
    private int pendingLoadCount = 0;
    /**
     * -1 while a purchase is unresolved. It becomes 1, 0 or 3 from the server, 2 when the retries
     * run out, or a pushed status from transactionReceiver.
     */
    public int transactionStatus = -1;

    /**
     * Milliseconds before each verification attempt, eight entries totalling 60000 ms.
     */
    int[] retryDelays = {3000, 5000, 7000, 8000, 8000, 9000, 10000, 10000};
    /**
     * Position of the next delay in retryDelays; the code here only ever increments it.
     */
    int retryIndex = 0;
    /**
     * Created when the activity is constructed, so it posts to the main looper. It holds the retry
     * runnables that cancelPendingRetries clears.
     */
    Handler handler = new Handler();

}
