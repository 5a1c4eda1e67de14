/*
 * Fills a bottom sheet with one of several message screens, picked by the integer "from" argument
 * that onCreateView reads before it calls buildContent. Each branch of buildContent inflates its
 * own layout into the shared root layout, sets texts and fonts, and wires buttons that dismiss the
 * sheet, open the store or a URL, call into the host activity, or start the logout or
 * subscription-cancel request. The network callbacks and showMembershipActive reuse view fields
 * that the chosen branch stored, so they depend on that branch having run first. A local broadcast
 * registered in onCreate and removed in onDestroy drives the payment confirmation screen.
 * Dismissal and dialog state go to the parent sheet fragment through dismissSheet and
 * setProcessingState.
 */
package com.alnovel.android.Fragment;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnovel.android.App;
import com.alnovel.android.ApplyPromoCodeActivity;
import com.alnovel.android.BaseActivity;
import com.alnovel.android.ExitActivity;
import com.alnovel.android.Expense.AddExpenseActivity;
import com.alnovel.android.Expense.ExpenseMainActivity;
import com.alnovel.android.Expense.PersonalExpense.AddPersonalExpenseActivity;
import com.alnovel.android.Expense.NameFormatter;
import com.alnovel.android.ExpenseDataModel.ExpenseSettlementObj;
import com.alnovel.android.ExpenseDataModel.UserPaidSplitObj;
import com.alnovel.android.LoginActivity;
import com.alnovel.android.MobileVerificationActivity;
import com.alnovel.android.PersonalExpenseDataModel.PersExpenseModel;
import com.alnovel.android.R;
import com.alnovel.android.RetrofitApisClass;
import com.alnovel.android.Util.Utils;
import com.alnovel.android.widgets.GlideApp;
import com.alnovel.android.widgets.SvgLoadListener;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.skyfishjy.library.RippleBackground;

import io.realm.Realm;
import io.realm.RealmList;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Currency;

import models.success_message;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Meant to sit inside a BaseBottomSheetDialogFragment: dismissSheet and setProcessingState reach
 * that parent, and do nothing when the fragment has no parent fragment. Several branches also cast
 * the host activity to a specific class, so each screen code can only be shown from the activity
 * its handlers expect.
 */
public class MessageBottomSheetFragment extends Fragment {

    public MessageBottomSheetFragment() {
        // Required empty public constructor
    }

    /**
     * Inflated once in onCreateView; every branch looks up its rootlayout child and adds its own
     * content to it, so the sheet shows exactly one screen per fragment instance.
     */
    View rootView;

    LayoutInflater inflater;
    /**
     * Chooses the branch in buildContent. It stays -1 when there is no arguments bundle; with a
     * bundle that lacks "from", Bundle.getInt returns 0, which matches no branch, so the sheet
     * stays empty.
     */
    int from = -1;
    /**
     * Read only by branch 49: 0 starts the waiting animation, 1 may show the active membership at
     * once, other values leave the loading views as inflated.
     */
    int purchaseSuccessFromFcm = -1;
    /**
     * Keeps -1 only when there is no arguments bundle; branch 49 skips showMembershipActive while
     * it is -1, and a value of 1 there drops the valid-till date from the message.
     */
    int isLifetimePlan = -1;

    RelativeLayout rootLayout;
    /**
     * These view fields are reassigned by whichever branch runs, so after buildContent they point
     * into that branch's layout and nowhere else.
     */
    TextView titleText,messageText,secondMessageText,proceedText;
    RelativeLayout proceedButton,useAppButton;
    /**
     * Set by branch 49 only; showMembershipActive stops and hides it, so the broadcast receiver
     * must not fire before that branch has built its views.
     */
    RippleBackground rippleBackground;

    /**
     * Loaded from assets inside each branch; branches that guard the load with an activity check
     * leave these null when the fragment has no activity.
     */
    Typeface regularFont, boldFont;

    View contentView;

    /**
     * errorText and progressBar are shared by the logout and cancel-subscription callbacks, which
     * show or hide them when the request ends; they are found by branches 48 and 129.
     */
    LinearLayout loadingLayout;
    TextView errorText;
    ProgressBar progressBar;


    /**
     * Holders for the expense summary card that branch 46 inflates into its container.
     */
    RelativeLayout container;
    TextView timeText, bottomText;
    ImageView closeIcon, successIcon ,statusIcon;
    TextView expenseBriefText, title, sendTitle,pleaseWaitText;
    TextView  statusText,statusDesc,useAppText;

    /**
     * Taken from the host activity's Application in onCreateView; used for the membership state,
     * the prefs holding the valid-till date, logout and the current purchase.
     */
    App app;
    Utils utils;
    int membershipType;
    boolean membershipExpired;
    /**
     * Private preferences file opened in onCreate; the valid-till date shown on screen is read
     * from app.prefs instead.
     */
    SharedPreferences prefs;
    String prefsName = "MyPrefsFile";

