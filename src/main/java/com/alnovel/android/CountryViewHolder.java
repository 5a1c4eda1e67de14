/*
 * Holds one country row of a RecyclerView. The constructor looks up the name, flag and code text
 * views once from the row layout, and bindCountry copies a Country's values into them each time
 * the row is bound or reused.
 */
package com.alnovel.android;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class CountryViewHolder extends RecyclerView.ViewHolder {
    TextView nameView;
    TextView codeView;
    TextView flagView;
    FrameLayout frameLayout;
    public CountryViewHolder(View itemView) {
        super(itemView);
        nameView = (TextView) itemView.findViewById(R.id.c_name);
        flagView = (TextView) itemView.findViewById(R.id.c_flag);
        codeView = (TextView) itemView.findViewById(R.id.c_code);
        frameLayout = (FrameLayout) itemView.findViewById(R.id.frameLayout);
    }

    /**
     * Only name, flag and code are written to the row; the dial code is not shown.
     */
    public void bindCountry(Country country){
        nameView.setText(country.nameText());
        flagView.setText(country.flagText());
        codeView.setText(country.codeText());
    }
}
