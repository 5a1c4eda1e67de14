/*
 * Runs the invite screen. It fetches the referral program content from the server and shows its
 * title, description and terms link. It caches the program image as a JPEG in external cache, then
 * offers sharing through a grid of up to four tiles for matching installed share targets or, when
 * none match, a single INVITE button. Each share action goes through startShare, which needs a
 * stored short referral URL; without one it gets a referral code (requestRefCode), turns it into a
 * short dynamic link (createReferralLink), and re-enters startShare with the remembered
 * pendingShareType. Preferences keep the last image URL, the referral code and the short URL
 * across visits, so later visits skip network steps already done.
 */
package com.alnovel.android;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnovel.android.Adapters.models.UpiAppsModel;
import com.alnovel.android.Fragment.BaseBottomSheetDialogFragment;
import com.alnovel.android.Networking.Response.RefProgStatus;
import com.alnovel.android.Networking.models.Get_RefCode;
import com.alnovel.android.Util.ErrorInfo;
import com.alnovel.android.widgets.SnackbarStyler;
import com.alnovel.android.widgets.GlideApp;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen state lives in fields that the server callback, the image loader and the share flow all
 * read and write, so every method here runs on the main thread through Retrofit, Glide and Task
 * callbacks.
 */
public class InviteActivity extends BaseActivity implements View.OnClickListener {

    App app6;
    SharedPreferences prefs5;
    LinearLayout inviteProceedLayout;
    RelativeLayout errorLayout, inviteButton, tryAgainButton;
    TextView inviteButtonText;
    TextView tryAgainText;
    TextView shareViaText;
    TextView errorTitleText, errorSubText,titleText,descText;
    ProgressBar inviteProgressBar;
    int unusedCounter = 0;
    FrameLayout frameLayout;
    RelativeLayout inviteButtonLayout;
    ImageView inviteImageView,closeButton;

    ProgressDialog progressDialog;
    String userName = "";
    /**
     * Set to 1 just before a direct share is launched, and cleared after the launch and again in
     * onActivityResult.
     */
    public int sharingInProgress = 0;
    String shareMessage = "";
    /**
     * Starts as the pixel width available to the grid (screen width minus 30dp), but
     * populateShareApps replaces it with the WRAP_CONTENT constant when fewer than four tiles are
     * shown.
     */
    int gridItemWidth = 0;
    ImageView statusIcon;
    RelativeLayout rootLayout;
    GridLayout topAppsGrid;
    View inviteLayout, tryAgainLayout;
    /**
     * JPEG under the external cache that is attached to shares; stays null when no image could be
     * loaded or saved, and the shares then go out as plain text.
     */
    File shareImageFile = null;
    /**
     * Remembers which share kind (1 chooser from the grid, 2 direct to one app, 3 chooser from the
     * INVITE button) to resume once the async referral-link steps finish.
     */
    int pendingShareType = -1;
    String shareTitle;
    String shareDesc;
    String shareTnc;
    int programStatus = -1;
    /**
     * Content URI of shareImageFile, written by createShareIntent and read afterwards by the
     * direct-share branch of startShare.
     */
    Uri shareImageUri = null;
    BaseBottomSheetDialogFragment tncSheet;
    /**
     * Raw list of UpiAppsModel share targets in display order; filled only while empty, so
     * repeated populateShareApps calls do not add duplicates.
     */
    ArrayList shareAppList = new ArrayList();
    /**
     * Index into shareAppList of the tapped tile; only meaningful for share type 2.
     */
    int selectedAppIndex = -1;
    /**
     * Short referral link read from preferences in startShare and appended to the share text.
     */
    Uri referralUri;
    com.alnovel.android.widgets.WrappingDrawable bannerHolder;
    Drawable defaultBanner;
    /**
     * Glide request that decodes straight into a PictureDrawable, which pictureToBitmap then
     * rasterises for saving.
     */
    private RequestBuilder<PictureDrawable> imageRequest;
    TextView knowMoreText;
    Snackbar snackbar2;
    /**
     * Shared by the activity onClick and the grid tile listeners, so a tap on one kind of view
     * also blocks the other kind for a second.
     */
    private long lastClickTime = 0;


    /**
     * Handles the terms link and the close button; the error layout and loading frame are also
     * registered here but match no case, so their clicks fall through with no action.
     */
    @Override
    public void onClick(View view) {
        // Preventing multiple clicks, using threshold of 1 second
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        switch (view.getId()) {
            case R.id.know_more:
                // The terms link only acts when the server sent terms text; loadInviteImage also
                // hides the link in that case.
                if(shareTnc != null && !shareTnc.isEmpty()){
                    if (!isBottomSheetShown()) {

                        Bundle bundle = new Bundle();
                        bundle.putInt("from", 37);
                        bundle.putInt("type", 3);
                        bundle.putString("tnc", shareTnc);
                        // The same sheet instance from onCreate is reused, so its arguments are
                        // replaced on each showing.
                        tncSheet.setArguments(bundle);
                        tncSheet.setCancelable(true);
                        tncSheet.show(getSupportFragmentManager(), "baseBottomsheetDialogFragment");


                    }
                }
                break;
            case R.id.close:
                onBackPressed();
                break;
        }
    }