    /**
     * Set by branch 46 right before showUserBalance, which turns it into a currency symbol with
     * Currency.getInstance, so it must hold an ISO currency code by then.
     */
    String currencyCode = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before onCreateView, so the receiver is in place before any payment screen is
        // built.
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            // Opened only while an activity is attached; otherwise prefs stays null.
            prefs = getActivity().getSharedPreferences(prefsName,
                    getActivity().MODE_PRIVATE);            // 0 - for private mode
        }
        utils = new Utils();
        membershipType = utils.getMembershipState(app);
        // The receiver listens for the "show_Transaction_tick" action from here until onDestroy,
        // where the same receiver object is removed from the same LocalBroadcastManager, so a
        // broadcast arriving while the sheet is alive runs showMembershipActive.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(planReceiver,
                new IntentFilter("show_Transaction_tick"));
    }


    /**
     * Order matters here: the view is inflated and the arguments and app are read before
     * buildContent, because the branches look up views in rootView and branches 46 and 56 read
     * app.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (getActivity() != null) {
            // attachToRoot is false because the fragment manager attaches the returned view
            // itself; adding it here too would give the view two parents.
            rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_basebottomsheet_dialog, container,
                    false);
        }

        // All three ints use Bundle.getInt, so a missing key reads as 0, not as -1.
        if (getArguments() != null) {
            from = getArguments().getInt("from");
            purchaseSuccessFromFcm = getArguments().getInt("purchsuccessfromFcm");
            isLifetimePlan = getArguments().getInt("isLifetimePlan");
        }

        if(getActivity()!=null) {
            this.app = (App) getActivity().getApplication();
        }



        // Screen 22 tells the parent sheet its state before the content is built; the other
        // branches that do this call it inside buildContent.
        if (from == 22) {
            setProcessingState(false,false);
        }

        String logMessage = "customfragment from->" + from;

        // The purchase flag is passed on as a parameter; isLifetimePlan and the other arguments
        // are read from fields or the bundle inside the branches.
        buildContent(from,purchaseSuccessFromFcm);

        return rootView;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver does not outlive the fragment.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(planReceiver);
    }

    /**
     * Each branch follows the same pattern: inflate a layout into rootLayout, load the two fonts,
     * find views, set texts, and attach click handlers. A value of "from" that matches no branch
     * adds nothing, leaving the root layout empty.
     */
    private void buildContent(int from, final int purchase_success_fcm) {

        rootLayout = rootView.findViewById(R.id.rootlayout);

        // Screen 22 tells the user the app was installed from somewhere other than the Play Store
        // and offers a link to the store page.
        if (from == 22) {
            inflater = LayoutInflater.from(getContext());
            contentView = inflater.inflate(R.layout.root_detected_layout, rootLayout, false);
            rootLayout.addView(contentView);
            regularFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriadregular.ttf");
            boldFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriad.ttf");

            titleText = rootLayout.findViewById(R.id.title);
            proceedText = rootLayout.findViewById(R.id.proceed_tv);
            pleaseWaitText = rootLayout.findViewById(R.id.pleasewait_text);

            proceedButton = rootLayout.findViewById(R.id.proceed_button);

            titleText.setTypeface(boldFont);

            titleText.setText("Different Installer Package");
            pleaseWaitText.setText("The Application is not installed from PlayStore. Please Uninstall this application and download the verified version from PlayStore.");
            proceedText.setText("GO TO PLAYSTORE");

            titleText.setTypeface(boldFont);


            // Tries the market: scheme first so an installed store app opens; when no app handles
            // it, startActivity throws ActivityNotFoundException and the https store page is
            // opened instead.
            proceedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String appPackageName = getContext().getPackageName();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
            });

        }
        else if (from == 23) {
            // Screen 23 reports that a mobile number is already registered and sends the user to
            // login with that number.
            inflater = LayoutInflater.from(getContext());
            contentView = inflater.inflate(R.layout.bottomsheet_already_registered_layout, rootLayout, false);
            rootLayout.addView(contentView);
            regularFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriadregular.ttf");
            boldFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriad.ttf");

            String mobNo = "";
            if (getArguments() != null) {
                mobNo = getArguments().getString("mob_no");
            }
            titleText = rootLayout.findViewById(R.id.title);
            proceedText = rootLayout.findViewById(R.id.proceed_tv);
            messageText = rootLayout.findViewById(R.id.text);

            proceedButton = rootLayout.findViewById(R.id.proceed_button);

            titleText.setTypeface(boldFont);

            // A final copy is needed because the anonymous click listener can only capture
            // effectively final locals.
            final String finalMobNo = mobNo;

            proceedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {

                        // The number is forwarded under "mobile_no"; the current activity is
                        // finished without a transition so back does not return to it.
                        Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                        loginIntent.putExtra("mobile_no", finalMobNo);
                        startActivity(loginIntent);
                        getActivity().overridePendingTransition(0, 0);
                        getActivity().finish();
                    }
                }
            });

            titleText.setText("Already Registered");
            proceedText.setText("LOGIN");
            String md = mobNo + " is already registered with AlnoVel. Please login to proceed.";


            Utils utils = new Utils();
            // The bold style runs from index 0 to the number's length, which covers the number
            // itself because the message starts with it; a 10-character number styles indexes 0 to
            // 10.
            messageText.setText(utils.getStyledText(md, 0, mobNo.length(),
                    Color.parseColor("#212121"), boldFont, 2));

        }
        else if (from == 155) {
            // Screen 155 reports an invalid mobile number and lets the user go back to the number
            // entry screen.
            inflater = LayoutInflater.from(getContext());
            contentView = inflater.inflate(R.layout.bottomsheet_already_registered_layout, rootLayout, false);
            rootLayout.addView(contentView);
            regularFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriadregular.ttf");
            boldFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriad.ttf");

            String mobNo = "";
            if (getArguments() != null) {
                mobNo = getArguments().getString("mob_no");
            }
            titleText = rootLayout.findViewById(R.id.title);
            proceedText = rootLayout.findViewById(R.id.proceed_tv);
            secondMessageText = rootLayout.findViewById(R.id.text);

            proceedButton = rootLayout.findViewById(R.id.proceed_button);

            titleText.setTypeface(boldFont);

            proceedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        // Requires the host to be MobileVerificationActivity holding a fragment
                        // tagged "OTPFragment"; its dialog is closed with
                        // dismissAllowingStateLoss, which does not throw if the activity state was
                        // already saved, before the mobile number fragment is shown again.
                        OtpVerificationFragment verificationFrag = (OtpVerificationFragment) getActivity().getSupportFragmentManager().findFragmentByTag("OTPFragment");
                        verificationFrag.otpDialog.dismissAllowingStateLoss();
                        ((MobileVerificationActivity)(getActivity())).showFragment(((MobileVerificationActivity)(getActivity())).mobileNumberFragment, "MobileNumberFragment");
                    }
                }
            });

            titleText.setText("Invalid Number");
            proceedText.setText("Go Back");
            String data = mobNo+" is Inavlid.\nPlease enter a valid Mobile Number";


            Utils utils = new Utils();
            secondMessageText.setText(utils.getStyledText(data, 0, mobNo.length(),
                    Color.parseColor("#212121"), boldFont, 2));
        }
        else if (from == 701) {
            // Screen 701 shows a payment error taken from the "Err_msg" argument, with a retry
            // button and a visible close icon.
            inflater = LayoutInflater.from(getContext());
            contentView = inflater.inflate(R.layout.bottomsheet_already_registered_layout, rootLayout, false);
            rootLayout.addView(contentView);
            regularFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriadregular.ttf");
            boldFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriad.ttf");
            String errorMessage = "";
            if (getArguments() != null) {
                errorMessage = getArguments().getString("Err_msg");
            }
            titleText = rootLayout.findViewById(R.id.title);
            proceedText = rootLayout.findViewById(R.id.proceed_tv);
            messageText = rootLayout.findViewById(R.id.text);
            closeIcon = rootLayout.findViewById(R.id.close);

            proceedButton = rootLayout.findViewById(R.id.proceed_button);

            closeIcon.setVisibility(View.VISIBLE);
            titleText.setTypeface(boldFont);

            proceedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sheet is dismissed before onProceedClicked runs so the retry starts with
                    // the sheet closed; any other host only gets the dismissal.
                    if (getActivity() != null && getActivity() instanceof ApplyPromoCodeActivity) {
                        dismissSheet();
                        ((ApplyPromoCodeActivity) getActivity()).onProceedClicked();
                    } else {
                        dismissSheet();
                    }

                }
            });
            closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissSheet();
                }
            });

            titleText.setText("ISSUE WITH PAYMENT");
            proceedText.setText("RETRY");
            messageText.setText(errorMessage);

        } else if (from == 36) {
            // Screen 36 asks for an app update, with optional text and image taken from the
            // arguments.
            inflater = LayoutInflater.from(getContext());
            contentView = inflater.inflate(R.layout.layout_app_update_loyalty, rootLayout, false);
            rootLayout.addView(contentView);
            regularFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriadregular.ttf");
            boldFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriad.ttf");
            String updateText = "";
            String updateImgUrl = "";
            if (getArguments() != null) {
                updateText = getArguments().getString("update_str");
                updateImgUrl = getArguments().getString("update_img_url");
            }

            TextView updateTitle = (TextView) contentView.findViewById(R.id.title3);
            ImageView updateImage = (ImageView) contentView.findViewById(R.id.image1);

            // An absent or empty "update_str" falls back to the built-in update message.
            if (updateText != null && !updateText.isEmpty()) {
                updateTitle.setText(updateText);
            } else {
                updateTitle.setText("Update your app to the latest version.\nOlder version won't work.");
            }

            TextView updateSubTitle = (TextView) contentView.findViewById(R.id.title2);
            TextView proceedText = (TextView) contentView.findViewById(R.id.proceed_tv);
            RelativeLayout proceedButton = (RelativeLayout) contentView.findViewById(R.id.proceed_button);

            Drawable defaultDrawable = ContextCompat.getDrawable(getContext(), R.drawable.kj_default_white);


            // The base request decodes as PictureDrawable, so the loaded image must decode to a
            // picture; the listener set here is replaced by PictureLoadListener when the request
            // is completed below, since Glide's listener() keeps a single listener.
            imageRequest = GlideApp.with(this)
                    .as(PictureDrawable.class)
                    .placeholder(defaultDrawable)
                    .listener(new SvgLoadListener());


            updateSubTitle.setTypeface(boldFont);

            proceedText.setText("Update App");
            proceedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String appPackageName = getContext().getPackageName();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
            });

            // DiskCacheStrategy.DATA caches the downloaded source data rather than the decoded
            // picture; a failed load shows the bulb drawable through error(). The raw
            // RequestBuilder casts let the chained calls compile on the untyped field.
            if (updateImgUrl != null && !updateImgUrl.isEmpty()) {
                ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) imageRequest
                        .diskCacheStrategy(DiskCacheStrategy.DATA))
                        .placeholder(R.drawable.kj_default_white))
                        .load(updateImgUrl)
                        .error(R.drawable.kj_slp_bulb))
                        .listener(new PictureLoadListener(updateImage))
                        .into(updateImage);
            } else {
                // Without a URL the bulb is shown directly and sized to 48 dp; at density 3.0 that
                // is 144 px.
                updateImage.setImageResource(R.drawable.kj_slp_bulb);
                utils.resizeImageView(getContext(), (int) (48 * utils.getDensity(getContext())), updateImage);
            }
        } else if (from == 41) {
            // Screen 41 shows a URL from the arguments and asks for confirmation before opening
            // it.
            inflater = LayoutInflater.from(getContext());
            contentView = inflater.inflate(R.layout.root_detected_layout, rootLayout, false);
            rootLayout.addView(contentView);
            if (getActivity() != null) {
                regularFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriadregular.ttf");
                boldFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriad.ttf");
            }

            titleText = rootLayout.findViewById(R.id.title);
            TextView pleaseWaitText = rootLayout.findViewById(R.id.pleasewait_text);
            proceedText = rootLayout.findViewById(R.id.proceed_tv);

            proceedButton = rootLayout.findViewById(R.id.proceed_button);

            final TextView textView = rootLayout.findViewById(R.id.text_view);
            closeIcon = rootLayout.findViewById(R.id.close);

            // The root_detected layout is shared with screen 22; this screen hides its extra text
            // view and puts the URL into the please-wait text instead.
            textView.setVisibility(View.GONE);
            titleText.setText("This will open the URL");

            String url = "";
            if (getArguments() != null) {
                url = getArguments().getString("url");
            }

            closeIcon.setVisibility(View.VISIBLE);

            pleaseWaitText.setText(url);

            titleText.setTypeface(boldFont);

            proceedText.setText("Continue");

            closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissSheet();
                }
            });

            final String finalUrl = url;
            proceedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // resolveActivity is checked on the plain view intent, not the chooser, so the
                    // chooser is started only when some app can handle the URL; the sheet is
                    // dismissed either way.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(finalUrl));
                    Intent chooser = Intent.createChooser(intent, "Choose Your Browser");
                    if (getActivity() != null && intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        getActivity().startActivity(chooser);
                    }
                    MessageBottomSheetFragment.this.dismissSheet();
                }
            });

        } else if (from == 46) {
            // Screen 46 confirms a shared payment entry, or shows a membership problem when the
            // membership state is not 1.
            setProcessingState(false,false);

            inflater = LayoutInflater.from(getContext());
            contentView = inflater.inflate(R.layout.add_friend_success_bottom_layout, rootLayout, false);
            rootLayout.addView(contentView);

            NameFormatter pf = new NameFormatter();
            // This branch reads "created", "uid", "other_user_id" and "own_user_id" from the
            // bundle without a null check, so it needs an arguments bundle.
            boolean isCreated = getArguments().getBoolean("created");
            int state = utils.getMembershipState(app);
            boolean isExpense = getArguments().getBoolean("is_expense");                // --not using
            String uid = getArguments().getString("uid");
            String oUserId = getArguments().getString("other_user_id");
            String mUserId = getArguments().getString("own_user_id");
            // The default Realm instance is used to load the saved settlement by its uid.
            Realm realm = Realm.getDefaultInstance();

            if (getActivity() != null) {
                regularFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriadregular.ttf");
                boldFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriad.ttf");
            }

            title = (TextView) contentView.findViewById(R.id.success_title);
            TextView messageText = (TextView) contentView.findViewById(R.id.success_text);
            proceedButton = (RelativeLayout) contentView.findViewById(R.id.proceed_button);
            proceedText = (TextView) contentView.findViewById(R.id.proceed_tv);
            successIcon = (ImageView) contentView.findViewById(R.id.successicon);
            closeIcon = (ImageView) contentView.findViewById(R.id.close);

            closeIcon.setVisibility(View.GONE);

            title.setTypeface(boldFont);

            // State 1 shows the entry summary card; any other state sets membershipExpired, and
            // state -1 also switches the screen to the failure texts.
            if (state == 1) {

                bottomText = contentView.findViewById(R.id.bottom_text);
                bottomText.setVisibility(View.GONE);
                container = contentView.findViewById(R.id.container);

                LayoutInflater layoutInflater = LayoutInflater.from(getContext());
                // The card is inflated into the container with attachToRoot false and then added
                // explicitly.
                final View view = layoutInflater.inflate(R.layout.expense_brief_layout, container, false);
                container.addView(view);
                RelativeLayout relativeLayout = view.findViewById(R.id.relativelayout);
                sendTitle = view.findViewById(R.id.send_title);
                TextView positiveAmount = view.findViewById(R.id.positiveAmount);
                expenseBriefText = view.findViewById(R.id.expense_brief_tv);
                timeText = view.findViewById(R.id.time);

                positiveAmount.setTypeface(boldFont);
                sendTitle.setTypeface(boldFont);
                utils.setRoundedBackground(getContext(), relativeLayout, "#FFECE6", "#FFECE6", 8, 1);
                sendTitle.setTextColor(Color.parseColor("#FA5F1C"));
                positiveAmount.setTextColor(Color.parseColor("#FA5F1C"));
                expenseBriefText.setTextColor(Color.parseColor("#FA5F1C"));
                timeText.setTextColor(Color.parseColor("#FA5F1C"));

                // findFirst returns the first settlement with this uid; its description, currency
                // code, amount, type and time fill the card.
                ExpenseSettlementObj expenseSettlementObj = realm.where(ExpenseSettlementObj.class)
                        .equalTo("uid", uid).findFirst();

                sendTitle.setText(expenseSettlementObj.getDesc());

                String curencySymbol = Currency.getInstance(expenseSettlementObj.getCurrencyCode()).getSymbol();

                // Type 0 is shown as an expense with its payers and the other user's balance; any
                // other type is shown as a payment between the two users.
                if (expenseSettlementObj.getType() == 0) {
                    // The stored amount is taken as hundredths: its absolute value is divided by
                    // 100 at two places, rounding up, so -1250 becomes 12.50.
                    BigDecimal big = new BigDecimal(expenseSettlementObj.getAmount()).abs()
                            .divide(new BigDecimal(100), 2, BigDecimal.ROUND_UP);

                    positiveAmount.setText(curencySymbol+" "+utils.formatAmount(big.toString()));

                    setPaidByText(expenseSettlementObj, pf, expenseBriefText);

                    // showUserBalance reads the currency from the field, so it is set just before
                    // that call.
                    currencyCode = expenseSettlementObj.getCurrencyCode();
                    showUserBalance(expenseSettlementObj.getSplitObj().getPaidSplits(), messageText, oUserId);

                } else {
                    BigDecimal big = new BigDecimal(expenseSettlementObj.getAmount()).abs()
                            .divide(new BigDecimal(100), 2, BigDecimal.ROUND_UP);

                    positiveAmount.setText(curencySymbol+" "+utils.formatAmount(big.toString()));

                    setReceivedOrPaidText(expenseSettlementObj, mUserId, oUserId, expenseBriefText);

                    // "You received " is 13 characters and "You paid " is 9, so each style range
                    // starts at the currency symbol and covers the symbol and amount.
                    if (expenseSettlementObj.getTo().equals(mUserId)) {
                        String msg = "You received "+ curencySymbol+" "+utils.formatAmount(big.toString());
                        messageText.setText(utils.getStyledText(msg, 13, msg.length(),
                                getResources().getColor(R.color.colorPrimaryText), boldFont, 4));
                    } else {
                        String msg = "You paid "+ curencySymbol+" "+utils.formatAmount(big.toString());
                        messageText.setText(utils.getStyledText(msg, 9, msg.length(),
                                getResources().getColor(R.color.colorPrimaryText), boldFont, 4));

                    }
                }

                timeText.setText(utils.formatTime(expenseSettlementObj.getTimeAt()));

                // The "created" argument picks between the created and updated titles.
                if (isCreated) {
                    title.setText("Payment Entry Created");
                } else {
                    title.setText("Payment Entry Updated");
                }
                proceedText.setText("Done");

            } else {
                membershipExpired = true;       //----not using

                String validTill = utils.getValidTillDate(app.prefs);
                if (state == -1) {
                    // The parent sheet is told the screen now shows an error.
                    setProcessingState(true,true);

                    // Requires an AddExpenseActivity host; with no billing tokens the trial-ended
                    // texts are shown, otherwise the expired texts with the valid-till date.
                    if (((AddExpenseActivity) getActivity()).googleBillingTokens.isEmpty()) {
                        title.setText(getActivity().getResources().getString(R.string.memship_status_trialend));
                        messageText.setText(getActivity().getResources().getString(R.string.memship_status_desc_trialend));
                    } else {
                        title.setText(getActivity().getResources().getString(R.string.memship_status_expired));
                        messageText.setText("Expired on " + validTill + ". " + getActivity().getResources().getString(R.string.memship_status_desc_expired));
                    }
                    successIcon.setImageResource(R.drawable.kj_failed);
                    closeIcon.setVisibility(View.VISIBLE);
                    proceedButton.setVisibility(View.VISIBLE);
                    proceedText.setText("Buy Membership");
                }
            }

            closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissSheet();
                }
            });

            // The same handler serves both "Done" and "Buy Membership" and always calls
            // openPromoOrChat, so the host activity decides what follows.
            proceedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((AddExpenseActivity) getActivity()).openPromoOrChat();
                }
            });


        }
        else if(from==49)
        {
            // Screen 49 needs an ApplyPromoCodeActivity host; the cast runs before the null check,
            // so any other host class fails here. Payment state 1 shows the confirmation screen,
            // any other state shows the pending screen.
            if ((ApplyPromoCodeActivity) getActivity() != null && ((ApplyPromoCodeActivity) getActivity()).getPaymentState() == 1) {

                inflater = LayoutInflater.from(getContext());
                contentView = inflater.inflate(R.layout.subs_setup_ripple_layout, rootLayout, false);
                rootLayout.addView(contentView);

                if (getActivity() != null) {
                    regularFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriadregular.ttf");
                    boldFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriad.ttf");
                }

                loadingLayout = contentView.findViewById(R.id.loading_layout);
                statusText = (TextView) contentView.findViewById(R.id.status_text);
                statusDesc = (TextView) contentView.findViewById(R.id.status_desc);
                statusIcon = (ImageView) contentView.findViewById(R.id.status_icon);
                rippleBackground = contentView.findViewById(R.id.ripplebackground);
                // The use-app button is found in rootLayout and stays hidden until
                // showMembershipActive reveals it.
                useAppButton = rootLayout.findViewById(R.id.proceed_button);
                useAppText = rootLayout.findViewById(R.id.proceed_tv);

                useAppText.setText("Use App");
                useAppButton.setVisibility(View.GONE);


                // Flag 0 shows the ripple while the subscription is being confirmed; flag 1 shows
                // the result at once when isLifetimePlan was passed, otherwise it waits for the
                // broadcast.
                if (purchase_success_fcm == 0) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    rippleBackground.startRippleAnimation();
                    rippleBackground.setVisibility(View.VISIBLE);

                    if(getActivity()!=null && statusText!=null) {
                        statusText.setText("Please Wait");
                        statusDesc.setText("We are confirming your subscription");
                    }
                    statusText.setTypeface(boldFont);

                } else if (purchase_success_fcm == 1) {
                    if (isLifetimePlan != -1) {
                        showMembershipActive(isLifetimePlan);
                    }
                }

                // Leaving the screen goes through the host's back handling.
                useAppButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getActivity().onBackPressed();
                    }
                });
            }
            else
            {
                // The pending screen first reports the (false, false) state and, once its views
                // are set, reports (true, false).
                setProcessingState(false,false);

                inflater = LayoutInflater.from(getContext());
                contentView = inflater.inflate(R.layout.add_friend_success_bottom_layout, rootLayout, false);
                rootLayout.addView(contentView);
                if(getActivity()!=null) {
                    regularFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriadregular.ttf");
                    boldFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriad.ttf");
                }

                title = (TextView) contentView.findViewById(R.id.success_title);
                TextView messageText = (TextView) contentView.findViewById(R.id.success_text);
                proceedButton = (RelativeLayout) contentView.findViewById(R.id.proceed_button);
                proceedText = (TextView) contentView.findViewById(R.id.proceed_tv);
                // The close icon is found from rootLayout and hidden, so the pending screen can
                // only be left with the Go Back button.
                closeIcon = rootLayout.findViewById(R.id.close);
                successIcon = (ImageView) contentView.findViewById(R.id.successicon);

                setProcessingState(true,false);

                title.setText("Payment Pending");
                messageText.setText("Waiting for final Payment Status. Try after sometime.");
                successIcon.setImageResource(R.drawable.kj_tran_pending);
                closeIcon.setVisibility(View.GONE);
                proceedButton.setVisibility(View.VISIBLE);
                proceedText.setText("Go Back");

                title.setTypeface(boldFont);


                proceedButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((ApplyPromoCodeActivity) getActivity()).onBackPressed();
                    }
                });

            }

        }
        else if(from==48)
        {
            // Screen 48 asks to confirm logout and runs the request in place, showing progress and
            // errors in this sheet.
            inflater = LayoutInflater.from(getContext());
            contentView = inflater.inflate(R.layout.logout_dialog, rootLayout, false);
            rootLayout.addView(contentView);
            if(getActivity()!=null) {
                regularFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriadregular.ttf");
                boldFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriad.ttf");
            }

            proceedText = rootLayout.findViewById(R.id.proceed_tv);
            proceedButton = rootLayout.findViewById(R.id.proceed_button);
            progressBar = rootLayout.findViewById(R.id.confirm_prog_bar);
            TextView cancel =  rootLayout.findViewById(R.id.cancel);
            this.title = (TextView) rootLayout.findViewById(R.id.title);
            title.setTypeface(boldFont);

            errorText =  rootLayout.findViewById(R.id.dialog_error);

            proceedText.setText("   YES   ");

          cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Cancel is ignored while the progress bar is visible, so the sheet cannot
                    // close during the request.
                    if(progressBar.getVisibility() != View.VISIBLE)
                        dismissSheet();
                }
            });


            proceedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logout runs only from an ExpenseMainActivity host; the visibility check
                    // stops a second tap from sending another request, and the proceed button is
                    // hidden until a callback shows it again. Exceptions from setting up the
                    // client are printed.
                    if( getActivity() instanceof ExpenseMainActivity) {
                        if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
                            progressBar.setVisibility(View.VISIBLE);
                            proceedButton.setVisibility(View.INVISIBLE);
                            setProcessingState(false,false);
                            try {
                                logout();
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
                });
        }
        else if(from==129)
        {
            // Screen 129 asks to confirm cancelling the subscription, using the same progress and
            // error handling as the logout screen.
            inflater = LayoutInflater.from(getContext());
            contentView = inflater.inflate(R.layout.cancel_subs_bottom, rootLayout, false);
            rootLayout.addView(contentView);
            if(getActivity()!=null) {
                regularFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriadregular.ttf");
                boldFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriad.ttf");
            }

            proceedText = rootLayout.findViewById(R.id.proceed_tv);
            proceedButton = rootLayout.findViewById(R.id.proceed_button);
            progressBar = rootLayout.findViewById(R.id.confirm_prog_bar);
            TextView decline =  rootLayout.findViewById(R.id.decline);
            this.title = (TextView) rootLayout.findViewById(R.id.title);
            title.setTypeface(boldFont);

            errorText =  rootLayout.findViewById(R.id.dialog_error);

            proceedText.setText("   YES   ");

            decline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declining is ignored while the progress bar is visible, so the sheet cannot
                    // close during the request.
                    if(progressBar.getVisibility() != View.VISIBLE)
                        dismissSheet();
                }
            });


            proceedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hosts other than ExpenseMainActivity and ApplyPromoCodeActivity get no
                    // action on this button.
                    if (getActivity() instanceof ExpenseMainActivity || getActivity() instanceof ApplyPromoCodeActivity) {
                        if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
                            progressBar.setVisibility(View.VISIBLE);
                            proceedButton.setVisibility(View.INVISIBLE);
                            setProcessingState(false, false);

                            cancelSubscription();

                        }
                    }
                }
            });
        }
        else if(from==51)
        {
            // Screen 51 asks whether to exit the registration process.
            inflater = LayoutInflater.from(getContext());
            contentView = inflater.inflate(R.layout.exit_registration_dialog, rootLayout, false);
            rootLayout.addView(contentView);
            if(getActivity()!=null) {
                regularFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriadregular.ttf");
                boldFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriad.ttf");
            }

            title = rootLayout.findViewById(R.id.title);
            TextView title2 = rootLayout.findViewById(R.id.title2);
            TextView cancel = rootLayout.findViewById(R.id.cancel);
            proceedButton = rootLayout.findViewById(R.id.proceed_button);
            proceedText = rootLayout.findViewById(R.id.proceed_tv);


            if(from==51)
            {
                title.setText("Exit Registration?");
                proceedText.setText("Exit");
                title2.setText("Are you sure you want to exit the registration process?");
            }

            proceedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sheet is dismissed first, then the application is closed through
                    // ExitActivity.
                    dismissSheet();
                    if(from==51)
                    {
                        ExitActivity.exitApplication(getActivity());
                    }

                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissSheet();
                }
            });

            title.setTypeface(boldFont);

        } else if (from == 56) {
            // Screen 56 confirms a personal entry, or shows a membership problem when the
            // membership state is not 1.
            setProcessingState(false,false);

            inflater = LayoutInflater.from(getContext());
            contentView = inflater.inflate(R.layout.add_friend_success_bottom_layout, rootLayout, false);
            rootLayout.addView(contentView);

            if(getActivity()!=null) {
                regularFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriadregular.ttf");
                boldFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriad.ttf");
            }

            title = (TextView) contentView.findViewById(R.id.success_title);
            TextView messageText = (TextView) contentView.findViewById(R.id.success_text);
            proceedButton = (RelativeLayout) contentView.findViewById(R.id.proceed_button);
            proceedText = (TextView) contentView.findViewById(R.id.proceed_tv);
            successIcon = (ImageView) contentView.findViewById(R.id.successicon);
            closeIcon = (ImageView) contentView.findViewById(R.id.close);

            closeIcon.setVisibility(View.GONE);

            title.setTypeface(boldFont);

            // Reads "created" and "uid" from the bundle without a null check, so this branch needs
            // an arguments bundle.
            boolean isCreated = getArguments().getBoolean("created");
            String personalUid = getArguments().getString("uid");

            int state = utils.getMembershipState(app);

            NameFormatter pf = new NameFormatter();
            Realm realm = Realm.getDefaultInstance();

            if (state == 1) {
                messageText.setTypeface(boldFont);
                TextView bottomText = contentView.findViewById(R.id.bottom_text);
                bottomText.setVisibility(View.GONE);
                RelativeLayout container = contentView.findViewById(R.id.container);

                // Loads the personal entry by uid; when none is found the card keeps its layout
                // texts and the message stays empty.
                PersExpenseModel persExpenseModel = realm.where(PersExpenseModel.class)
                        .equalTo("uid", personalUid).findFirst();

                LayoutInflater layoutInflater = LayoutInflater.from(getContext());
                View view = layoutInflater.inflate(R.layout.expense_brief_layout,
                        container, false);
                container.addView(view);

                RelativeLayout relativeLayout = view.findViewById(R.id.relativelayout);
                TextView sendTitle = view.findViewById(R.id.send_title);
                TextView positiveAmount = view.findViewById(R.id.positiveAmount);
                TextView expenseBriefText = view.findViewById(R.id.expense_brief_tv);
                TextView timeText = view.findViewById(R.id.time);

                positiveAmount.setTypeface(boldFont);
                sendTitle.setTypeface(boldFont);

                utils.setRoundedBackground(getContext(), relativeLayout, "#FFECE6", "#FFECE6", 8, 1);

                sendTitle.setTextColor(Color.parseColor("#FA5F1C"));
                positiveAmount.setTextColor(Color.parseColor("#FA5F1C"));
                expenseBriefText.setTextColor(Color.parseColor("#FA5F1C"));
                timeText.setTextColor(Color.parseColor("#FA5F1C"));

                String message = "";
                if (persExpenseModel != null) {
                    sendTitle.setText(persExpenseModel.getDesc());

                    // A negative amount is labelled as an expense and any other amount as income;
                    // -500 in category Food gives "Expense - for Food".
                    if (persExpenseModel.getAmount() < 0) {
                        message = "Expense - " + "for " + persExpenseModel.getCatName();
                    } else {
                        message = "Income - " + "for " + persExpenseModel.getCatName();
                    }

                    // The amount is set only while the fragment is added; it is formatted from
                    // cents by NameFormatter with the entry's currency symbol.
                    if (isAdded())
                        positiveAmount.setText(Currency.getInstance(persExpenseModel.getCurrencyCode()).getSymbol()
                                + " " + utils.formatAmount(pf.formatCents(persExpenseModel.getAmount())));

                    expenseBriefText.setText(utils.formatDate(persExpenseModel.getDateAt()));
                    timeText.setText(utils.formatTime(persExpenseModel.getTimeAt()));

                }

                // The title is always "Entry Created" here; the "created" argument read above does
                // not change it.
                title.setText("Entry Created");
                messageText.setText(message);
                // The time is set and then hidden, so the card shows the date but not the time.
                timeText.setVisibility(View.GONE);
                proceedText.setText("Done");

            } else {
                membershipExpired = true;       //----not using

                String validTill = utils.getValidTillDate(app.prefs);
                if (state == -1) {
                    setProcessingState(true,true);

                    // Requires an AddPersonalExpenseActivity host; with no billing tokens the
                    // trial-ended texts are shown, otherwise the expired texts with the valid-till
                    // date.
                    if (((AddPersonalExpenseActivity) getActivity()).googleBillingTokens.isEmpty()) {
                        title.setText(getActivity().getResources().getString(R.string.memship_status_trialend));
                        messageText.setText(getActivity().getResources().getString(R.string.memship_status_desc_trialend));
                    } else {
                        title.setText(getActivity().getResources().getString(R.string.memship_status_expired));
                        messageText.setText("Expired on " + validTill + ". " + getActivity().getResources().getString(R.string.memship_status_desc_expired));
                    }
                    successIcon.setImageResource(R.drawable.kj_failed);
                    closeIcon.setVisibility(View.VISIBLE);
                    proceedButton.setVisibility(View.VISIBLE);
                    proceedText.setText("Buy Membership");
                }
            }

            title.setTypeface(boldFont);

            closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissSheet();
                }
            });

            proceedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only an AddPersonalExpenseActivity host reacts, by finishing through
                    // finishWithPromo; other hosts ignore the tap.
                    if (getActivity() != null && getActivity() instanceof AddPersonalExpenseActivity)
                        ((AddPersonalExpenseActivity) getActivity()).finishWithPromo();

                }
            });

        }
    }

    /**
     * Built by screen 36 and completed there with the image URL and PictureLoadListener.
     */
    private RequestBuilder imageRequest;


    /**
     * Sends the logout request through RetrofitApisClass; the callback either logs out and moves
     * to the login screen or puts the logout sheet back into an error state, using the
     * progressBar, errorText and proceedButton set by screen 48.
     */
    public void logout() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        RetrofitApisClass retrofitApisClass = new RetrofitApisClass();
        retrofitApisClass.logout(getContext(),new Callback() {
            @Override
            public void onResponse(Call call, Response response) {

                // A response counts as a logout only when the HTTP call succeeded and the body's
                // success value is 1.
                if(response.isSuccessful()) {
                    if(((success_message)response.body()).getSuccess()==1) {

                        // The reply can come after the screen was recreated, when this sheet has
                        // no activity, so the app and the login screen are reached through app.
                        app.logOut();
                        if(progressBar!=null) progressBar.setVisibility(View.GONE);
                        dismissSheet();

                        // send to Login Activity
                        Intent loginIntent = new Intent(app, LoginActivity.class);
                        // NEW_TASK is required because the activity is started from the
                        // Application context, and CLEAR_TASK removes the existing task so back
                        // does not return to the logged-in screens.
                        loginIntent.setFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        app.startActivity(loginIntent);
                        if(getActivity()!=null) {
                            getActivity().overridePendingTransition(0, 0);
                            getActivity().finish();
                        }
                    }
                    else
                    {
                        String errorMessage = "Please try Again"+((success_message)response.body()).getMessage();
                        // isAdded guards getResources, which throws once the fragment is detached.
                        if(isAdded()){
                            setProcessingState(true,true);
                            errorText.setVisibility(View.VISIBLE);
                            // A success value of -99 shows the server's message; any other failure
                            // value shows the generic error text.
                            if(((success_message)response.body()).getSuccess()==-99)
                            {
                                errorText.setText(((success_message)response.body()).getMessage());
                            }
                            else
                            {
                                errorText.setText(getResources().getString(R.string.errorSubHeading));
                            }
                            proceedButton.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }
                else
                {
                    // A non-2xx response shows the generic error text and brings the proceed
                    // button back so the user can retry.
                    if(isAdded()) {
                        progressBar.setVisibility(View.GONE);
                        setProcessingState(true,true);
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText(getResources().getString(R.string.errorSubHeading));
                        proceedButton.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                // Network failures use the host's error helpers, so the host must extend
                // BaseActivity; the button comes back for a retry.
                if(isAdded()) {
                    setProcessingState(true,true);
                    errorText.setVisibility(View.VISIBLE);
                    if(getActivity()!=null) {
                        errorText.setText(((BaseActivity) getActivity()).errorHeadingMessage(t)
                                + ((BaseActivity) getActivity()).errorSubMessage(t));
                    }
                    proceedButton.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        });


    }

    /**
     * Runs showMembershipActive whenever the "show_Transaction_tick" broadcast arrives while this
     * fragment is alive.
     */
    private BroadcastReceiver planReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing extra reads as 0, so the message then shows the valid-till date rather
            // than the lifetime text.
            int lifeTimePlan = intent.getIntExtra("isLifetimePlan", 0);

            showMembershipActive(lifeTimePlan);

        }
    };


    //----------------For 49 ------------------

    public void showMembershipActive(int isLifetimePlan)
    {
        // Requires an ApplyPromoCodeActivity host and the views of screen 49; nothing changes
        // unless the host's transactionStatus is 1.
        if (((ApplyPromoCodeActivity) getActivity()).transactionStatus == 1)
        {
            String validTill = utils.getValidTillDate(app.prefs);
            // The ripple is stopped only if running, then hidden together with the waiting state.
            if (rippleBackground.isRippleAnimationRunning()) {
                rippleBackground.stopRippleAnimation();
            }

            statusText.setText("You got Membership!");
            // A lifetime plan (1) gets a message without a date; any other value shows the date
            // read from app.prefs.
            if(isLifetimePlan==1)
                statusDesc.setText("Now You can start using The App");
            else
                statusDesc.setText("Your Membership is active till "+validTill);

            statusIcon.setImageResource(R.drawable.kj_success);
            rippleBackground.setVisibility(View.INVISIBLE);
            useAppButton.setVisibility(View.VISIBLE);

            statusText.setTypeface(boldFont);
        }
    }

    //-----------------For 129---------------
    public void cancelSubscription()
    {
        // Cancels the current subscription through RetrofitApisClass and, on success, swaps the
        // confirmation for a cancelled message inside this sheet; errors reuse the progressBar,
        // errorText and proceedButton of screen 129.
        try {
            String purchaseToken = app.getCurrentPurchase().getPurchase().getPurchaseToken();
            // The product id is the first entry in the purchase's product list.
            String sku = (String) app.getCurrentPurchase().getPurchase().getProducts().get(0);

            RetrofitApisClass retrofitApisClass = new RetrofitApisClass();
            retrofitApisClass.cancelSubscription(getContext(), purchaseToken, sku, new Callback() {
                @Override
                public void onResponse(Call call, Response response)
                {
                    if(response.isSuccessful()) {
                        if(((success_message)response.body()).getSuccess()==1) {
                            if(progressBar!=null) progressBar.setVisibility(View.GONE);

                            RelativeLayout containerLayout = contentView.findViewById(R.id.container);
                            RelativeLayout mainLayout = (RelativeLayout) contentView.findViewById(R.id.main_layout);
                            String validTill = utils.getValidTillDate(app.prefs);

                            //------Update the membership status shown in Profile-------

                            Fragment profile = getActivity().getSupportFragmentManager().findFragmentByTag("profileFragment");
                            // The profile screen is updated only when a fragment tagged
                            // "profileFragment" exists and shows a billing result; only then is
                            // the purchase marked cancelled and the validity update sent.
                            if(profile!=null)
                            {
                                ProfileFragment profileFragment = (ProfileFragment) profile;

                                if (profileFragment.isBillingResultShown()) {
                                    profileFragment.billingProceedButton.setVisibility(View.GONE);
                                    profileFragment.billingDescText.setText("Till " + validTill + ". " + getActivity().getResources().getString(R.string.memship_status_desc_cancelled));
                                    profileFragment.membershipDescText.setText("Till " + validTill + ". " + getActivity().getResources().getString(R.string.memship_status_desc_cancelled));
                                    app.getCurrentPurchase().setCanelledSubs(1);
                                    app.sendMemValidityUpdate();
                                }
                            }


                            // The success layout takes its layout params from the container but is
                            // added to main_layout, on top of the confirmation content.
                            LayoutInflater inflater = LayoutInflater.from(getActivity());
                            View view = inflater.inflate(R.layout.add_friend_success_bottom_layout, containerLayout, false);
                            mainLayout.addView(view);
                            TextView title = view.findViewById(R.id.success_title);
                            TextView messageText = view.findViewById(R.id.success_text);
                            ImageView closeIcon = view.findViewById(R.id.close);

                            title.setText("Subscription Cancelled");
                            messageText.setText("Membership is active till " + validTill + ". No payment will be deducted further.");
                            title.setTypeface(boldFont);

                            View buttonView = view.findViewById(R.id.success_proceed_view);
                            TextView bottomText = view.findViewById(R.id.bottom_text);
                            RelativeLayout proceedButton = buttonView.findViewById(R.id.proceed_button);
                            TextView proceedText = buttonView.findViewById(R.id.proceed_tv);

                            bottomText.setTypeface(boldFont);
                            proceedText.setText("OKAY");

                            proceedButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    dismissSheet();
                                }
                            });
                            closeIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dismissSheet();
                                }
                            });
                        }
                        else
                        {
                            String errorMessage = "Please try Again"+((success_message)response.body()).getMessage();
                            if(isAdded()) {
                                setProcessingState(true,true);
                                errorText.setVisibility(View.VISIBLE);
                                // A success value of -99 shows the server's message; any other
                                // failure value shows the generic error text.
                                if(((success_message)response.body()).getSuccess()==-99)
                                {
                                    errorText.setText(((success_message)response.body()).getMessage());
                                }
                                else
                                {
                                    errorText.setText(getResources().getString(R.string.errorSubHeading));
                                }
                                proceedButton.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    }
                    else
                    {
                        // A non-2xx response shows the generic error text and brings the proceed
                        // button back for a retry.
                        if(isAdded()) {
                            progressBar.setVisibility(View.GONE);
                            setProcessingState(true,true);
                            errorText.setVisibility(View.VISIBLE);
                            errorText.setText(getResources().getString(R.string.errorSubHeading));
                            proceedButton.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onFailure(Call call, Throwable t) {

                }
            });

        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

    }

    /**
     * Closes the parent sheet through dismissDialog; with no parent fragment nothing happens, and
     * a parent of another class throws a ClassCastException that is printed and swallowed.
     */
    public void dismissSheet(){
        if(getParentFragment()!=null){
            try {
                ((BaseBottomSheetDialogFragment)getParentFragment()).dismissDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Accepts an insertion only when every character is a letter, digit, '.' or '#'; otherwise the
     * whole inserted chunk is dropped, so pasting "ab-c" inserts nothing. Empty input, as in a
     * deletion, passes through.
     */
    InputFilter alphanumericFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                   int dstart, int dend) {
            // only allow letters, digits, '.' and '#'
            if (source.equals("")) {
                return source;
            }
            if (source.toString().matches("[0-9a-zA-Z.#]+")) {
                return source;
            }
            return "";
        }
    };

    /**
     * Listener for the SVG update image: it sets the target's layer type, makes the view visible
     * and returns false so Glide still puts the picture or the error drawable into the view.
     */
    public class PictureLoadListener extends SvgLoadListener {
        ImageView imageView;

        public PictureLoadListener(ImageView imageView) {
            this.imageView = imageView;
        }

        /**
         * On failure the layer type goes back to none and the view is resized to 48 dp so the
         * error drawable shows at that size; density 2.0 gives 96 px.
         */
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
            ((ImageView) ((ImageViewTarget) target).getView()).setLayerType(View.LAYER_TYPE_NONE, null);
            imageView.setVisibility(View.VISIBLE);
            if (utils != null && getContext() != null) {
                utils.resizeImageView(getContext(), (int) (48 * utils.getDensity(getContext())), imageView);
            }
            return false;
        }

        @Override
        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
            // The request was built with as(PictureDrawable.class), so the resource is cast and
            // handled by onDrawableReady.
            return onDrawableReady((PictureDrawable) resource, model, target, dataSource, isFirstResource);
        }

        /**
         * The picture is drawn on a software layer, which the view is switched to before Glide
         * sets the drawable.
         */
        @Override
        public boolean onDrawableReady(PictureDrawable resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {

            ((ImageView) ((ImageViewTarget) target).getView()).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            imageView.setVisibility(View.VISIBLE);
            return false;
        }
    }

    /**
     * Finds the split of the other user and writes what the current user has to pay or take, using
     * the currencyCode field for the symbol. If several splits match, the last one decides the
     * text; with no match the text is left unchanged.
     */
    void showUserBalance(RealmList<UserPaidSplitObj> paidSplits, TextView messageTxt, String oUserId) {

        if (paidSplits != null) {
            for (int ndx = 0; ndx < paidSplits.size(); ndx++) {
                if (paidSplits.get(ndx).getUser_id().equals(oUserId)) {
                    // Double.compare gives the sign of split minus paid: zero and negative results
                    // produce "pay" texts, a positive result produces "take".
                    double comp_bal = Double.compare(paidSplits.get(ndx).getSplitAm(), paidSplits.get(ndx).getPaidAm());
                    // The balance is the absolute difference rounded half up to two places.
                    // For example, split 1.10 and paid 0.20 give 0.90, not 0.91.
                    BigDecimal big = BigDecimal.valueOf(Math.abs(paidSplits.get(ndx).getSplitAm() - paidSplits.get(ndx).getPaidAm())).setScale(2, BigDecimal.ROUND_HALF_UP);

                    String currencySymbol = Currency.getInstance(currencyCode).getSymbol();

                    if (comp_bal == 0) {
                        // split and paid amounts are equal
                        String value = "You've to pay: " + currencySymbol + " 0";
                        // "You've to pay: " is 15 characters and "You've to take: " is 16, so each
                        // style range starts at the currency symbol.
                        messageTxt.setText(utils.getStyledText(value, 15, value.length(),
                                getResources().getColor(R.color.colorPrimaryText), boldFont, 4));
                    } else if (comp_bal < 0) {
                        // split amount less than paid amount
                        String value = "You've to pay: " + currencySymbol + " " + utils.formatAmount(big.toString());
                        messageTxt.setText(utils.getStyledText(value, 15, value.length(),
                                getResources().getColor(R.color.colorPrimaryText), boldFont, 4));
                    } else {
                        String value = "You've to take: " + currencySymbol + " " + utils.formatAmount(big.toString());
                        messageTxt.setText(utils.getStyledText(value, 16, value.length(),
                                getResources().getColor(R.color.colorPrimaryText), boldFont, 4));
                    }
                }
            }
        }
    }


    /**
     * Builds "<name> paid" from the first word of each payer's display name, joined with " & ";
     * payers resolving to Sam and Lee give "Sam & Lee paid".
     */
    void setPaidByText(ExpenseSettlementObj expenseObj, NameFormatter pf, TextView exTxt){
        StringBuilder paidByStr = new StringBuilder();
        if(expenseObj.getSplitObj()!=null){
            for(UserPaidSplitObj member : (Iterable<UserPaidSplitObj>) expenseObj.getSplitObj().getPaidSplits()){
                // Only members whose paid amount is above zero are listed; with none the text is
                // cleared.
                if(Double.compare(member.getPaidAm(), 0.0 )> 0){
                    if(paidByStr.length() == 0){
                        paidByStr = new StringBuilder(pf.firstWord(pf.resolveDisplayName(app, member.getUser_id())));
                    }else{
                        paidByStr.append(" & ").append(pf.firstWord(pf.resolveDisplayName(app, member.getUser_id())));
                    }
                }
            }
        }
        if(!paidByStr.toString().isEmpty()){
            exTxt.setText(paidByStr.toString()+" paid");
        } else {
            exTxt.setText("");
        }
    }




    /**
     * Writes "You received" when the own user is the recipient and the other user the payer, "You
     * paid" when the roles are reversed; in any other case the text is left as it was.
     */
    void setReceivedOrPaidText(ExpenseSettlementObj expenseObj, String mUserId, String oUserId, TextView exTxt){
        // check if settlement was received or paid
        if(expenseObj.getTo().equals(mUserId) && expenseObj.getBy().equals(oUserId)){
            exTxt.setText("You received");
        }else if(expenseObj.getTo().equals(oUserId) && expenseObj.getBy().equals(mUserId)){
            exTxt.setText("You paid");
        }
    }

    /**
     * Passes the two flags to the parent sheet's configureDialog; with no parent fragment nothing
     * happens, and a parent of another class throws a ClassCastException that is printed and
     * swallowed.
     */
    public void setProcessingState(boolean processed, boolean error){
        if(getParentFragment()!=null){
            try {
                ((BaseBottomSheetDialogFragment)getParentFragment()).configureDialog(processed, error);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
