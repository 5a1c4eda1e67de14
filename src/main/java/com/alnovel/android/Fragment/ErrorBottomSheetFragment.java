/*
 * Shows a bottom sheet with a title, a message and two buttons whose texts come from the fragment
 * arguments, and routes the allow button to a permission or settings method on the host activity.
 * onCreateView inflates the dialog frame, loads both fonts, reads the "from" argument and then
 * calls populateSheet. populateSheet picks one of three host variants by that string and inflates
 * the sheet content into mainLayout. The integer sheet type from the arguments decides which
 * buttons are visible and which activity method the allow button calls. In every variant, both
 * buttons dismiss the dialog after acting.
 */
package com.alnovel.android.Fragment;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnovel.android.App;
import com.alnovel.android.BaseActivity;
import com.alnovel.android.LoginActivity;
import com.alnovel.android.R;
import com.alnovel.android.StartingActivity;

public class ErrorBottomSheetFragment extends BaseBottomSheetFragment {
    View rootView;
    /**
     * Read from the "from" argument and stays null when the fragment has no arguments.
     * populateSheet then adds no content at all, so mainLayout stays empty.
     */
    String from;
    String titleText;
    String messageText;
    String cameraText;
    String allowText;
    LayoutInflater layoutInflater;
    RelativeLayout mainLayout;
    View sheetView;
    TextView titleView;
    TextView messageView;
    TextView useCamView;
    TextView allowPermView;
    Typeface titleTypeface;
    Typeface bodyTypeface;
    /**
     * Read from "bottomsheet_type". Bundle.getInt yields 0 when the key is absent. Only 5, 600,
     * 703 and 1003 are tested below, and any other value, including 0, takes the default actions.
     */
    int bottomSheetType;
    App app;

