/*
 * Restyles an existing Snackbar in place. applyStyle clears the margins of the Snackbar's root
 * view, picks a background drawable from the level code, sets a 6f elevation and formats the
 * message text.
 */
package com.alnovel.android.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.alnovel.android.R;
import com.google.android.material.snackbar.Snackbar;

public abstract class SnackbarStyler {

  private static void resetMargins(Snackbar snackbar) {
    // The cast assumes the Snackbar view's layout params are MarginLayoutParams; any other kind
    // throws ClassCastException.
    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)
            snackbar.getView().getLayoutParams();
    marginParams.setMargins(0, 0, 0, 0);
    // Setting the params back makes the view pick up the zeroed margins on its next layout.
    snackbar.getView().setLayoutParams(marginParams);
  }

  private static void styleText(Snackbar snackbar) {
    TextView text = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
    text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    text.setTextColor(Color.WHITE);
    text.setTypeface(Typeface.DEFAULT);
  }

  public static void applyStyle(Context context, Snackbar snackbar, int level) {
    resetMargins(snackbar);
    applyBackground(context, snackbar, level);
    ViewCompat.setElevation(snackbar.getView(), 6f);
    styleText(snackbar);
  }

  private static void applyBackground(Context context, Snackbar snackbar, int level) {
    // Level 1 selects the _red drawable and 2 the _green one; any other value, including 0 or a
    // negative number, falls through to _black.
    if (level == 1) {
      snackbar.getView().setBackground(context.getDrawable(R.drawable.bg_snackbar_red));
    } else if (level == 2) {
      snackbar.getView().setBackground(context.getDrawable(R.drawable.bg_snackbar_green));
    } else {
      snackbar.getView().setBackground(context.getDrawable(R.drawable.bg_snackbar_black));
    }
  }
}
