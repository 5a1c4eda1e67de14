/*
 * Displays the signed-in user's profile screen: name, email and phone from stored preferences, a
 * membership status card, an invite banner with a remotely loaded SVG, and rows for password,
 * about, contact, rating and logout. onCreate must run first because it loads the preferences, the
 * App object, the stored billing-token list and the Glide request builders that later steps read.
 * Views are bound only in initViews, which runs when the fragment becomes visible after
 * onCreateView has set rootView. The membership card is redrawn by updateMembershipUi, from
 * initViews and from a local broadcast that is registered in onCreate and unregistered in
 * onDestroy. Tapping a running paid membership opens a billing overlay in frameLayout, which
 * hideBillingResult removes again.
 */
package com.alnovel.android.Fragment;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.alnovel.android.AboutUsActivity;
import com.alnovel.android.App;
import com.alnovel.android.ApplyPromoCodeActivity;
import com.alnovel.android.BaseActivity;
import com.alnovel.android.Expense.ExpenseMainActivity;
import com.alnovel.android.GetHelpActivity;
import com.alnovel.android.InviteActivity;
import com.alnovel.android.R;
import com.alnovel.android.Util.Utils;
import com.alnovel.android.widgets.GlideApp;
import com.alnovel.android.widgets.SvgLoadListener;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import models.Login;

/**
 * Serves as the app bar's offset listener, which drives the compact toolbar header, and as the
 * shared click listener for the menu rows, the invite button, the close icon and the membership
 * card.
 */
public class ProfileFragment extends Fragment implements AppBarLayout.OnOffsetChangedListener, View.OnClickListener {
    CoordinatorLayout coordinatorLayout;
    AppBarLayout appBarLayout;
    RelativeLayout rateLayout, aboutLayout, contactUsLayout;
    RelativeLayout logoutLayout;
    TextView nameText,phoneText;
    RelativeLayout passwordLayout;
    TextView emailText;
    TextView toolbarTitle;
    View toolbarLine;
    RelativeLayout containerLayout;
    ImageView avatarImage;
    ImageView closeAvatarImage;
    ImageView verifyIcon;
    Typeface typefaceMyriad, typefaceMyriadRegular;
    View rootView;
    ImageView pictureImage;
    ProgressDialog logoutProgressDialog;
    boolean hasMembership = false;
    public boolean isRefreshing = false;
    int pendingCount = 0;
    ImageView buyMembershipImage;
    RelativeLayout proceedButton;
    TextView membershipStatusText, membershipDescText, proceedText, inviteProceedText;
    TextView billingDescText, billingProceedText;
    ImageView closeIcon;
    App app;
    /**
     * SharedPreferences file that onCreate reads for the email and user name; the mobile number
     * comes from app.customPrefs instead.
     */
    String prefsFileName = "MyPrefsFile";
    boolean pending = false;
    Utils utils;
    LinearLayout buyMembershipLayout, buyButtonLayout, inviteImgLayout, billingMembershipLayout;
    RelativeLayout inviteProceedButton, billingProceedButton;
    FrameLayout frameLayout;
    /**
     * Elapsed-realtime value of the last click that onClick accepted, used for its one-second
     * debounce.
     */
    private long lastClickTime = 0;
    ImageView inviteImage;
    RelativeLayout bottomInviteLayout, inviteTextLayout;
    TextView referTitle, referDesc;
    LinearLayout buyExtendContainer;

    String mobileNo,emailId,userName;
    SharedPreferences prefs;
    int retryCount=0;

    /**
     * Raw list filled from JSON in onCreate; its elements are Login.googleBillingTokenDetls, and
     * the last element's lifetime flag picks the in-app membership text.
     */
    ArrayList googleBillingTokens = new ArrayList();
    View shimmerView;
    /**
     * Set by initViews; updateMembershipUi leaves all views alone until it is true, so a broadcast
     * that arrives before binding has no effect.
     */
    boolean viewsInitialized;
    View billingResultView, bottomFrameLayout;
    /**
     * True while the billing overlay from showBillingResult is attached; exposed through
     * isBillingResultShown.
     */
    boolean billingResultShown = false;
    BaseBottomSheetDialogFragment bottomSheet;


