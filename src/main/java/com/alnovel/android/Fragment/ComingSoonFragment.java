/*
 * Shows a promotional "coming soon" style page built from strings passed in when the fragment is
 * created. newInstance packs two titles, a drawable resource name, a caption, a background colour
 * string and a mode tag into the arguments Bundle. onCreateView reads them back and fills the
 * views of fragment_starting. Only the mode value "Starting" produces a layout; with any other
 * value, or with no arguments, no view is inflated and onCreateView returns null.
 */
package com.alnovel.android.Fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alnovel.android.R;

public class ComingSoonFragment extends Fragment {

    /**
     * Copies of the Bundle values, filled in onCreateView only on the "Starting" path.
     */
    String title1, title2, drawableName, coming, packageName, bgColor, comingFrom;
    int drawableId = 0;
    TextView titleTopView, titleBottomView, comingView;
    Typeface boldTypeface, regularTypeface;
    ImageView imageView;
    View bgView, rootView;

    /**
     * Values travel through setArguments rather than fields, so the framework can rebuild the
     * fragment with the same data after it is recreated.
     */
    public static ComingSoonFragment newInstance(Context context, String title1,
                                                 String title2, String drawableName,
                                                 String coming, String bgColor,
                                                 String comingFrom1) {
        ComingSoonFragment comingSoonFragment = new ComingSoonFragment();
        Bundle args = new Bundle();
        args.putString("title_1", title1);
        args.putString("title_2", title2);
        args.putString("drawable", drawableName);
        args.putString("coming", coming);
        // The mode tag is stored under "coming_from", the key onCreateView reads first to decide
        // whether to build the layout at all.
        args.putString("coming_from", comingFrom1);
        args.putString("bg_color", bgColor);
        comingSoonFragment.setArguments(args);
        return comingSoonFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
            comingFrom = getArguments().getString("coming_from");
        }
        if (getActivity() != null) {
            // Both faces are loaded from the app's assets; neither is applied to a view in this
            // method.
            boldTypeface = Typeface.createFromAsset(getActivity().getAssets(),
                    "fonts/myriad.ttf");

            regularTypeface = Typeface.createFromAsset(getActivity().getAssets(),
                    "fonts/myriadregular.ttf");
        }
        // The null check comes first, so a missing "coming_from" key falls through to returning
        // null instead of throwing.
        if (comingFrom != null && comingFrom.equals("Starting")) {
            rootView = inflater.inflate(R.layout.fragment_starting, container, false);
            titleTopView = rootView.findViewById(R.id.title_top);
            titleBottomView = rootView.findViewById(R.id.title_bottom);
            comingView = rootView.findViewById(R.id.coming);
            imageView = rootView.findViewById(R.id.image);
            bgView = rootView.findViewById(R.id.color_bg);

            // getArguments() is non-null here, because comingFrom could only have been set from
            // it.
            title1 = getArguments().getString("title_1");
            title2 = getArguments().getString("title_2");
            drawableName = getArguments().getString("drawable");
            coming = getArguments().getString("coming");
            bgColor = getArguments().getString("bg_color");

            packageName = getActivity().getPackageName();
            // Resolves the image by name at run time, e.g. drawableName "x" looks up
            // "<package>:drawable/x"; getIdentifier returns 0 when no such drawable exists.
            drawableId = getActivity().getResources().getIdentifier(packageName + ":drawable/" + drawableName, null, null);
            imageView.setImageResource(drawableId);

            titleTopView.setText(title1);
            titleBottomView.setText(title2);
            comingView.setText(coming);
            // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws on an
            // unrecognised string.
            bgView.setBackgroundColor(Color.parseColor(bgColor));
        }
        // Still null unless the "Starting" branch ran.
        return rootView;
    }

}