    /**
     * Compares str exactly with three host names. A null or unmatched value returns at once with
     * no buttons wired. Each branch repeats the same inflate-and-fill steps and differs only in
     * which buttons hide and which host method the allow button calls. Arguments must be set,
     * because getArguments() is dereferenced here without a check.
     */
    public void populateSheet(String str) {
        if (str == null || !str.equals("BaseActivity")) {
            if (str == null || !str.equals("StartingActivity")) {
                if (str == null || !str.equals("LoginActivity")) {
                    return;
                }
                // LoginActivity host.
                this.layoutInflater = LayoutInflater.from(getContext());
                // Inflated with attachToRoot false so mainLayout supplies the layout params. The
                // view joins the screen through the addView call below, after its four child views
                // have been looked up.
                this.sheetView = this.layoutInflater.inflate(R.layout.error_bottomsheet, (ViewGroup) this.mainLayout, false);
                this.titleView = (TextView) this.sheetView.findViewById(R.id.perm_text);
                this.messageView = (TextView) this.sheetView.findViewById(R.id.bottom_message);
                this.useCamView = (TextView) this.sheetView.findViewById(R.id.use_cam);
                this.allowPermView = (TextView) this.sheetView.findViewById(R.id.allow_perm);
                this.mainLayout.addView(this.sheetView);
                // Keys s1 to s4 fill the title, message, dismiss-button and allow-button texts, in
                // that order. A missing key gives null, which setText shows as empty text.
                this.titleText = getArguments().getString("s1");
                this.messageText = getArguments().getString("s2");
                this.cameraText = getArguments().getString("s3");
                this.allowText = getArguments().getString("s4");
                this.bottomSheetType = getArguments().getInt("bottomsheet_type");
                this.titleView.setText(this.titleText);
                this.messageView.setText(this.messageText);
                this.useCamView.setText(this.cameraText);
                this.allowPermView.setText(this.allowText);
                // The fonts are loaded in onCreateView before this method is called, so that order
                // must be kept for the fonts to apply.
                this.titleView.setTypeface(this.titleTypeface);
                this.messageView.setTypeface(this.bodyTypeface);
                // Type 5 leaves only the allow button visible.
                if (this.bottomSheetType == 5) {
                    this.useCamView.setVisibility(View.GONE);
                }
                this.useCamView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        ErrorBottomSheetFragment.this.getDialog().dismiss();
                    }
                });
                this.allowPermView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Only type 5 forwards to the host. The cast requires the activity to
                        // really be a LoginActivity, matching the from string. Other types only
                        // dismiss.
                        if (ErrorBottomSheetFragment.this.bottomSheetType == 5) {
                            ((LoginActivity) ErrorBottomSheetFragment.this.getActivity()).onAllowPermission();
                        }
                        ErrorBottomSheetFragment.this.getDialog().dismiss();
                    }
                });
                return;
            }
            // StartingActivity host. The steps match the LoginActivity branch, except that the
            // type 5 allow action casts the activity to StartingActivity.
            this.layoutInflater = LayoutInflater.from(getContext());
            this.sheetView = this.layoutInflater.inflate(R.layout.error_bottomsheet, (ViewGroup) this.mainLayout, false);
            this.titleView = (TextView) this.sheetView.findViewById(R.id.perm_text);
            this.messageView = (TextView) this.sheetView.findViewById(R.id.bottom_message);
            this.useCamView = (TextView) this.sheetView.findViewById(R.id.use_cam);
            this.allowPermView = (TextView) this.sheetView.findViewById(R.id.allow_perm);
            this.mainLayout.addView(this.sheetView);
            this.titleText = getArguments().getString("s1");
            this.messageText = getArguments().getString("s2");
            this.cameraText = getArguments().getString("s3");
            this.allowText = getArguments().getString("s4");
            this.bottomSheetType = getArguments().getInt("bottomsheet_type");
            this.titleView.setText(this.titleText);
            this.messageView.setText(this.messageText);
            this.useCamView.setText(this.cameraText);
            this.allowPermView.setText(this.allowText);
            this.titleView.setTypeface(this.titleTypeface);
            this.messageView.setTypeface(this.bodyTypeface);
            if (this.bottomSheetType == 5) {
                this.useCamView.setVisibility(View.GONE);
            }
            this.useCamView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ErrorBottomSheetFragment.this.getDialog().dismiss();
                }
            });
            this.allowPermView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (ErrorBottomSheetFragment.this.bottomSheetType == 5) {
                        ((StartingActivity) ErrorBottomSheetFragment.this.getActivity()).onAllowPermission();
                    }
                    ErrorBottomSheetFragment.this.getDialog().dismiss();
                }
            });
            return;
        }
        // BaseActivity host. The fill steps are the same, but three types hide the dismiss button
        // and the allow button has four possible outcomes.
        this.layoutInflater = LayoutInflater.from(getContext());
        this.sheetView = this.layoutInflater.inflate(R.layout.error_bottomsheet, (ViewGroup) this.mainLayout, false);
        this.titleView = (TextView) this.sheetView.findViewById(R.id.perm_text);
        this.messageView = (TextView) this.sheetView.findViewById(R.id.bottom_message);
        this.useCamView = (TextView) this.sheetView.findViewById(R.id.use_cam);
        this.allowPermView = (TextView) this.sheetView.findViewById(R.id.allow_perm);
        this.mainLayout.addView(this.sheetView);
        this.titleText = getArguments().getString("s1");
        this.messageText = getArguments().getString("s2");
        this.cameraText = getArguments().getString("s3");
        this.allowText = getArguments().getString("s4");
        this.bottomSheetType = getArguments().getInt("bottomsheet_type");
        this.titleView.setText(this.titleText);
        this.messageView.setText(this.messageText);
        this.useCamView.setText(this.cameraText);
        this.allowPermView.setText(this.allowText);
        this.titleView.setTypeface(this.titleTypeface);
        this.messageView.setTypeface(this.bodyTypeface);
        // Here the dismiss button only closes the dialog.
        this.useCamView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ErrorBottomSheetFragment.this.getDialog().dismiss();
                boolean isLoginActivity = ErrorBottomSheetFragment.this.app.currentActivity instanceof LoginActivity;
            }
        });
        int i = this.bottomSheetType;
        // Example: type 1003 shows both buttons, while 703, 600 or 5 show only the allow button.
        if (i == 5 || i == 703 || i == 600) {
            this.useCamView.setVisibility(View.GONE);
        }
        this.allowPermView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Without an activity the host call is skipped, but the dialog is still dismissed.
                if (ErrorBottomSheetFragment.this.getActivity() != null) {
                    int i = ErrorBottomSheetFragment.this.bottomSheetType;
                    // Type 703 calls openAppSettingsRequest703, 1003 calls
                    // requestContactsPermission and 600 calls openAppSettingsRequest600. Anything
                    // else, for example 0 or 5, calls onAllowPermission. Every case requires a
                    // BaseActivity host for the cast.
                    if (i == 703) {
                        ((BaseActivity) ErrorBottomSheetFragment.this.getActivity()).openAppSettingsRequest703();
                    } else if (i == 1003) {
                        ((BaseActivity) ErrorBottomSheetFragment.this.getActivity()).requestContactsPermission();
                    } else if (i == 600) {
                        ((BaseActivity) ErrorBottomSheetFragment.this.getActivity()).openAppSettingsRequest600();
                    } else {
                        ((BaseActivity) ErrorBottomSheetFragment.this.getActivity()).onAllowPermission();
                    }
                }
                ErrorBottomSheetFragment.this.getDialog().dismiss();
            }
        });
    }

    /**
     * Order matters here: mainLayout, from, app and both typefaces are set before populateSheet,
     * which reads them. The root view uses the activity's own inflater rather than the one passed
     * in.
     */
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        if (getActivity() != null) {
            this.rootView = getActivity().getLayoutInflater().inflate(R.layout.error_bottomsheet_dialog_fragment, viewGroup, false);
        }
        // mainLayout must exist in the dialog layout, because populateSheet adds the sheet content
        // to it.
        this.mainLayout = (RelativeLayout) this.rootView.findViewById(R.id.mainlayout);
        if (getArguments() != null) {
            this.from = getArguments().getString("from");
        }
        this.app = (App) getActivity().getApplication();
        this.bodyTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriadregular.ttf");
        this.titleTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriad.ttf");
        populateSheet(this.from);
        return this.rootView;
    }

    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
    }
}
