package com.alnovel.android.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The amount field of the expense forms; its layouts give it a left drawable (the currency
 * mark), which EditPaidSplitAmountFragment measures for touches.
 */
public class CustomAmountEditText extends AppCompatEditText {

    public CustomAmountEditText(Context context) {
        super(context);
    }

    public CustomAmountEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomAmountEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
