/*
 * Onboarding activity: a ViewPager shows three ComingSoonFragment pages built from parallel title,
 * subtitle, id, label and color arrays, with a circle page indicator and a next arrow. On the last
 * page the arrow shrinks away and the sign-up and login buttons appear; leaving that page reverses
 * this. Sign-up and login move on only in debug mode or when the network is available; otherwise a
 * bottom sheet that cannot be cancelled, carrying this intent, is shown. onCreate must run
 * initViews before bindClickListeners, and it saves the measured height of one layout under
 * "inflated_height" in prefs.
 */
package com.alnovel.android;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.alnovel.android.Util.Utils;
import com.alnovel.android.widgets.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StartingActivity extends BaseActivity implements
        View.OnClickListener {
    /**
     * Keeps fragments in the order they were added; getItem returns the stored instance instead of
     * creating a new one.
     */
    public class StartingPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        /**
         * The fragments. ArrayList.
         */
        private final List fragments = new ArrayList();

        /**
         * The fragment titles. ArrayList.
         */
        private final List fragmentTitles = new ArrayList();
        private final List tags = new ArrayList();

        /**
         * Instantiates a new pager adapter.
         *
         * @param fm the fm
         */
        public StartingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return (Fragment) fragments.get(position);
        }

        /**
         * Adds the fragment.
         *
         * @param fragment the fragment
         * @param title    fragment title
         */
        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            fragmentTitles.add(title);
        }

        @Override
        public int getItemPosition(Object object) {
            // position none: pages are recreated whenever the data changes
            return -2;
        }

        /**
         * Returns null for every page, so the titles stored by addFragment are never shown through
         * this adapter.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }

    TextView signUpButton, loginButton;
    ImageView nextButton;
    /**
     * Parallel arrays: index i of each array describes page i.
     */
    String[] titles,subtitles, bankIds, labels, backgroundColors;

    ArrayList titleList = new ArrayList();
    ArrayList subtitleList = new ArrayList();
    ArrayList bankIdList = new ArrayList();
    ArrayList labelList = new ArrayList();
    ArrayList colorList = new ArrayList();
    String prefsFileName7 = "MyPrefsFile";
    SharedPreferences prefs9;
    com.alnovel.android.Fragment.ErrorBottomSheetFragment spareFragment;
    com.alnovel.android.Fragment.BaseBottomSheetDialogFragment networkDialog;
    View divider, inflatedLayout;
    CirclePageIndicator pageIndicator;
    ViewPager viewPager;
    int pageLimit = 5;
    StartingPagerAdapter pagerAdapter;
    /**
     * inflatedHeight is filled by the global-layout listener registered in onCreate.
     */
    int  inflatedHeight= 0,spareCounter = 0;
    boolean isSetupDone = false;
    App app8;
    /**
     * Index of the page currently shown; the page-change listener keeps it up to date and the next
     * arrow advances from it.
     */
    int currentPage = 0;

    private void bindClickListeners() {
        signUpButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    private void initViews() {
        // Opens the private MyPrefsFile preferences, where login taps clear my_first_time.
        prefs9 = getSharedPreferences(prefsFileName7, MODE_PRIVATE);
        signUpButton = (TextView) findViewById(R.id.signup);
        loginButton = (TextView) findViewById(R.id.login);
        nextButton = (ImageView) findViewById(R.id.next);
        divider = (View) findViewById(R.id.line);
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        // The adapter must exist before setupPages adds fragments to it.
        pagerAdapter = new StartingPagerAdapter(getSupportFragmentManager());

        titles = new String[]{getResources().getString(R.string.starting_title1),
                getResources().getString(R.string.starting_title2),
                getResources().getString(R.string.starting_title3)};

        subtitles = new String[]{getResources().getString(R.string.starting_title1_2),
                getResources().getString(R.string.starting_title2_2),
                getResources().getString(R.string.starting_title3_2)};

        bankIds = new String[]{"bank001","bank002","bank003"};


        labels = new String[]{"","",""};

        // One background color per page as hex strings, handed to each page fragment.
        backgroundColors = new String[]{"#FFEBB3", "#D0EBFF", "#FFDCCD"};

        signUpButton.setTypeface(typeface);
        loginButton.setTypeface(typeface);

        // subList(0, length) covers the whole array, so each list gets all three entries in page
        // order.
        titleList.addAll(Arrays.asList(titles).subList(0, titles.length));
        subtitleList.addAll(Arrays.asList(subtitles).subList(0, subtitles.length));
        bankIdList.addAll(Arrays.asList(bankIds).subList(0, bankIds.length));
        labelList.addAll(Arrays.asList(labels).subList(0, labels.length));
        colorList.addAll(Arrays.asList(backgroundColors).subList(0, backgroundColors.length));


            // setupPages runs after the lists are filled, because it loops over titleList and
            // reads the other lists at the same index; the indicator is attached after the adapter
            // is set.
            setupPages(viewPager);
            pageIndicator = (CirclePageIndicator) findViewById(R.id.circlepage);
            pageIndicator.setViewPager(viewPager);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                public void onPageSelected(int position) {
                    currentPage = position;

                    // Index 2 is the last of the three pages. There the divider and buttons appear
                    // and the arrow shrinks away; any other page restores the arrow and hides
                    // them. The divider uses INVISIBLE and keeps its space, while the buttons use
                    // GONE and give theirs up.
                    if (position == 2) {
                        divider.setVisibility(View.VISIBLE);
                        signUpButton.setVisibility(View.VISIBLE);
                        loginButton.setVisibility(View.VISIBLE);
                        hideArrow(nextButton);
                    } else {
                        showArrow(nextButton);
                        divider.setVisibility(View.INVISIBLE);
                        signUpButton.setVisibility(View.GONE);
                        loginButton.setVisibility(View.GONE);
                    }
                }

                public void onPageScrolled(int arg0, float arg1, int arg2) {

                }

                public void onPageScrollStateChanged(int arg0) {

                }

            });





    }

    private void setupPages(ViewPager viewPager) {
        // The loop is bounded by titleList; the other four lists need at least as many entries, or
        // get throws IndexOutOfBoundsException.
        for (int i = 0; i < titleList.size(); i++) {
            // Each page receives the same title "one" and the source string "Starting".
            pagerAdapter.addFragment(
                    com.alnovel.android.Fragment.ComingSoonFragment
                            .newInstance(this, (String) titleList.get(i), (String)subtitleList.get(i), (String)bankIdList.get(i), (String)labelList.get(i), (String)colorList.get(i),"Starting"),
                    "one");
        }

        // The adapter is set after every fragment is added, so getCount already reports three when
        // the pager first asks.
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Runs two 300 ms animators together, taking X and Y scale from their current values to 0;
     * scaling does not change layout, so the arrow keeps its space.
     */
    public void hideArrow(ImageView img){
        ObjectAnimator animation = ObjectAnimator.ofFloat(img, "scaleX", 0f);
        animation.setDuration(300);
        animation.start();

        ObjectAnimator animation2 = ObjectAnimator.ofFloat(img, "scaleY", 0f);
        animation2.setDuration(300);
        animation2.start();
    }

    /**
     * Mirror of hideArrow: the scale returns to 1 from wherever it is, so a reversal mid-animation
     * continues smoothly.
     */
    public void showArrow(ImageView img){

        ObjectAnimator animation = ObjectAnimator.ofFloat(img, "scaleX", 1f);
        animation.setDuration(300);
        animation.start();

        ObjectAnimator animation2 = ObjectAnimator.ofFloat(img, "scaleY", 1f);
        animation2.setDuration(300);
        animation2.start();

    }

    /**
     * Shows the network sheet only when isBottomSheetShown reports none showing. The arguments
     * carry "from" = 22 and this activity's intent serialized with toURI. setCancelable(false)
     * blocks dismissal by back press or outside touch. networkDialog is created in onCreate, so
     * this must not run earlier.
     */
    public void showNetworkDialog(){
        if (!isBottomSheetShown()) {
            // Add arguments to bundle
            Bundle extras = new Bundle();
            extras.putInt("from", 22);
            String originIntent = getIntent().toURI();
            extras.putString("intent", originIntent);
            networkDialog.setArguments(extras);
            networkDialog.setCancelable(false);
            // Before the first show the fragment has no tag, so getTag() passes null here.
            networkDialog.show(getSupportFragmentManager(), networkDialog.getTag());
        }
    }

    @Override
    public void onClick(View view) {

            switch (view.getId()) {

                case R.id.signup:

                    // debugMode is Boolean.FALSE in BuildConfigFlags, so the network-checked
                    // branch is the one that runs.
                    if (BuildConfigFlags.debugMode) {
                        startActivity(new Intent(StartingActivity.this, MobileVerificationActivity.class));
                        overridePendingTransition(0, 0);
                        finish();
                    } else {
                        Utils u = new Utils();
                        // When offline, the user stays on this screen and sees the network sheet.
                        if (u.isNetworkAvailable(this)) {
                            startActivity(new Intent(StartingActivity.this, MobileVerificationActivity.class));
                            overridePendingTransition(0, 0);
                            finish();
                        } else {
                            showNetworkDialog();
                        }
                    }

                    break;

                case R.id.login:
                    if (BuildConfigFlags.debugMode) {
                        prefs9.edit().putBoolean("my_first_time", false).apply();
                        startActivity(new Intent(StartingActivity.this, LoginActivity.class));
                        overridePendingTransition(0, 0);
                        finish();
                    } else {
                        // Cleared before the network check, so the flag is false even when the tap
                        // ends at the network sheet; the write inside the online branch stores the
                        // same value again.
                        prefs9.edit().putBoolean("my_first_time", false).apply();
                        Utils u = new Utils();
                        if (u.isNetworkAvailable(this)) {
                            prefs9.edit().putBoolean("my_first_time", false).apply();
                            startActivity(new Intent(StartingActivity.this, LoginActivity.class));
                            overridePendingTransition(0, 0);
                            finish();
                        } else {

                            showNetworkDialog();

                        }

                    }
                    break;

                    case R.id.next:
                        // Advances one page; an index past the last page is clamped by ViewPager,
                        // and the arrow is hidden there anyway.
                        viewPager.setCurrentItem(currentPage+1);
                    break;

            }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_starting);

        app8 = ((App) getApplication());
        // initViews must run first, because bindClickListeners uses the buttons it looks up.
        initViews();
        bindClickListeners();
        spareFragment = new com.alnovel.android.Fragment.ErrorBottomSheetFragment();
        networkDialog = new com.alnovel.android.Fragment.BaseBottomSheetDialogFragment();
        inflatedLayout = findViewById(R.id.inflatedlayout);
        // A view's height is 0 before its first layout pass, so it is read in a global-layout
        // callback and saved to prefs9 under "inflated_height".
        inflatedLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int width =  inflatedLayout.getWidth();
                        inflatedHeight = inflatedLayout.getHeight();
                        prefs9.edit().putInt("inflated_height",inflatedHeight).apply();
                        // Only the first layout pass is needed
                        inflatedLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

    }

}
