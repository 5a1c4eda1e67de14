/*
 * Bottom sheet whose content is chosen by an integer "from_type" argument. A value of 1 adds a
 * terms panel filled from the "tnc" argument, 17 adds an open-source panel sized to most of the
 * screen, and 0 or any other value leaves the empty base layout. onCreate reads the type and the
 * screen height, and onCreateDialog makes the sheet open fully expanded when shown. onCreateView
 * inflates the base layout, registers this fragment with the host BaseActivity as its bottom-sheet
 * listener, loads fonts in setupLayout and then adds the chosen panel into mainLayout. setupLayout
 * must run before either add method, because it sets the mainLayout and titleTypeface they use.
 */
package com.alnovel.android.Fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alnovel.android.App;
import com.alnovel.android.BaseActivity;
import com.alnovel.android.R;
import com.alnovel.android.Util.Utils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class ContentSheetFragment extends BaseBottomSheetFragment implements BaseActivity.BottomSheetListener {

    View rootView;
    TextView tncTitleView, tncTextView;
    Typeface regularTypeface, titleTypeface;
    RelativeLayout mainLayout;
    Utils utils;
    App app;
    View tncView, openSourcesView;
    int fromType = 0;
    String tncText = "";
    private long lastTapTime = 0;

    String prefsName = "MyPrefsFile";
    SharedPreferences prefs;

    /**
     * Reads the default display's metrics, so the result is the display height in pixels as
     * reported by the window manager; only the open-source panel's height uses it.
     */
    public static int getScreenHeight(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    int spareCounterA = 0;
    int screenHeight = 0;
    int spareCounterB = 0;
    int spareCounterC = 0;


    /**
     * Inflates with mainLayout as parent only to get matching layout params (attachToRoot false),
     * then adds the view explicitly; the cancel text dismisses the whole sheet dialog.
     */
    public void addOpenSourcesView() {
        openSourcesView = LayoutInflater.from(getActivity()).inflate(R.layout.open_sources_layout, mainLayout, false);
        mainLayout.addView(openSourcesView);
        TextView header_tv = openSourcesView.findViewById(R.id.upi_title);
        TextView cancelButton = openSourcesView.findViewById(R.id.cancel);
        header_tv.setTypeface(titleTypeface);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getDialog() != null) {
                    getDialog().dismiss();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key reads as 0, which leaves the empty layout.
            fromType = getArguments().getInt("from_type");
        }
        utils = new Utils();
        if (getActivity() != null) {
            // Measured here, before onCreateView, so the value is ready when the task posted by
            // setupLayout runs.
            screenHeight = ContentSheetFragment.getScreenHeight(getActivity());
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast relies on the superclass returning a BottomSheetDialog; any other Dialog type
        // would throw ClassCastException here.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                // Looked up when the dialog is shown, once its content is in place; STATE_EXPANDED
                // opens the sheet to its full content height instead of the peek height.
                FrameLayout bottomSheet = (FrameLayout) d.findViewById(com.alnovel.android.R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_empty, container, false);
        if (getActivity() != null) {
            prefs = getActivity().getSharedPreferences(prefsName, 0);
            app = ((App) getActivity().getApplication());
        }
        if (getActivity() != null) {
            ((BaseActivity) (getActivity())).setBottomSheetListener(this);
        }
        // Must precede the switch, because setupLayout assigns the mainLayout and titleTypeface
        // that the add methods use.
        setupLayout();

        switch (fromType) {
            case 0:
                break;

            case 1:
                addTncView();
                break;

            case 17:
                addOpenSourcesView();
                break;
        }
        return rootView;
    }

    public void addTncView() {

        tncView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_tnc, mainLayout, false);
        mainLayout.addView(tncView);
        tncTitleView = tncView.findViewById(R.id.tnc_title);
        tncTextView = tncView.findViewById(R.id.tnc_text);
        tncTitleView.setTypeface(titleTypeface);
        // Requires a "tnc" string in the arguments; a missing key gives null, which the TextView
        // shows as empty text.
        tncText = getArguments().getString("tnc");
        tncTextView.setText(tncText);
    }

    public void setupLayout() {
        mainLayout = rootView.findViewById(R.id.mainlayout);
        regularTypeface = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/myriadregular.ttf");
        titleTypeface = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/myriad.ttf");
        if (fromType == 17) { // Opensource view
            // to ensure the handler doesn't run until the full view is created
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams params = mainLayout.getLayoutParams();
                    // Layout params stay null until mainLayout has a parent, hence the check; in
                    // that case the inflated height is kept.
                    if (params != null) {
                        // Integer arithmetic that multiplies first: a 1920-pixel screen gives
                        // 1920*8/9 = 1706 pixels, whereas 8/9 on its own would truncate to 0.
                        params.height = screenHeight * 8 / 9;
                        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        mainLayout.setLayoutParams(params);
                    }
                }
            });
        }
    }
}
