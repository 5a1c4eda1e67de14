/*
 * Shows an information panel inside a parent bottom sheet, and the close icon dismisses that
 * parent. onCreate loads the fonts, reads the "type" argument and creates Utils before
 * onCreateView inflates the layout and binds it. Type 3 hides the shimmer placeholder and the
 * second text, then shows the "tnc" argument as HTML in the first section with orange text on a
 * rounded tinted background.
 */
package com.alnovel.android.Fragment;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.alnovel.android.App;
import com.alnovel.android.R;
import com.alnovel.android.Util.Utils;

import java.util.ArrayList;

public class KnowMoreFragment extends ConfigUpdatingFragment implements View.OnClickListener {

    View rootView;
    TextView firstText, secondText, thirdText;
    Typeface bodyTypeface, titleTypeface;
    ShimmerFrameLayout shimmerContainer;
    LinearLayout mainLayout;
    LinearLayout firstSection, secondSection, thirdSection;
    TextView title1, title2, title3;
    TextView importantText;
    ArrayList items = new ArrayList();
    RelativeLayout importantLayout;
    ImageView icon, closeButton;
    /**
     * Stays -1 unless the "type" argument is given; only 3 changes the layout in bindViews.
     */
    int fragmentType = -1;

    NestedScrollView scrollView;
    App app;

    Utils utils;

    /**
     * Casts the parent to BaseBottomSheetDialogFragment; any exception, such as a parent of
     * another type, is printed and the sheet stays open.
     */
    public void closeParent(){
        if(getParentFragment() != null){
            try {
                ((BaseBottomSheetDialogFragment) getParentFragment()).dismissDialog();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public void bindViews() {
        firstText = rootView.findViewById(R.id.t1);
        secondText = rootView.findViewById(R.id.t2);
        thirdText = rootView.findViewById(R.id.t3);
        title1 = rootView.findViewById(R.id.title_1);
        title2 = rootView.findViewById(R.id.title_2);
        title3 = rootView.findViewById(R.id.title_3);
        closeButton = rootView.findViewById(R.id.close);
        shimmerContainer = rootView.findViewById(R.id.shimmer_container_layout);
        mainLayout = rootView.findViewById(R.id.main_linear_layout);
        scrollView = rootView.findViewById(R.id.nestedscrollview);
        importantLayout = rootView.findViewById(R.id.important_layout);
        firstSection = rootView.findViewById(R.id.ll_1);
        secondSection = rootView.findViewById(R.id.ll_2);
        thirdSection = rootView.findViewById(R.id.ll_3);
        icon = rootView.findViewById(R.id.icon1);
        importantText = rootView.findViewById(R.id.important);

        title1.setTypeface(titleTypeface);
        title2.setTypeface(titleTypeface);
        title3.setTypeface(titleTypeface);

        closeButton.setOnClickListener(this);

        // Type 3 content comes from the arguments, so the shimmer loading placeholder is hidden at
        // once.
        if(fragmentType == 3){

            shimmerContainer.setVisibility(View.GONE);

            secondText.setVisibility(View.GONE);

            firstSection.setVisibility(View.VISIBLE);
            title1.setVisibility(View.GONE);

            String text = "";
            // Without a "tnc" argument the first text renders empty.
            if (getArguments() != null && getArguments().containsKey("tnc")) {
                text = getArguments().getString("tnc");
            }

            // Html.fromHtml turns the argument's markup into styled spans.
            firstText.setText(Html.fromHtml(text));
            firstText.setTextColor(Color.parseColor("#FA5F1C"));
            utils.setRoundedBackground(getContext(), firstSection, "#FFECE6", "#FFECE6", 12, 1);

        }

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){

            case R.id.close:
                closeParent();
                break;

        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getActivity() != null) {
            bodyTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriadregular.ttf");
            titleTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/myriad.ttf");
        }
        // fragmentType and utils are set here because bindViews, called from onCreateView, reads
        // both.
        app = ((App) getActivity().getApplicationContext());
        if(getArguments() != null && getArguments().containsKey("type")){
            fragmentType = getArguments().getInt("type");
        }
        utils = new Utils();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        rootView = layoutInflater.inflate(R.layout.fragment_know_more, viewGroup, false);
        bindViews();
        return rootView;
    }
}