    /**
     * Views must exist before showInviteStatus starts the request, because its callbacks write
     * straight into them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        app6 = (App) getApplication();
        tncSheet = new BaseBottomSheetDialogFragment();
        defaultBanner = androidx.core.content.ContextCompat.getDrawable(this, R.drawable.kj_merch_banner_default);
        bannerHolder = new com.alnovel.android.widgets.WrappingDrawable(defaultBanner);
        // The image URL must be something Glide can decode into a PictureDrawable; otherwise
        // onLoadFailed runs and sharing continues without an image.
        imageRequest = GlideApp.with(this)
                .as(PictureDrawable.class);
        // Not cancelable, so while a share is being prepared it stays up until startShare launches
        // an activity or a failure path dismisses it.
        progressDialog = new ProgressDialog(this, R.style.ProgressDialogStyle);
        progressDialog.setMessage("Please wait...    ");
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        // initViews also sets gridItemWidth, which populateShareApps needs later.
        initViews();
        showInviteStatus();
    }

    /**
     * Finds installed share targets and builds the tile grid; called once the invite image is
     * saved, reused or given up, so tiles are only tappable after shareImageFile is settled.
     */
    public void populateShareApps() {

        ArrayList<UpiAppsModel> finalSortedNativeApps = new ArrayList<>();

        Intent intent = new Intent();
        // This probe intent only needs the same action and MIME type as the real share, so the
        // activities it resolves match those createShareIntent will reach; its text is not sent.
        String text = "If your age is below 29, Grab exclusive Students & Youth Discounts. Get Pinebird App!" + "\n" + referralUri;
        if(shareMessage != null && !shareMessage.isEmpty()){
            text = shareMessage  + "\n" + referralUri;
        }

        if (shareImageFile != null) {
            Uri imageUri = androidx.core.content.FileProvider.getUriForFile(getBaseContext(),
                    getApplicationContext().getPackageName() + ".fileprovider", shareImageFile);
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("image/*");
        } else {
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.setType("text/plain");
        }

        List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(intent, 0);
        List<UpiAppsModel> nativeApps =  new ArrayList<>();

        // The list is only filled while empty, so a second call keeps the first ordering and
        // tiles.
        if (resInfos !=null && !resInfos.isEmpty() && (shareAppList == null || shareAppList.isEmpty())){
            int whatsappIndex = -1;
            int facebookIndex = -1;
            for (ResolveInfo info : resInfos) {
                String packageName = info.activityInfo.packageName;
                // The app itself is left out of its own share targets.
                if (!packageName.toLowerCase().equals(getPackageName())) {
                    UpiAppsModel upiAppsModel = new UpiAppsModel();
                    upiAppsModel.setAppResolveInfo(info);
                    PackageInfo packageInfo = null;
                    try {
                        packageInfo = getPackageManager().getPackageInfo(packageName, 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    upiAppsModel.setAppPackageInfo(packageInfo);
                    String Appname = info.activityInfo.name;

                    // Only a fixed set of package names, plus any package whose name contains
                    // "email", is kept; all other resolved targets are dropped.
                    if (packageName.equals("com.facebook.katana") || packageName.equals("com.linkedin.android") || packageName.equals("com.twitter.android")
                            || packageName.equals("com.whatsapp") || packageName.equals("com.instagram.android") || packageName.equals("com.google.android.gm") || packageName.equals("com.facebook.orca")
                            || packageName.equals("com.google.android.apps.messaging")|| utils.containsIgnoreCase(packageName,"email")){

                        // These three packages get fixed slots at the front; the other kept
                        // packages are appended in resolve order.
                        if (utils.containsIgnoreCase(packageName,"katana") || utils.containsIgnoreCase(packageName,"whatsapp") || utils.containsIgnoreCase(packageName,"instagram")){
                            if(utils.containsIgnoreCase(packageName,"whatsapp")){
                                // Example: if a "katana" compose activity came first it sits at 0
                                // with facebookIndex 0; this insert pushes it to 1 and the next
                                // line moves facebookIndex to 1 to match.
                                shareAppList.add(0,upiAppsModel);
                                whatsappIndex = 0;
                                if(facebookIndex == 0){
                                    facebookIndex = facebookIndex +1;
                                }

                            } else if(utils.containsIgnoreCase(packageName,"katana")){
                                // For the "katana" package only an activity whose class name
                                // contains "compose" is kept; other activities of that package are
                                // skipped.
                                if(utils.containsIgnoreCase(Appname,"compose")){

                                    // With whatsappIndex still -1 this inserts at 0, so the entry
                                    // goes first until a later match is inserted ahead of it.
                                    shareAppList.add(whatsappIndex+1,upiAppsModel);
                                    facebookIndex = whatsappIndex+1;
                                }
                            }else if(utils.containsIgnoreCase(packageName,"instagram")){
                                // Goes right after the "whatsapp" entry when one is already in,
                                // otherwise right after the "katana" entry (index 0 when neither
                                // was seen, since -1 + 1 = 0).
                                if(whatsappIndex == 0){

                                    shareAppList.add(whatsappIndex+1,upiAppsModel);
                                }else{

                                    shareAppList.add(facebookIndex+1,upiAppsModel);
                                }
                            }
                        }else{
                            shareAppList.add(upiAppsModel);
                        }


                    }

                }
            }


        }

        if (shareAppList != null && shareAppList.size() > 0 ) {
            // A grid that already has a row is left alone, so the tiles are built at most once per
            // activity instance.
            if(topAppsGrid != null && topAppsGrid.getRowCount() < 1){
                int maxListSize = 0;
                // The last column is always the "See More..." tile. Example: 2 apps give 3 columns
                // (2 apps + See More); 6 apps give 4 columns (first 3 apps + See More).
                if(shareAppList.size() < 4){
                    topAppsGrid.setColumnCount(shareAppList.size()+1);
                    maxListSize = shareAppList.size()+1;
                }else{
                    topAppsGrid.setColumnCount(4);
                    maxListSize = 4;
                }

                topAppsGrid.setRowCount(1);
                // With fewer than four tiles the grid and its items wrap their content; from here
                // on gridItemWidth holds WRAP_CONTENT rather than a pixel width.
                if(maxListSize < 4){
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) topAppsGrid.getLayoutParams();
                    params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    params.height = LinearLayout.LayoutParams.MATCH_PARENT;
                    gridItemWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
                    topAppsGrid.setLayoutParams(params);

                }else{


                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) topAppsGrid.getLayoutParams();
                    // Four tiles share the measured width. Example: 1080px screen at density 3
                    // gives 1080 - 90 = 990px for the grid.
                    params.width = gridItemWidth;
                    params.height = LinearLayout.LayoutParams.MATCH_PARENT;
                    topAppsGrid.setLayoutParams(params);
                }
                for(int i=0;i<maxListSize;i++){

                    // Inflated with rootLayout only for layout params and not attached, then added
                    // to the grid by hand.
                    View addView = LayoutInflater.from(InviteActivity.this).inflate(R.layout.grid_item, rootLayout, false);
                    topAppsGrid.addView(addView);
                    ImageView imageView = (ImageView) addView.findViewById(R.id.img);
                    TextView txtView = (TextView) addView.findViewById(R.id.app_name);
                    // The final tile opens the system chooser instead of a specific app.
                    if(i == maxListSize-1){
                        imageView.setImageResource(R.drawable.kj_plus_small);
                        imageView.setPadding(16,16,16,16);
                        utils.setRoundedBackground(this, imageView, "#ef5350", "#ef5350", 40, 1);
                        txtView.setText("See More...");
                    }else{
                        imageView.setImageDrawable(((UpiAppsModel) shareAppList.get(i)).getAppPackageInfo().applicationInfo.loadIcon(getPackageManager()));
                        txtView.setText(((UpiAppsModel) shareAppList.get(i)).getAppPackageInfo().applicationInfo.loadLabel(getPackageManager()));

                    }
                    txtView.setTypeface(regularTypeface);

                    GridLayout.LayoutParams layoutParams = (GridLayout.LayoutParams) addView.getLayoutParams();;
                    // Example: 990 / 4 = 247, minus 40 gives 207px per item, and the 20px left and
                    // right margins bring each column back to 247px.
                    int widthWithMargin = gridItemWidth/topAppsGrid.getColumnCount();
                    widthWithMargin = (widthWithMargin-40);


                    layoutParams.topMargin = 20;
                    layoutParams.leftMargin = 20;
                    layoutParams.rightMargin = 20;
                    layoutParams.bottomMargin = 20;

                    layoutParams.width = maxListSize < 4 ? GridLayout.LayoutParams.WRAP_CONTENT : widthWithMargin;

                    // The tag is the tile position, which the click listener maps back to an index
                    // in shareAppList.
                    addView.setTag(i);
                    addView.setLayoutParams(layoutParams);
                }

                int maxIndex = maxListSize;
                for (int i = 0, count = topAppsGrid.getChildCount(); i < count; i++) {
                    final LinearLayout child = (LinearLayout) topAppsGrid.getChildAt(i);
                    final int finalMaxListSize = maxIndex;
                    child.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                                return;
                            }
                            lastClickTime = SystemClock.elapsedRealtime();
                            int tagId = (int)view.getTag();
                            // Shown before startShare so that the loading dialog covers the
                            // referral-link steps it may start; startShare or a failure path
                            // dismisses it.
                            progressDialog.show();
                            // Example with maxListSize 4: tags 0 to 2 share directly to
                            // shareAppList entries 0 to 2; tag 3 (See More) opens the chooser.
                            if(tagId <= finalMaxListSize - 2){
                                selectedAppIndex = tagId;
                                startShare(2);
                            }else{
                                startShare(1);
                            }




                        }
                    });
                }

            }


        }else{
                // No matching targets: the grid is hidden and the INVITE button, which opens the
                // system chooser, takes its place.
                shareViaText.setVisibility(View.GONE);
                inviteButtonLayout.setVisibility(View.VISIBLE);
                inviteButton.setVisibility(View.VISIBLE);
                inviteProgressBar.setVisibility(View.GONE);
                topAppsGrid.setVisibility(View.GONE);
        }

        // Hides the loading frame that showInviteStatus made visible, now that the share options
        // are on screen.
        frameLayout.setVisibility(View.GONE);


    }

    /**
     * Looks up the views, wires their listeners and computes the grid width; must run before
     * anything that touches these fields.
     */
    public void initViews() {
        prefs5 = getSharedPreferences(prefsFileName, 0);
        inviteLayout = findViewById(R.id.invite_proceed_layout);
        tryAgainLayout = findViewById(R.id.try_again_proceed_layout);
        inviteProceedLayout = (LinearLayout) findViewById(R.id.invitelayout);
        statusIcon = (ImageView) findViewById(R.id.icon);
        rootLayout = findViewById(R.id.rootlayout);
        topAppsGrid = findViewById(R.id.top_apps_layout);
        frameLayout = (FrameLayout) findViewById(R.id.frame_layout);
        inviteImageView = (ImageView) findViewById(R.id.invite_image);
        errorLayout = (RelativeLayout) findViewById(R.id.error_layout);
        shareViaText = (TextView) findViewById(R.id.sharevia);
        errorTitleText = (TextView) findViewById(R.id.text);
        errorSubText = (TextView) findViewById(R.id.text2);
        knowMoreText = (TextView) findViewById(R.id.know_more);
        // Both button layouts contain the same child ids, so each lookup is scoped to its parent
        // to get two distinct buttons.
        inviteButtonText = (TextView) inviteLayout.findViewById(R.id.proceed_tv);
        inviteButton = (RelativeLayout) inviteLayout.findViewById(R.id.proceed_button);
        tryAgainText = (TextView) tryAgainLayout.findViewById(R.id.proceed_tv);
        tryAgainButton = (RelativeLayout) tryAgainLayout.findViewById(R.id.proceed_button);
        inviteProgressBar = (ProgressBar) findViewById(R.id.invite_bar);
        inviteButtonLayout = (RelativeLayout) findViewById(R.id.invite_button_layout);
        closeButton = findViewById(R.id.close);
        titleText = findViewById(R.id.title_text);
        descText = findViewById(R.id.desc_text);

        // The INVITE button stays hidden until populateShareApps finds no share targets.
        inviteButton.setVisibility(View.GONE);
        inviteButtonText.setText("INVITE");
        tryAgainText.setText("TRY AGAIN");
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against clicks while the button is not visible, for example while
                // startShare has set it to INVISIBLE for the progress bar.
                if (inviteButton.getVisibility() == View.VISIBLE) {
                    progressDialog.show();
                    startShare(3);
                }
            }
        });
        closeButton.setOnClickListener(this);
        frameLayout.setOnClickListener(this);
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                frameLayout.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                // Retry of the status request after the error layout; shows the loading frame
                // again first.
                showInviteStatus();

            }
        });
        errorLayout.setOnClickListener(this);

        knowMoreText.setOnClickListener(this);
        shareViaText.setTypeface(typeface);
        userName = prefs5.getString("user_name", "");
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);

        int width1 = size.x;

        // Real screen width minus 30dp of padding. Example: 1080px at density 3 gives 990px.
        gridItemWidth = width1 - (int) (30.0f*utils.getDensity(this));
        utils.setRoundedBackground(this, inviteImageView, "#fff6e0", "#fff6e0", 12, 1);

    }

    /**
     * Shows the loading frame and starts the status request; checked exceptions from building the
     * client are only logged.
     */
    public void showInviteStatus() {

        try {

            frameLayout.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
            fetchProgramStatus();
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
     * Loads the referral program content. On success it fills the share fields and hands over to
     * loadInviteImage; otherwise it swaps the loading frame for the error layout.
     */
    public void fetchProgramStatus() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        ApiClient.createApi(getApplicationContext(), "").post_RefProgStatus().enqueue(new Callback<RefProgStatus>() {
            @Override
            public void onResponse(Call<RefProgStatus> call, Response<RefProgStatus> response) {
                if (response.isSuccessful()) {
                    // success == 1 means the program content is usable; any other value is shown
                    // as the generic error.
                    if (response.body().getSuccess() == 1) {
                        boolean updateImage = false;
                        programStatus = response.body().getStatus();
                        // Both status branches show the same content. The only difference is that
                        // here the image-change check runs only for a non-empty URL.
                        if (response.body().getStatus() == 1) {

                            errorLayout.setVisibility(View.GONE);
                            shareMessage = response.body().getShareMsg();
                            shareTitle = response.body().getTitle();
                            shareDesc = response.body().getDesc();
                            shareTnc = response.body().getTnc();
                            String imgUrl =  response.body().getImgUrl();
                            if(imgUrl != null && !imgUrl.isEmpty()){
                                if(prefs5 != null){
                                    String old_img_url = prefs5.getString("invite_img_url","");
                                    // The stored URL defaults to "", so on the first visit any
                                    // non-empty URL counts as changed and is downloaded. Example:
                                    // stored "a", new "b" gives updateImage true; stored "b", new
                                    // "b" reuses the cached file.
                                    if(old_img_url != null && !old_img_url.equals(imgUrl)){
                                        updateImage = true;
                                    }
                                }
                                loadInviteImage(imgUrl, updateImage);
                                // Saved after the load is started, so the next visit compares
                                // against this URL even if the download fails.
                                prefs5.edit().putString("invite_img_url", imgUrl).apply();

                            }else{
                                loadInviteImage(imgUrl, updateImage);
                                // Putting a null string in SharedPreferences removes the key, so a
                                // missing URL clears the stored one.
                                prefs5.edit().putString("invite_img_url", imgUrl).apply();
                            }

                        } else {
                            String imgUrl =  response.body().getImgUrl();
                            errorLayout.setVisibility(View.GONE);
                            if(prefs5 != null){
                                String old_img_url = prefs5.getString("invite_img_url","");
                                if(old_img_url != null && !old_img_url.equals(imgUrl)){
                                    updateImage = true;
                                }
                            }

                            shareMessage = response.body().getShareMsg();
                            shareTitle = response.body().getTitle();
                            shareDesc = response.body().getDesc();
                            shareTnc = response.body().getTnc();

                            loadInviteImage(imgUrl, updateImage);
                            prefs5.edit().putString("invite_img_url", imgUrl).apply();
                        }

                    }else {
                        frameLayout.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.VISIBLE);

                        errorTitleText.setText(getResources().getString(R.string.errorHeading));
                        errorSubText.setText(getResources().getString(R.string.errorSubHeading));
                        statusIcon.setImageResource(R.drawable.kj_signup_failed);
                    }
                } else {
                    frameLayout.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);

                    errorTitleText.setText(getResources().getString(R.string.errorHeading));
                    errorSubText.setText(getResources().getString(R.string.errorSubHeading));
                    statusIcon.setImageResource(R.drawable.kj_signup_failed);
                }
            }

            @Override
            public void onFailure(Call<RefProgStatus> call, Throwable t) {

                frameLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);

                // -5000 is passed to buildError as given; a resulting code of 1000 selects the
                // no-internet icon, and any other code selects the failure icon.
                ErrorInfo errorInfo = buildError(t, -5000, null);
                errorTitleText.setText(errorInfo.getHeading());
                errorSubText.setText(errorInfo.getSubHeading());
                if (errorInfo.getCode() == 1000) {
                    statusIcon.setImageResource(R.drawable.kj_no_internet);
                } else {
                    statusIcon.setImageResource(R.drawable.kj_signup_failed);
                }

            }
        });
    }

    /**
     * Request type 1 retries the referral step: link creation when a refCode is stored, otherwise
     * a ref code fetch first.
     */
    public void showSnackbar(String snackbarText, int showInterval, String btnName, int requestType) {

        // Concatenating with "" means a null text shows as "null" instead of failing.
        snackbar2 = Snackbar.make(rootLayout, "" + snackbarText,
                showInterval);
        snackbar2.setAction(btnName, new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (requestType == 1) {
                    progressDialog.show();
                    // The snackbar is dismissed before retrying so that a new failure can show its
                    // own snackbar.
                    snackbar2.dismiss();
                    if (prefs5 != null) {
                        String refCode = prefs5.getString("refCode", "");
                        // Skips straight to link creation when a referral code was already saved
                        // by an earlier requestRefCode success.
                        if (refCode != null && !refCode.isEmpty()) {
                            createReferralLink();

                        } else {

                            requestRefCode();
                        }
                    }
                }

            }
        });
        snackbar2.setActionTextColor(getResources().getColor(R.color.white));
        SnackbarStyler.applyStyle(this,snackbar2, 1);
        snackbar2.show();
    }


    /**
     * Shows the program text, then settles shareImageFile and calls populateShareApps in every
     * branch that reaches it: download when updateImage is set, reuse of the cached file
     * otherwise, or no image when the URL is empty.
     */
    void loadInviteImage(String imgUrl, boolean updateImage){
        titleText.setText(shareTitle);
        descText.setText(Html.fromHtml(shareDesc));
        // The terms link takes up its space but is invisible when there are no terms, so the
        // layout does not shift.
        if(shareTnc != null && !shareTnc.isEmpty()){
            knowMoreText.setVisibility(View.VISIBLE);
        }else{
            knowMoreText.setVisibility(View.INVISIBLE);
        }

        if(imgUrl != null && !imgUrl.isEmpty()){
            if(updateImage){
                Uri uri = Uri.parse(imgUrl);
                // DiskCacheStrategy.DATA keeps the downloaded source bytes in Glide's disk cache.
                InviteActivity.this.imageRequest.diskCacheStrategy(DiskCacheStrategy.DATA)
                        .load(uri)
                        .dontAnimate()
                        .into(new CustomTarget<PictureDrawable>() {
                            @Override
                            public void onResourceReady(PictureDrawable resource, Transition<? super PictureDrawable> transition) {
                                Bitmap bitmap = pictureToBitmap(resource);
                                // Overwrites the cached JPEG because the URL changed;
                                // populateShareApps then probes with the image MIME type.
                                saveInviteImage(bitmap,updateImage);
                                populateShareApps();


                            }

                            @Override
                            public void onLoadCleared(Drawable placeholder) {

                            }

                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                // Without a new image the grid is still built; shareImageFile
                                // keeps whatever it held before.
                                super.onLoadFailed(errorDrawable);
                                populateShareApps();
                            }
                        });
            }else{

                // Same location that saveInviteImage writes to: folder/invite.jpeg under the
                // external cache. When no external cache directory exists this branch does nothing
                // more.
                File outFile = getExternalCacheDir();
                if (outFile != null) {
                    File legacyFolder = new File(outFile.getPath(), "folder");
                    if (!legacyFolder.exists()) {
                        legacyFolder.mkdir();
                    }
                    File file = new File(legacyFolder, "invite.jpeg");
                    if (file.exists()) {

                        shareImageFile = file;
                        populateShareApps();
                    } else {

                        // The cached file is missing even though the URL is unchanged, so this
                        // recurses once with updateImage true to download it; the recursion ends
                        // there because that branch never calls back here.
                        loadInviteImage(imgUrl,true);
                    }
                }

            }

        } else {
            populateShareApps();
        }
    }

    /**
     * Builds the real share intent. It also sets shareImageUri as a side effect, which the
     * direct-share branch of startShare reads after this call.
     */
    Intent createShareIntent() {

        Intent intent = new Intent();
        String text = "If your age is below 29, Grab exclusive Students & Youth Discounts. Get Pinebird App!" + "\n" + referralUri;
        if(shareMessage != null && !shareMessage.isEmpty()){
            // With a server message the stored referral code is added on its own line. Example:
            // message, then "Use Code <code>", then the short link.
            text = shareMessage  + "\n" + "Use Code " + prefs5.getString("refCode", "") + "\n" + referralUri;
        }

        if (shareImageFile != null) {
            // FileProvider needs an authority declared by the app and a file under one of its
            // configured paths; otherwise getUriForFile throws IllegalArgumentException.
            shareImageUri = androidx.core.content.FileProvider.getUriForFile(getBaseContext(),
                    getApplicationContext().getPackageName() + ".fileprovider", shareImageFile);
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.putExtra(Intent.EXTRA_STREAM, shareImageUri);
            intent.putExtra(Intent.EXTRA_SUBJECT, "Subject Here");
            // Lets the receiving app read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("image/*");
        } else {
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.putExtra(Intent.EXTRA_SUBJECT, "Subject Here");
            intent.setType("text/plain");
        }
        return intent;
    }


    /**
     * Fetches the user's referral code. On success it stores the code and continues to
     * createReferralLink; every failure dismisses the dialog and offers a RETRY snackbar.
     */
    private void requestRefCode() {

        try {
            new RetrofitApisClass().fetchRefCode(getApplicationContext(), new Callback() {
                @Override
                public void onFailure(Call call, Throwable t) {

                    progressDialog.dismiss();
                    // Only in INVITE-button mode (no share targets) are the progress bar and
                    // button reset; the grid case has nothing to restore.
                    if (shareAppList == null || shareAppList.isEmpty()) {
                        inviteProgressBar.setVisibility(View.GONE);
                        inviteButton.setVisibility(View.VISIBLE);
                        topAppsGrid.setVisibility(View.GONE);
                    }
                    showSnackbar(errorHeadingMessage(t), Snackbar.LENGTH_INDEFINITE, "RETRY", 1);


                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (response.isSuccessful()) {

                        // success == 1 means a code was issued; it is saved under "refCode", which
                        // createReferralLink and createShareIntent read.
                        if (((Get_RefCode) response.body()).getSuccess().intValue() == 1) {

                            prefs5.edit().putString("refCode", ((Get_RefCode) response.body()).getRefCode()).apply();
                            createReferralLink();

                        } else {

                            progressDialog.dismiss();
                            if (shareAppList == null || shareAppList.isEmpty()) {
                                inviteProgressBar.setVisibility(View.GONE);
                                inviteButton.setVisibility(View.VISIBLE);
                                topAppsGrid.setVisibility(View.GONE);
                            }

                            String message = getResources().getString(R.string.errorSubHeading);
                            // -99 carries a server message that is shown instead of the generic
                            // error text.
                            if (((Get_RefCode) response.body()).getSuccess().intValue() == -99) {
                                message = ((Get_RefCode) response.body()).getMessage();
                            }
                            showSnackbar(message, Snackbar.LENGTH_LONG, "RETRY", 1);
                        }
                    } else {
                        progressDialog.dismiss();
                        if (shareAppList == null || shareAppList.isEmpty()) {
                            inviteProgressBar.setVisibility(View.GONE);
                            inviteButton.setVisibility(View.VISIBLE);
                            topAppsGrid.setVisibility(View.GONE);
                        }
                        showSnackbar(getResources().getString(R.string.errorSubHeading), Snackbar.LENGTH_LONG, "RETRY", 1);
                    }
                }
            });

        } catch (CertificateException e) {
            e.printStackTrace();
            progressDialog.dismiss();
            if (shareAppList == null || shareAppList.isEmpty()) {
                inviteProgressBar.setVisibility(View.GONE);
                inviteButton.setVisibility(View.VISIBLE);
                topAppsGrid.setVisibility(View.GONE);
            }
            showSnackbar(getResources().getString(R.string.errorHeading), Snackbar.LENGTH_INDEFINITE, "RETRY", 1);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            progressDialog.dismiss();
            if (shareAppList == null || shareAppList.isEmpty()) {
                inviteProgressBar.setVisibility(View.GONE);
                inviteButton.setVisibility(View.VISIBLE);
                topAppsGrid.setVisibility(View.GONE);
            }
            showSnackbar(getResources().getString(R.string.errorHeading), Snackbar.LENGTH_INDEFINITE, "RETRY", 1);

        } catch (KeyStoreException e) {
            e.printStackTrace();
            progressDialog.dismiss();
            if (shareAppList == null || shareAppList.isEmpty()) {
                inviteProgressBar.setVisibility(View.GONE);
                inviteButton.setVisibility(View.VISIBLE);
                topAppsGrid.setVisibility(View.GONE);
            }
            showSnackbar(getResources().getString(R.string.errorHeading), Snackbar.LENGTH_INDEFINITE, "RETRY", 1);

        } catch (IOException e) {
            e.printStackTrace();
            progressDialog.dismiss();
            if (shareAppList == null || shareAppList.isEmpty()) {
                inviteProgressBar.setVisibility(View.GONE);
                inviteButton.setVisibility(View.VISIBLE);
                topAppsGrid.setVisibility(View.GONE);
            }
            showSnackbar(getResources().getString(R.string.errorHeading), Snackbar.LENGTH_INDEFINITE, "RETRY", 1);

        } catch (KeyManagementException e) {
            e.printStackTrace();
            progressDialog.dismiss();
            if (shareAppList == null || shareAppList.isEmpty()) {
                inviteProgressBar.setVisibility(View.GONE);
                inviteButton.setVisibility(View.VISIBLE);
                topAppsGrid.setVisibility(View.GONE);
            }
            showSnackbar(getResources().getString(R.string.errorHeading), Snackbar.LENGTH_INDEFINITE, "RETRY", 1);
        }


    }

    /**
     * Builds a long dynamic link around the stored referral code, asks Firebase Dynamic Links to
     * shorten it, saves the result as "referralUrl" and resumes the share that was pending.
     */
    private void createReferralLink() {

        String link = "https://pinebird.example/?referrercode=" + prefs5.getString("refCode", "");

        String url = "https://links.pinebird.example";
        // The Android parameters use the installed version code as the minimum, so the link asks
        // for at least this app version.
        DynamicLink dynamicLink = FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse(link))
                .setDomainUriPrefix(url)
                .setAndroidParameters(new DynamicLink.AndroidParameters.Builder(getPackageName()).setMinimumVersion(utils.getVersionCode(this)).build()).buildDynamicLink();
        // Passing the activity scopes the listener to it, so Tasks drops the callback once the
        // activity stops.
        FirebaseDynamicLinks.getInstance().createDynamicLink().setLongLink(dynamicLink.getUri()).buildShortDynamicLink().addOnCompleteListener(this, new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {

                if (task.isSuccessful()) {
                    Uri uri = ((ShortDynamicLink) task.getResult()).getShortLink();
                    ((ShortDynamicLink) task.getResult()).getPreviewLink();
                    prefs5.edit().putString("referralUrl", uri.toString()).apply();
                    // Re-enters startShare, which now finds the stored URL and launches the share
                    // that was pending.
                    startShare(pendingShareType);
                } else {
                    progressDialog.dismiss();
                    if(shareAppList == null || shareAppList.isEmpty()){
                        inviteProgressBar.setVisibility(View.GONE);
                        inviteButton.setVisibility(View.VISIBLE);
                    }
                    showSnackbar(getResources().getString(R.string.errorHeading), Snackbar.LENGTH_LONG, "RETRY", 1);

                }
            }
        });
    }

    /**
     * Entry point for all shares. Types 1 and 3 open the system chooser and type 2 targets
     * shareAppList[selectedAppIndex] directly; without a stored short URL it starts the referral
     * steps instead and returns, and those steps call back in.
     */
    private void startShare(int type) {

        // Recorded before any async step so that createReferralLink can resume the same share
        // type.
        pendingShareType = type;

        if (type == 1 || type == 3) {
            if(type == 1){
                inviteProgressBar.setVisibility(View.VISIBLE);
                inviteButton.setVisibility(View.INVISIBLE);
            }
            // Uri.parse of the "" default gives an empty Uri rather than null, so the empty-string
            // check is the one that detects a missing link.
            referralUri = Uri.parse(prefs5.getString("referralUrl", ""));
            if (referralUri == null || referralUri.toString().isEmpty()) {
                if(type == 1){
                    inviteProgressBar.setVisibility(View.VISIBLE);
                    inviteButton.setVisibility(View.INVISIBLE);
                }
                if (prefs5 != null) {
                    String refCode = prefs5.getString("refCode", "");
                    if (refCode != null && !refCode.isEmpty()) {
                        createReferralLink();
                    } else {

                        requestRefCode();
                    }
                }
                return;
            }

            Intent shareIntent = createShareIntent();
            Intent receiver = new Intent(this, ShareChooserReceiver.class);
            PendingIntent pendingIntent;
            Intent chooser;

            // FLAG_IMMUTABLE is added from API 23, where the constant exists; apps targeting API
            // 31 or higher must set mutability explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getBroadcast(this, 0,
                        receiver, PendingIntent.FLAG_UPDATE_CURRENT
                                | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getBroadcast(this, 0,
                        receiver, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            // From API 22 the chooser sends the chosen target to ShareChooserReceiver through the
            // IntentSender; older versions get a chooser without that callback.
            if (Build.VERSION.SDK_INT >= 22) {
                chooser = Intent.createChooser(shareIntent, null,
                        pendingIntent.getIntentSender());
            } else {
                chooser = Intent.createChooser(shareIntent, "Choose an app");
            }

            progressDialog.dismiss();
            // Request code 1111 is what onActivityResult checks to restore the INVITE button.
            startActivityForResult(chooser, 1111);

        } else {

            referralUri = Uri.parse(prefs5.getString("referralUrl", ""));
            if (referralUri == null || referralUri.toString().isEmpty()) {
                if (prefs5 != null) {
                    String refCode = prefs5.getString("refCode", "");
                    if (refCode != null && !refCode.isEmpty()) {
                        createReferralLink();
                    } else {

                        requestRefCode();
                    }
                }
                return;
            }

            Intent sendIntent = createShareIntent();
            // The explicit component skips the chooser and opens the tapped app's share activity.
            sendIntent.setComponent(new ComponentName(((UpiAppsModel) shareAppList.get(selectedAppIndex)).getAppResolveInfo().activityInfo.packageName, ((UpiAppsModel) shareAppList.get(selectedAppIndex)).getAppResolveInfo().activityInfo.name));

            if (shareImageUri != null) {
                sendIntent.setData(shareImageUri);
                sendIntent.setType("image/*");
            } else {
                sendIntent.setType("text/plain");
            }
            sendIntent.setPackage(((UpiAppsModel) shareAppList.get(selectedAppIndex)).getAppResolveInfo().activityInfo.packageName);
            sharingInProgress = 1;
            // Stores the chosen app's label on the application object.
            app6.cachedToken =  ((UpiAppsModel) shareAppList.get(selectedAppIndex)).getAppPackageInfo().applicationInfo.loadLabel(getPackageManager()).toString();
            progressDialog.dismiss();
            startActivityForResult(sendIntent, 1111, null);
            if (sharingInProgress == 1) {
                sharingInProgress = 0;
            }
        }
    }


    /**
     * Rasterises the picture at its intrinsic size into an ARGB_8888 bitmap, 4 bytes per pixel.
     * Example: 1000x500 uses 2,000,000 bytes. Bitmap.createBitmap throws when either dimension is
     * not positive, which includes a picture without an intrinsic size.
     */
    private static Bitmap pictureToBitmap(PictureDrawable pictureDrawable){
        Bitmap bmp = Bitmap.createBitmap(pictureDrawable.getIntrinsicWidth(), pictureDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawPicture(pictureDrawable.getPicture());
        return bmp;
    }

    /**
     * Writes the bitmap as folder/invite.jpeg at quality 100 and returns its path, or null when
     * there is no external cache directory. overwrite replaces the file; otherwise an existing
     * file is kept.
     */
    private String saveInviteImage(Bitmap bitmap, boolean overwrite) {
        String path = null;
        File outFile = getExternalCacheDir();
        if (outFile != null) {
            File legacyFolder = new File(outFile.getPath(), "folder");
            if (!legacyFolder.exists()) {
                legacyFolder.mkdir();
            }
            File file = new File(legacyFolder, "invite.jpeg");
            // shareImageFile is only pointed at the file when compress reports success, so a
            // failed write leaves it unchanged.
            if (overwrite) {
                if (file.exists()) {
                    file.delete();
                }
                path = file.getAbsolutePath();
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(file);
                    boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    // Closed here and nulled so the finally block does not close it a second time.
                    out.close();
                    out = null;
                    if (written) {
                        shareImageFile = file;
                    } else {
                        file.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A later start reuses the file as it is, so a partial one must not stay.
                    file.delete();
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {

                // Without overwrite, shareImageFile is set before the write is tried, so it points
                // at the file even when that write fails.
                path = file.getAbsolutePath();
                shareImageFile = file;

                if (!file.exists()) {

                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }


        }

        return path;
    }

    /**
     * Runs after both the chooser and a direct share return. It restores the INVITE button in
     * INVITE-button mode, since startShare type 1 may have left it INVISIBLE.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1111) {
            if (shareAppList == null || shareAppList.isEmpty()) {
                inviteProgressBar.setVisibility(View.GONE);
                inviteButton.setVisibility(View.VISIBLE);

            }
            if (sharingInProgress == 1) {
                sharingInProgress = 0;

            }
        }
    }

}
