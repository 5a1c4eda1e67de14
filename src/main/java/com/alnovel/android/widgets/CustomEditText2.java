/*
 * Subclasses AppCompatEditText without overriding anything; the constructors only forward to the
 * superclass, so its look comes from AppCompat and its layout.
 */
package com.alnovel.android.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The search field of the add-friend screen.
 */
public class CustomEditText2 extends AppCompatEditText {

    public CustomEditText2(Context context) {
        super(context);
    }

    /**
     * Inflation from XML uses this constructor.
     */
    public CustomEditText2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
