/*
 * Shows an about screen with the app version and links to social pages, the website, a legal page
 * and an open-source notice. onCreate reads the installed version name, then initViews binds the
 * views, sets fonts and registers this activity as click listener. onClick ignores taps within one
 * second of the last accepted one and routes by view id. Social links prefer a package-specific
 * intent and fall back to web URLs. Web links go through the inherited utils helper, with a direct
 * browser intent as fallback. The open-source view shows a ContentSheetFragment.
 */
package com.alnovel.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnovel.android.Fragment.ContentSheetFragment;

public class AboutUsActivity extends BaseActivity implements View.OnClickListener {

    TextView titleText,mainText,mainText2,legalText,versionText,
            webLinkText,copyrightText,openSourceText,bodyText;
    RelativeLayout fbIconLayout,twitterIconLayout,googleIconLayout,twoLayout;
    ImageView closeButton;
    PackageInfo packageInfo;
    Typeface myriadFont,regularFont;
    SharedPreferences prefs2;
    String versionName;
    Activity activity2;
    App app2;

    int pendingCount = 0;
    /**
     * Elapsed-realtime time of the last accepted tap, the reference for onClick's one-second
     * debounce.
     */
    private long lastClickTime = 0;
    int variant = 0;
    /**
     * Returns null when the activity is gone or finishing. Otherwise it picks a deep-link form by
     * the installed Facebook app's version code, or returns the plain web URL when that app is
     * absent.
     */
    public static String getFacebookUrl(final androidx.fragment.app.FragmentActivity activity,String givenUrl) {
        if (activity == null || activity.isFinishing())
            return null;
        String url;
        PackageManager packageManager = activity.getPackageManager();
        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            // At or above this version code the full web URL is wrapped in a modal link; below it
            // only the page path is used.
            if (versionCode >= 3002850) { //newer versions of fb app
                url = "fb://facewebmodal/f?href=" + givenUrl;
            } else { //older versions of fb app
                // The path comes from extractPath, so a URL it cannot split is passed through
                // whole.
                url = "fb://page/" + extractPath(activity, givenUrl);
            }
        } catch (PackageManager.NameNotFoundException e) {
            url = givenUrl; //normal web url
        }
        return url;
    }

    /**
     * The real display height minus the usable height, or zero when the usable area already spans
     * the full height.
     */
    private int getNavigationBarHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int usableHeight = metrics.heightPixels;
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int realHeight = metrics.heightPixels;
        if (realHeight > usableHeight)
            return realHeight - usableHeight;
        else
            return 0;
    }
    public static Intent getInstagramIntent(PackageManager packageManager, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        try {
            if (packageManager.getPackageInfo("com.instagram.android", 0) != null) {
                if (url.endsWith("/")) {
                    url = url.substring(0, url.length() - 1);
                }
                final String username = url.substring(url.lastIndexOf("/") + 1);

                intent.setData(Uri.parse("http://instagram.com/_u/" + username));
                intent.setPackage("com.instagram.android");

                return intent;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        intent.setData(Uri.parse(url));
        return intent;
    }
    /**
     * split takes a regular expression, and only a split into exactly two pieces returns the part
     * after the first ".com/". For example, a page URL ending ".com/sampleapp" yields "sampleapp",
     * while a URL without that marker is returned unchanged; a null context returns null.
     */
    public static String extractPath(Context context,String url) {
        if (context == null)
            return null;
        String retPath = url;
        try{
            String retF[] = url.split(".com/");
            if(retF.length == 2){
                retPath = retF[1];
            }
        }catch (Exception e){}
        return retPath;
    }

    /**
     * findViewById results are used without null checks, so the layout must define every id looked
     * up here. The last line needs versionName, which onCreate sets before calling this.
     */
    public void initViews(){
        versionText = (TextView) findViewById(R.id.version);
        titleText = (TextView) findViewById(R.id.titletext);
        mainText  = (TextView) findViewById(R.id.maintext);
        mainText2  = (TextView) findViewById(R.id.maintext2);
        webLinkText  = (TextView) findViewById(R.id.weblink);
        copyrightText  = (TextView) findViewById(R.id.copyright);
        openSourceText  = (TextView) findViewById(R.id.opensource);
        bodyText  = (TextView) findViewById(R.id.textView);
        closeButton = (ImageView) findViewById(R.id.close);
        legalText = (TextView) findViewById(R.id.legal);
        twoLayout = (RelativeLayout) findViewById(R.id.two);

        fbIconLayout = (RelativeLayout) findViewById(R.id.fbiconlayout);
        twitterIconLayout = (RelativeLayout) findViewById(R.id.twittericonlayout);
        googleIconLayout = (RelativeLayout) findViewById(R.id.googleiconlayout);
        fbIconLayout.setOnClickListener(this);
        twitterIconLayout.setOnClickListener(this);
        googleIconLayout.setOnClickListener(this);
        webLinkText.setOnClickListener(this);
        legalText.setOnClickListener(this);
        regularFont = Typeface.createFromAsset(getAssets(), "fonts/myriadregular.ttf");
        myriadFont = Typeface.createFromAsset(getAssets(), "fonts/myriad.ttf");
        versionText.setTypeface(regularFont);
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        mainText.setTypeface(regularFont);
        mainText2.setTypeface(regularFont);
        copyrightText.setTypeface(regularFont);
        openSourceText.setTypeface(regularFont);
        bodyText.setTypeface(myriadFont);
        closeButton.setOnClickListener(this);
        openSourceText.setOnClickListener(this);
        // An empty versionName shows just "v".
        versionText.setText("v"+versionName);
    }
    public void openTwitter(String screenName) {
        // Tries the Twitter app's URI scheme first; ActivityNotFoundException means nothing
        // handles it.
        try {
            // get the Twitter app if possible
            this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + screenName)));
        } catch (ActivityNotFoundException e) {
            // no Twitter app, revert to browser
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/SampleApp"));
            try{
                // Fallback chain: utils opens the profile URL with the prepared intent. If that
                // throws, the intent is pinned to one browser package and started; when that
                // package is missing, it is cleared so any browser can answer.
                if (utils != null) {
                    utils.openUrl(Uri.parse("https://twitter.com/" + screenName), this, intent);
                }
            }catch (Exception ex) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setPackage("com.android.chrome");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex2) {
                    // Chrome browser presumably not installed so allow user to choose instead
                    intent.setPackage(null);
                    startActivity(intent);
                }
            }
        }
    }
    /**
     * Reads the platform's own bool resource by name; a lookup that returns id 0 gives false.
     */
    public boolean hasNavigationBar(Resources resources) {
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && resources.getBoolean(id);
    }

    @Override
    public void onClick(View view) {
        // Example: a tap 700 ms after the last accepted one is ignored; a tap 1000 ms or more
        // after it is handled and becomes the new reference.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        ContentSheetFragment frag = null;
        switch (view.getId()){
            case R.id.fbiconlayout:
                Intent intent = null;
                String link = getFacebookUrl(this,"https://www.facebook.com/sampleapp");
                // The computed link only gates the action. A null or empty result, as when the
                // activity is finishing, opens nothing; otherwise the web page URL goes to utils.
                if(link != null && link.length() != 0) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setPackage("com.android.chrome");
                    intent.setData(Uri.parse("https://www.facebook.com/sampleapp"));
                    utils.openUrl(Uri.parse("https://www.facebook.com/sampleapp"),this,intent);
                }
                break;
            case R.id.twittericonlayout:
                String screenName = getResources().getString(R.string.kj_twitter);
                openTwitter(screenName);
                break;
            case R.id.googleiconlayout:
                startActivity(getInstagramIntent(getPackageManager(),"https://www.instagram.com/sampleapp/"));
                break;
            case R.id.weblink:
                // Same fallback chain as openTwitter: utils first, then the pinned browser
                // package, then any browser.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.website)));
                try{
                    utils.openUrl(Uri.parse(getResources().getString(R.string.website)),this,intent);
                }catch (Exception e){
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setPackage("com.android.chrome");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex2) {
                        // Chrome browser presumably not installed so allow user to choose instead
                        intent.setPackage(null);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.legal:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.sampleapp.example/legal"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setPackage("com.android.chrome");
                // Here a failure from utils is swallowed and no other route is tried.
                try{
                    if(utils != null)
                        utils.openUrl(Uri.parse("https://www.sampleapp.example/legal"),this,intent);
                }catch (Exception e){
                }
                break;
            case R.id.opensource:
                variant = 9;
                Bundle bundle = new Bundle();
                // The sheet is configured only through this argument bundle, and setCancelable
                // lets the user dismiss it.
                bundle.putInt("from_type", 17);
                frag = new ContentSheetFragment();
                frag.setCancelable(true);
                frag.setArguments(bundle);
                frag.show(getSupportFragmentManager(), "OpenSourceFragment");
                break;
            case R.id.close:
                // The close button behaves like the back key.
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        app2 = (App)getApplication();
        activity2 = this;
        // If the lookup fails, versionName falls back to empty so initViews can still show the
        // label.
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(),0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            versionName = "";
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Runs after versionName is assigned, which initViews reads.
        initViews();
        prefs2 = getSharedPreferences("BANK_IIN", 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
