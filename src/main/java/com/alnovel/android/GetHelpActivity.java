/*
 * Shows a help screen for one transaction whose details arrive as intent extras. onCreate copies
 * those extras into fields, then initViews binds the views, applies the shared typeface, swaps in
 * alternate copy when the caller passes "slp", and hides the raise-query button unless
 * canRaiseQuery passes. onClick closes the screen or opens an email app chooser for support; the
 * other registered views fall through with no action. A default Realm instance is opened in
 * onCreate and closed in onDestroy.
 */
package com.alnovel.android;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alnovel.android.Fragment.BaseBottomSheetDialogFragment;

import io.realm.Realm;

public class GetHelpActivity extends BaseActivity implements View.OnClickListener {

    TextView titleText, emailSupport, chatButton, requireHelp, text1, text2, text3, text4, chatTitle, emailTitle;
    ImageView closeButton, raiseQueryButton;
    LinearLayout innerLayout;
    ScrollView scrollView;
    boolean queryRaised;
    RelativeLayout mainLayout3;
    BaseBottomSheetDialogFragment helpFragment;
    Realm realm5;
    /**
     * from starts as "" so initViews works when no extras arrive; when extras exist, getString may
     * replace it with null, which the constant-first equals in initViews still treats as not
     * matching.
     */
    String kjTransId, amount, refId, statusCode2, kotakTranId, time, from = "";
    NotificationManager notificationManager;
    boolean isDebitUser = false;
    String status="";
    /**
     * kjStatus stays -1 unless the extras carry that key, while isUserRemitter falls to 0 when its
     * key is absent because Bundle.getInt defaults to 0.
     */
    int kjStatus=-1, isUserRemitter=0;
    boolean isRazorpay=false;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Must run after onCreate has copied the extras, because the text swap reads from and the
     * raise-query check reads both transaction ids.
     */
    public void initViews() {
        titleText = (TextView) findViewById(R.id.textView);
        closeButton = (ImageView) findViewById(R.id.close);
        chatButton = (TextView) findViewById(R.id.chat);
        innerLayout = (LinearLayout) findViewById(R.id.inner_layout);
        raiseQueryButton = (ImageView) findViewById(R.id.raisequery);
        mainLayout3 = (RelativeLayout) findViewById(R.id.mainlayout);
        emailTitle = (TextView) findViewById(R.id.email_title);
        chatTitle = (TextView) findViewById(R.id.chat_title);
        scrollView = (ScrollView) findViewById(R.id.scrollview);
        emailSupport = (TextView) findViewById(R.id.email_support);

        text1 = (TextView) findViewById(R.id.text_1);
        text2 = findViewById(R.id.text_2);
        text3 = (TextView) findViewById(R.id.text_3);
        text4 = findViewById(R.id.text_4);

        requireHelp = (TextView) findViewById(R.id.require_help);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        text1.setTypeface(typeface);
        text3.setTypeface(typeface);
        requireHelp.setTypeface(typeface);
        chatTitle.setTypeface(typeface);
        emailTitle.setTypeface(typeface);
        titleText.setTypeface(typeface);

        closeButton.setOnClickListener(this);
        chatButton.setOnClickListener(this);
        raiseQueryButton.setOnClickListener(this);
        scrollView.setOnClickListener(this);
        innerLayout.setOnClickListener(this);
        emailSupport.setOnClickListener(this);

        // Only the exact value "slp" swaps all four texts; any other value, null included, keeps
        // the layout's default copy.
        if("slp".equals(from)){
                text1.setText(getResources().getString(R.string.get_help_slp_text_1));
                text2.setText(getResources().getString(R.string.get_help_slp_text_2));
                text3.setText(getResources().getString(R.string.get_help_slp_text_3));
                text4.setText(getResources().getString(R.string.get_help_slp_text_4));
            }
            if (canRaiseQuery(kotakTranId, refId) == false) {
                raiseQueryButton.setVisibility(View.GONE);
            }
    }

    /**
     * Returns true only when both ids are non-null and non-empty, utils accepts the reference id,
     * and the boolean read from "is_razorpay" is false. For example, a null first id or an empty
     * reference id hides the button without utils ever being called.
     */
    boolean canRaiseQuery(String kotakTranId, String refID) {
        return (kotakTranId != null && kotakTranId.isEmpty() == false) &&
                (refID != null && refID.isEmpty() == false) && utils.isValidReferenceId(refID) && !isRazorpay;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close:
                onBackPressed();
                break;

            case R.id.email_support:
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:support@helpdesk.example")); // only email apps should handle this

                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");

                // resolveActivity returns null when no installed app handles mailto, so the
                // chooser is skipped instead of startActivity throwing ActivityNotFoundException.
                if (emailIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(Intent.createChooser(emailIntent, "Choose an app..."));
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_help);
        realm5 = Realm.getDefaultInstance();
        helpFragment = new BaseBottomSheetDialogFragment();
        // Without extras every field keeps its default: both ids stay null, so canRaiseQuery fails
        // and the raise-query button is hidden.
        if (getIntent().getExtras() != null) {

            kjTransId = getIntent().getExtras().getString("kj_trans_id");
            amount = getIntent().getExtras().getString("amount");
            refId = getIntent().getExtras().getString("ref_id");
            statusCode2 = getIntent().getExtras().getString("status_code");
            queryRaised = getIntent().getExtras().getBoolean("s_query_raised");
            kotakTranId = getIntent().getExtras().getString("kotak_tran_id");

            isUserRemitter = getIntent().getExtras().getInt("isuserremitter");
            isDebitUser= getIntent().getExtras().getBoolean("isdebittuser");
            time=getIntent().getExtras().getString("time");
            status=getIntent().getExtras().getString("status");
            from=getIntent().getExtras().getString("from");

            // Checked first so an absent key leaves kjStatus at -1 rather than getInt's default of
            // 0.
            if (getIntent().getExtras().containsKey("kjStatus"))
                kjStatus=getIntent().getExtras().getInt("kjStatus");

            // Bundle.getBoolean returns false when the key is absent, so a caller that omits it
            // keeps raising a query possible.
            isRazorpay = getIntent().getExtras().getBoolean("is_razorpay");
        }
        initViews();
        prefs = getSharedPreferences(prefsFileName, MODE_PRIVATE);

    }

    @Override
    protected void onDestroy() {
        // Releases the instance opened in onCreate; the null check covers an onCreate that failed
        // before opening it.
        if (realm5 != null)
            realm5.close();
        super.onDestroy();
    }

}