    /**
     * Glide builders that decode into PictureDrawable with an SvgLoadListener; onCreate creates
     * them only when the context is valid, so they stay null otherwise.
     */
    private RequestBuilder pictureRequest;
    /**
     * loadInviteImage skips loading entirely while this builder is null.
     */
    private RequestBuilder inviteImageRequest;


    /**
     * Adds a ChangePasswordFragment with no container under the tag "loading";
     * commitAllowingStateLoss lets the commit go through even after the activity has saved its
     * state. It is triggered by the password row.
     */
    private void showLoadingFragment(){
        ChangePasswordFragment m = new ChangePasswordFragment();
        FragmentTransaction fm = getActivity().getSupportFragmentManager().beginTransaction();
        fm.add(m,"loading");
        fm.commitAllowingStateLoss();
    }


    public ProfileFragment() {
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Redraws the membership card on each "update_memvalidity_ui" local broadcast, using the host
     * activity as the context for resources.
     */
    private BroadcastReceiver membershipReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateMembershipUi(getActivity());
        }


    };

    /**
     * Loads everything that initViews and updateMembershipUi later read, so it has to complete
     * before the views are bound.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        prefs = getActivity().getSharedPreferences(prefsFileName, 0);
        app = ((App)getActivity().getApplication());
        mobileNo = ((String)app.customPrefs.get("mobile_no",""));
        emailId = ((String)prefs.getString("email_id", ""));
        userName = ((String)prefs.getString("user_name",""));
        bottomSheet = new BaseBottomSheetDialogFragment();
        app = (App)getActivity().getApplicationContext();
        utils = new Utils();
        getArguments();
        // The stored JSON defaults to "[]", so a missing entry parses to an empty list, which
        // updateMembershipUi reads as a user with no purchase history.
        String  billingTokensString=app.prefs.getString("googleBillingTokens","[]");
        // Generic types are erased at runtime, so Gson needs this TypeToken to build
        // googleBillingTokenDetls elements rather than generic maps.
        TypeToken<ArrayList<Login.googleBillingTokenDetls>> typeToken = new TypeToken<ArrayList<Login.googleBillingTokenDetls>>() {};
        googleBillingTokens = (ArrayList) new Gson().fromJson(billingTokensString,typeToken.getType());
        // Paired with the unregister call in onDestroy, so the receiver lives for the whole
        // fragment instance and not just while its view exists.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(membershipReceiver, new IntentFilter("update_memvalidity_ui"));

        // Both builders depend on a valid context; when it is invalid they stay null and the
        // invite image is never requested.
        if (Utils.isValidContext(getContext()))
            pictureRequest = GlideApp.with(this).as(PictureDrawable.class)
                    .listener(new SvgLoadListener());
        if (Utils.isValidContext(getContext()))
            inviteImageRequest = GlideApp.with(this).as(PictureDrawable.class)
                    .listener(new SvgLoadListener());
    }

    /**
     * Only inflates the layout; the views are looked up later in initViews.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        // When the fragment is already the visible menu page, replays the visibility hint now that
        // rootView exists. setUserVisibleHint ignores the hint while rootView is null, so without
        // this replay the views would stay unbound.
        if (isMenuVisible()) {
            setUserVisibleHint(true);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters with the same receiver instance that was registered in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(membershipReceiver);
    }

    /**
     * Shows the compact header (name, avatar, close icon, divider) once the bar has collapsed at
     * least 90 percent and hides it below that. The toolbarTitleShown flag makes it act only when
     * the state changes, not on every scroll offset.
     */
    private void updateToolbarTitle(float percentage) {
        if (percentage >= 0.9f) {
            if (!toolbarTitleShown) {
                toolbarTitleShown = true;
                // Capitalises only the first letter, so "user" becomes "User". An empty or null
                // name leaves the title as it was.
                if (userName != null && !userName.isEmpty())
                    toolbarTitle.setText((userName.substring(0, 1).toUpperCase() + userName
                            .substring(1, userName.length())));
                avatarImage.setVisibility(View.VISIBLE);
                closeAvatarImage.setVisibility(View.VISIBLE);
                toolbarLine.setVisibility(View.VISIBLE);
            }
        } else {
            if (toolbarTitleShown) {
                toolbarTitleShown = false;
                // Sets a single space rather than an empty string when the title is hidden.
                toolbarTitle.setText(" ");
                avatarImage.setVisibility(View.GONE);
                closeAvatarImage.setVisibility(View.GONE);
                toolbarLine.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tracks whether the compact header is currently on, so updateToolbarTitle only does work when
     * the state changes.
     */
    private boolean toolbarTitleShown = false;
    private boolean isActive = true;

    /**
     * The offset is 0 when the bar is expanded and goes negative as it collapses. With a range of
     * 200, an offset of -180 gives 0.9 and shows the title, while -170 gives 0.85 and hides it. A
     * zero range with offset 0 gives NaN, which fails the 0.9 test.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        int maxScroll = appBarLayout.getTotalScrollRange();
        float percentage = (float) Math.abs(offset) / (float) maxScroll;
        updateToolbarTitle(percentage);
    }

    /**
     * Binds all views, styles them, attaches the listeners, fills in the name and contact details,
     * then draws the membership card and starts the invite image load. It runs on every
     * visible-hint call that finds rootView set.
     */
    private void initViews() {
        nameText = (TextView) rootView.findViewById(R.id.textname);
        phoneText = (TextView) rootView.findViewById(R.id.textphone);
        logoutLayout = (RelativeLayout) rootView.findViewById(R.id.logoutlayout);
        pictureImage = (ImageView) rootView.findViewById(R.id.picture);
        passwordLayout = (RelativeLayout) rootView.findViewById(R.id.passwordlayout);
        aboutLayout = (RelativeLayout) rootView.findViewById(R.id.aboutlayout);
        contactUsLayout = (RelativeLayout) rootView.findViewById(R.id.contactuslayout);
        rateLayout = (RelativeLayout) rootView.findViewById(R.id.ratelayout);
        coordinatorLayout = (CoordinatorLayout) rootView.findViewById(R.id.coordinatorlayout);
        toolbarTitle = (TextView) rootView.findViewById(R.id.toolbar_text);
        avatarImage = (ImageView) rootView.findViewById(R.id.avatar);
        closeAvatarImage = (ImageView) rootView.findViewById(R.id.closeAvatar);
        emailText = (TextView) rootView.findViewById(R.id.textmail2);
        verifyIcon = (ImageView) rootView.findViewById(R.id.verify_icon);
        toolbarLine = (View) rootView.findViewById(R.id.toolbar_line);
        closeIcon = (ImageView) rootView.findViewById(R.id.close);
        frameLayout = (FrameLayout) rootView.findViewById(R.id.frameLayout);
        containerLayout = (RelativeLayout) rootView.findViewById(R.id.container);
        buyMembershipLayout = (LinearLayout) rootView.findViewById(R.id.buy_memship_layout);
        buyButtonLayout = (LinearLayout) rootView.findViewById(R.id.buy_button_layout);
        membershipStatusText = (TextView) rootView.findViewById(R.id.memship_status_text);
        membershipDescText = (TextView) rootView.findViewById(R.id.memship_status_desc);
        // The ids proceed_tv and proceed_button occur in both the membership card and the invite
        // layout, so each lookup is scoped to its parent layout to get the right view.
        proceedText = (TextView) buyMembershipLayout.findViewById(R.id.proceed_tv);
        inviteProceedText = (TextView) ((LinearLayout) rootView.findViewById(R.id.inviteImgLayout)).findViewById(R.id.proceed_tv);
        proceedButton = (RelativeLayout) buyMembershipLayout.findViewById(R.id.proceed_button);
        inviteProceedButton = (RelativeLayout) ((LinearLayout) rootView.findViewById(R.id.inviteImgLayout)).findViewById(R.id.proceed_button);
        buyExtendContainer = (LinearLayout) rootView.findViewById(R.id.buyExtendTvCont);
        buyMembershipImage = (ImageView) rootView.findViewById(R.id.buyMemship_img);
        utils.setRoundedBackground(getActivity(), buyMembershipLayout, "#ffefbd", "#ffefbd", 8, 1);

        inviteImgLayout = (LinearLayout)rootView.findViewById(R.id.inviteImgLayout);
        bottomInviteLayout = (RelativeLayout)rootView.findViewById(R.id.bottom_invite_layout);
        bottomFrameLayout = (View) rootView.findViewById(R.id.bottomframelayout);
        inviteTextLayout = (RelativeLayout) rootView.findViewById(R.id.invite_text_layout);
        referTitle = (TextView) rootView.findViewById(R.id.refer_title);
        referDesc = (TextView) rootView.findViewById(R.id.refer_desc);
        inviteImage = (ImageView)rootView.findViewById(R.id.invite_img);
        inviteProceedText.setText("Invite");
        utils.setRoundedBackground(getContext(),inviteImgLayout,"#fff6e0","#fff6e0",12,1);
        utils.setRoundedBackground(getContext(), inviteProceedButton,"#FFC107","#FFC107",10,1);
        // Must be set before the updateMembershipUi call below, or that call would skip drawing
        // the card.
        viewsInitialized = true;
        typefaceMyriadRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriadregular.ttf");
        typefaceMyriad = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriad.ttf");
        appBarLayout = (AppBarLayout) rootView.findViewById(R.id.app_bar_layout);
        // Feeds scroll offsets to onOffsetChanged, which drives the compact header.
        appBarLayout.addOnOffsetChangedListener(this);
        updateMembershipUi(getActivity());
        buyMembershipLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        contactUsLayout.setOnClickListener(this);
        rateLayout.setOnClickListener(this);
        logoutLayout.setOnClickListener(this);
        inviteProceedButton.setOnClickListener(this);
        closeIcon.setOnClickListener(this);
        // Casts the host to ExpenseMainActivity, so this fragment must be hosted there for the
        // close-avatar button to work.
        closeAvatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ExpenseMainActivity) getActivity()).onBackPressed();
            }
        });

        // Gets its own listener because the shared onClick treats the id proceed_button as the
        // invite button; this one opens the promo-code screen instead.
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openApplyPromoCode();
            }
        });
        passwordLayout.setOnClickListener(this);
        // Builds an indeterminate dialog that the user cannot cancel by touch or back press.
        logoutProgressDialog = new ProgressDialog(getActivity());
        logoutProgressDialog.setMessage("Logging out...     ");
        logoutProgressDialog.setIndeterminate(true);
        logoutProgressDialog.setCanceledOnTouchOutside(false);
        logoutProgressDialog.setCancelable(false);
        nameText.setTypeface(typefaceMyriad);
        toolbarTitle.setTypeface(typefaceMyriad);
        referTitle.setTypeface(typefaceMyriad);
        // The name must be non-empty for the substring call; when any of the checks fails, all
        // three text fields keep their layout defaults.
        if(userName!=null && !userName.isEmpty() && emailId!=null && mobileNo!=null){
            nameText.setText(userName.substring(0,1).toUpperCase()+userName.substring(1));
            emailText.setText(emailId);
            phoneText.setText(mobileNo);
        }

        // Called last, after inviteImage and the banner views it updates have been bound.
        loadInviteImage();
    }

    /**
     * indexOfChild returns -1 when shimmerView is null or is not attached, so nothing is removed
     * in those cases.
     */
    private void removeShimmerView() {
        if (containerLayout != null &&
                containerLayout.indexOfChild(shimmerView) >= 0)
            containerLayout.removeView(shimmerView);
    }

    /**
     * Draws the card only once app.getPurchaseState() returns 1 and the views are bound; before
     * that it shows a shimmer placeholder. getMembershipState gives -1 for an expired user and 1
     * for an active one, and for other values the card is made visible without new text. Within
     * state 1, a non-empty purchase token means a paid membership and an empty one means a trial.
     */
    private void updateMembershipUi(Context context) {
        int memState = utils.getMembershipState(app);
        if (app.getPurchaseState() == 1 && viewsInitialized) {
            removeShimmerView();
            buyMembershipLayout.setVisibility(View.VISIBLE);
            // Stays empty when there is no current purchase, which sends state 1 down the trial
            // branch.
            String purchase_token = "";
            if(app.getCurrentPurchase()!=null)
                purchase_token=app.getCurrentPurchase().getPurchase().getPurchaseToken();
            if (memState == -1) {
                // for expired user
                buyMembershipLayout.setVisibility(View.VISIBLE);
                buyExtendContainer.setVisibility(View.VISIBLE);
                utils.setRoundedBackground(context, buyMembershipLayout, "#FFE4E4", "#FFE4E4", 8, 1);
                utils.setRoundedBackground(context, proceedButton, "#FFFFFF", "#FFFFFF", 8, 1);
                buyMembershipImage.setImageResource(R.drawable.memship_expired);
                String expire_date = utils.getExpiryDate(app.prefs);
                // An empty token list means the user never bought anything, so an ended trial
                // shows a "Purchase" action. Otherwise the membership has lapsed, and the text
                // shows the expiry date with a "Renew" action.
                if (googleBillingTokens.isEmpty()) {
                    membershipStatusText.setText(context.getResources().getString(R.string.memship_status_trialend));
                    if (app != null) {
                        membershipDescText.setText(context.getResources().getString(R.string.memship_status_desc_trialend));
                        proceedText.setText("Purchase");
                    }
                } else {
                    membershipStatusText.setText(context.getResources().getString(R.string.memship_status_expired));
                    if (app != null) {

                        membershipDescText.setText("Expired on " + expire_date + ". " +
                                context.getResources().getString(R.string.memship_status_desc_expired));
                        proceedText.setText("Renew");
                    }
                }
            } else if (memState == 1) {

                if (!purchase_token.isEmpty()){
                    buyMembershipLayout.setVisibility(View.VISIBLE);
                    membershipStatusText.setText(context.getResources().getString(R.string.memship_status_memrun));
                    buyExtendContainer.setVisibility(View.VISIBLE);
                    utils.setRoundedBackground(context, buyMembershipLayout, "#DAFFD9", "#DAFFD9", 8, 1);
                    // The container is shown and then hidden, so it ends up GONE and a running
                    // paid membership has no buy/extend action.
                    buyExtendContainer.setVisibility(View.GONE);
                    buyMembershipImage.setImageResource(R.drawable.memship_availed);
                    String expire_date = utils.getExpiryDate(app.prefs);
                    // For in-app products, the last stored token decides between the lifetime text
                    // and the dated text. For subscriptions, a cancelled flag or a purchase that
                    // no longer auto-renews gives the "Till <date>" cancelled text; otherwise the
                    // running text is followed by the date.
                    if (app.getCurrentPurchase().getIsInAppProduct() == 1) {
                        if (((Login.googleBillingTokenDetls) googleBillingTokens.get(googleBillingTokens.size() - 1)).getIsLifetimePlan() == 1)
                            membershipDescText.setText(context.getResources()
                                    .getString(R.string.memship_status_desc_memrun_lifetime));
                        else
                            membershipDescText.setText(context.getResources()
                                    .getString(R.string.memship_status_desc_memrun) + " " + expire_date);
                    }
                    else if (app.getCurrentPurchase().getCanelledSubs() == 1 ||
                            !app.getCurrentPurchase().getPurchase().isAutoRenewing())
                        membershipDescText.setText("Till " + expire_date + ". " +
                                context.getResources().getString(R.string.memship_status_desc_cancelled));
                    else
                        membershipDescText.setText(context.getResources().getString(R.string.memship_status_desc_memrun)
                                + " " + expire_date);
                } else{
                    // State 1 with no purchase token is a running free trial, shown with its end
                    // date and a "Purchase" action.
                    buyMembershipLayout.setVisibility(View.VISIBLE);
                    membershipStatusText.setText(context.getResources().getString(R.string.memship_status_trialrun));
                    buyExtendContainer.setVisibility(View.VISIBLE);
                    utils.setRoundedBackground(context, buyMembershipLayout, "#FFDCCD", "#FFDCCD", 8, 1);
                    utils.setRoundedBackground(context, proceedButton, "#FFFFFF", "#FFFFFF", 8, 1);
                    proceedText.setText("Purchase");
                    buyMembershipImage.setImageResource(R.drawable.free_trial);
                    String expire_date = utils.getExpiryDate(app.prefs);
                    membershipDescText.setText(context.getResources().getString(R.string.memship_status_desc_trialrun) + " " + expire_date);
                }
            }
            membershipStatusText.setTypeface(typefaceMyriad);
        } else if (viewsInitialized) {
            showShimmer(context);
            app.getPurchaseState();
        }
    }

    /**
     * Removes any earlier placeholder first, so repeated calls do not stack shimmers. It then
     * builds a vertical container holding a grey copy of the status bar and adds it inside the
     * shimmer root. removeShimmerView takes it out once the purchase state becomes ready.
     */
    private void showShimmer(Context context) {
        if (shimmerView != null && containerLayout.indexOfChild(shimmerView) >= 0)
            containerLayout.removeView(shimmerView);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        shimmerView = layoutInflater.inflate(R.layout.base_shimmer_layout, containerLayout, false);
        containerLayout.addView(shimmerView);
        ShimmerFrameLayout shimmerRootLayout = (ShimmerFrameLayout) shimmerView
                .findViewById(R.id.shimmer_root_layout);
        LinearLayout shimmerContainer = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.
                LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels, so these margins do not scale with screen density.
        layoutParams.setMargins(44, 10, 44, 0);
        shimmerContainer.setLayoutParams(layoutParams);
        shimmerContainer.setOrientation(LinearLayout.VERTICAL);
        View statusBar = layoutInflater.inflate(R.layout.buy_premium_status_bar, containerLayout, false);
        RelativeLayout mainLayout = (RelativeLayout) statusBar.findViewById(R.id.mainlayout);
        utils.setRoundedBackground(context, mainLayout, "#e6e6e6", "#e6e6e6", 8, 1);
        shimmerContainer.addView(statusBar, 0);
        shimmerRootLayout.addView(shimmerContainer);
    }


    /**
     * Starts the promo-code screen through the host activity with request code 126, so the result
     * is delivered to the activity's onActivityResult and not to this fragment's.
     */
    void openApplyPromoCode() {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(getActivity(), ApplyPromoCodeActivity.class);
        intent.putExtras(bundle);
        getActivity().startActivityForResult(intent, 126);
    }

    /**
     * Inflates the billing result panel full-size into frameLayout and fills it from the current
     * purchase. After this runs, membershipStatusText and buyMembershipImage point at the panel's
     * views rather than the card's, so later updateMembershipUi calls write those two fields into
     * the panel.
     */
    void showBillingResult() {
        billingResultShown = true;
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        frameLayout.setVisibility(View.VISIBLE);
        billingResultView = layoutInflater
                .inflate(R.layout.billing_result_layout, frameLayout, false);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        billingResultView.setLayoutParams(layoutParams);
        frameLayout.addView(billingResultView);
        typefaceMyriadRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriadregular.ttf");
        typefaceMyriad = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriad.ttf");
        billingMembershipLayout = (LinearLayout) billingResultView.findViewById(R.id.buy_memship_layout);
        membershipStatusText = (TextView) billingResultView.findViewById(R.id.memship_status_text);
        buyMembershipImage = (ImageView) billingResultView.findViewById(R.id.buyMemship_img);
        billingDescText = (TextView) billingResultView.findViewById(R.id.memship_status_desc);
        billingProceedText = (TextView) ((LinearLayout) billingResultView.findViewById(R.id.billing_result_container)).findViewById(R.id.proceed_tv);
        billingProceedButton = (RelativeLayout) ((LinearLayout) billingResultView.findViewById(R.id.billing_result_container)).findViewById(R.id.proceed_button);
        LinearLayout backToPrev = (LinearLayout) billingResultView.findViewById(R.id.backToPrev);

        utils.setRoundedBackground(getActivity(), billingProceedButton, "#FFFFFF", "#FFFFFF", 8, 1);
        membershipStatusText.setTypeface(typefaceMyriad);
        membershipStatusText.setText(getActivity().getResources().getString(R.string.memship_status_memrun));
        buyExtendContainer.setVisibility(View.VISIBLE);
        utils.setRoundedBackground(getActivity(), billingMembershipLayout, "#DAFFD9", "#DAFFD9", 8, 1);
        // As in updateMembershipUi, the card's buy/extend container ends up hidden.
        buyExtendContainer.setVisibility(View.GONE);
        buyMembershipImage.setImageResource(R.drawable.memship_availed);
        String expire_date = "";
        expire_date = utils.getExpiryDate(app.prefs);
        // With no current purchase, the description and the button keep their layout defaults.
        if(app.getCurrentPurchase()!=null)
            if (app.getCurrentPurchase().getIsInAppProduct() == 0) {
                if (app.getCurrentPurchase().getPurchase() != null &&
                        (app.getCurrentPurchase().getCanelledSubs() == 1 ||
                                !app.getCurrentPurchase().getPurchase().isAutoRenewing())) {
                        billingProceedButton.setVisibility(View.GONE);
                        billingDescText.setText("Till " + expire_date + ". " + getActivity().getResources()
                                .getString(R.string.memship_status_desc_cancelled));
                }
                else {
                        billingProceedButton.setVisibility(View.VISIBLE);
                        billingProceedText.setText("Cancel");
                        billingDescText.setText(getActivity().getResources().getString(R.string.memship_status_desc_memrun)
                                + " " + expire_date);
                }
            }
            else{
                // In-app purchases get no action button; the last stored token picks the lifetime
                // text or the dated text.
                billingProceedButton.setVisibility(View.GONE);
                if (((Login.googleBillingTokenDetls) googleBillingTokens.get(googleBillingTokens.size() - 1)).getIsLifetimePlan() == 1)
                    billingDescText.setText(getActivity().getResources()
                            .getString(R.string.memship_status_desc_memrun_lifetime));
                else
                    billingDescText.setText(getActivity().getResources()
                            .getString(R.string.memship_status_desc_memrun) + " " + expire_date);
            }

        billingProceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ExpenseMainActivity) getActivity()).showErrorDialog("", 0);
            }
        });
        backToPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ExpenseMainActivity) getActivity()).onBackPressed();
            }
        });
        // Returning true consumes every touch on the overlay, so the rows underneath cannot be
        // tapped while it is shown.
        frameLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Reverses showBillingResult: it detaches the panel, hides the frame and clears the flag.
     */
    public void hideBillingResult() {
        frameLayout.removeView(billingResultView);
        frameLayout.setVisibility(View.GONE);
        billingResultShown = false;
    }

    /**
     * Ignores any click within 1000 ms of the last accepted one. For example, clicks at 5000 and
     * 5600 ms accept only the first, and a click at 6100 ms is accepted because lastClickTime only
     * moves on accepted clicks.
     */
    @Override
    public void onClick(View v) {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        switch (v.getId()) {
            case R.id.logoutlayout:
                // Requires a BaseActivity host. The logout bottom sheet opens with "from" set to
                // 48, and only when the host reports that no bottom sheet is already showing, so a
                // second one never stacks.
                BaseActivity baseActivity = (BaseActivity) getActivity();
                boolean bottomSheetShowing = baseActivity.isBottomSheetShown();
                if(!bottomSheetShowing) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("from", 48);
                    BaseBottomSheetDialogFragment baseBottomsheetDialogFragment = new BaseBottomSheetDialogFragment();
                    baseBottomsheetDialogFragment.setArguments(bundle);
                    baseBottomsheetDialogFragment.setCancelable(true);
                    baseBottomsheetDialogFragment.show(getChildFragmentManager(), "baseBottomsheetDialogFragment");
                }
                break;
            case R.id.passwordlayout:
                showLoadingFragment();
                break;
            case R.id.aboutlayout:
                Intent intent=new Intent(getActivity(), AboutUsActivity.class);
                startActivity(intent);
                break;
            case R.id.contactuslayout:
                intent = new Intent(getActivity(), GetHelpActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("from","profile");
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.ratelayout:
                final String applicationPackageName = getContext().getPackageName();
                try {
                    // Tries the store app's market URI first; if no activity handles it,
                    // ActivityNotFoundException sends the same package id to the web store page
                    // instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + applicationPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + applicationPackageName)));
                }
                break;
            case R.id.close:
                ((ExpenseMainActivity) getActivity()).onBackPressed();
                break;
            // Only the invite button is registered under this id with this listener; the
            // membership card's proceed button uses its own listener.
            case R.id.proceed_button:
                intent = new Intent(getActivity(),InviteActivity.class);
                startActivity(intent);
                break;
            // The card tap only opens the billing overlay for a running paid membership, meaning
            // state 1 with a purchase token. Trial and expired taps fall through with no action
            // here.
            case R.id.buy_memship_layout:
                int memState = utils.getMembershipState(app);
                String purchase_token = "";
                if(app.getCurrentPurchase()!=null)
                    purchase_token=app.getCurrentPurchase().getPurchase().getPurchaseToken();
                if (memState == 1 && !purchase_token.isEmpty()){
                    showBillingResult();
                }
                break;

        }

    }

    /**
     * Reports whether the billing overlay from showBillingResult is currently attached.
     */
    public boolean isBillingResultShown() {
        return billingResultShown;
    }

    /**
     * Binds the views each time the fragment becomes visible after its view exists. A hint that
     * arrives before onCreateView is ignored here, and onCreateView replays it.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && rootView != null) {
            initViews();
        }
    }

    /**
     * Loads the invite SVG into inviteImage once it is bound and the request builder exists. DATA
     * disk caching stores the downloaded source bytes, and dontAnimate shows the image without a
     * fade. The banner's surrounding layouts are made visible only by InviteImageListener on
     * success.
     */
    public void loadInviteImage()
    {
        if(inviteImage!=null) {
            Uri uri = Uri.parse("https://cdn.example/defaults/app_imgs/invite_screen_balcony_5.svg");
            if (getContext()!=null && Utils.isValidContext(getContext()) && inviteImage!=null) {
                if(inviteImageRequest!=null)
                    ((RequestBuilder) ((RequestBuilder) inviteImageRequest
                            .diskCacheStrategy(DiskCacheStrategy.DATA))
                            .load(uri)
                            .dontAnimate())
                            .listener(new InviteImageListener(inviteImage))
                            .into(inviteImage);
            }
        }
    }

    /**
     * Inner class so it can reach the fragment's banner views; the listener that loadInviteImage
     * attaches last is this one.
     */
    public class InviteImageListener extends SvgLoadListener{

        ImageView imageView;

        public InviteImageListener(ImageView imageView){
            this.imageView=imageView;
        }

        /**
         * Switches the target view to a software layer before the PictureDrawable is drawn, then
         * stretches the banner to full width and reveals the invite layouts with their title and
         * description.
         */
        @Override
        public boolean onDrawableReady(PictureDrawable picture,
                                       Object model,
                                       Target view,
                                       DataSource dataSource,
                                       boolean isFirstResource) {
            ImageView targetImage = ((ImageView)((ImageViewTarget) view).getView());
            targetImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            // The cast assumes bottomInviteLayout sits inside a LinearLayout; the params are
            // changed only when they are present.
            LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams)
                    bottomInviteLayout.getLayoutParams();
            if(linearLayoutParams!=null) {
                linearLayoutParams.height=ViewGroup.LayoutParams.WRAP_CONTENT;
                linearLayoutParams.width=ViewGroup.LayoutParams.MATCH_PARENT;
                bottomInviteLayout.setLayoutParams(linearLayoutParams);
            }
            inviteImgLayout.setVisibility(View.VISIBLE);
            bottomFrameLayout.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);
            inviteTextLayout.setVisibility(View.VISIBLE);
            referTitle.setText("Invite Friends");
            referDesc.setText("And track & settle payments with them.");
            // Returning false lets Glide go on to set the drawable into the target view itself.
            return false;
        }

        @Override
        public boolean onLoadFailed(GlideException e,
                         Object model,
                         Target target,
                         boolean isFirstResource) {
            ImageView targetImage = ((ImageView)((ImageViewTarget) target).getView());
            // On failure the target returns to no special layer, and the banner layouts are left
            // untouched.
            targetImage.setLayerType(View.LAYER_TYPE_NONE, null);
            return false;
        }

        @Override
        public boolean onResourceReady(Object resource,
                         Object model,
                         Target target,
                         DataSource dataSource,
                         boolean isFirstResource) {
            // Routes every successful load through onDrawableReady, casting the resource to
            // PictureDrawable to match the builder's decode type.
            return onDrawableReady((PictureDrawable)resource, model, target, dataSource, isFirstResource);
        }
    }
}
