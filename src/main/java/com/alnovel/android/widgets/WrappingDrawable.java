/*
 * Drawable that forwards drawing, alpha, color filter and bounds to another drawable and takes its
 * size and opacity from it. Each method checks for null, so a missing wrapped drawable draws
 * nothing and reports 0.
 */
package com.alnovel.android.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

public class WrappingDrawable extends Drawable {

  private final Drawable wrappedDrawable;

  public WrappingDrawable(Drawable wrappedDrawable) {
    this.wrappedDrawable = wrappedDrawable;
  }

  /**
   * Subclasses can override this to supply a different drawable; every forwarding method reads it
   * through here rather than through the field.
   */
  protected Drawable getWrappedDrawable() {
    return this.wrappedDrawable;
  }

  @Override
  public void draw(Canvas canvas) {
    Drawable drawable = getWrappedDrawable();
    if (drawable != null) {
      drawable.draw(canvas);
    }
  }

  @Override
  public int getIntrinsicHeight() {
    Drawable drawable = getWrappedDrawable();
    if (drawable != null) {
      // Intrinsic size comes from the wrapped drawable's current bounds, not from its own
      // intrinsic size: after setBounds(0, 0, 100, 50) the height is 50 and the width 100.
      return drawable.getBounds().height();
    } else {
      return 0;
    }
  }

  @Override
  public int getIntrinsicWidth() {
    Drawable drawable = getWrappedDrawable();
    if (drawable != null) {
      return drawable.getBounds().width();
    } else {
      return 0;
    }
  }

  @Override
  public int getOpacity() {
    Drawable drawable = getWrappedDrawable();
    if (drawable != null) {
      return drawable.getOpacity();
    } else {
      // 0 is PixelFormat.UNKNOWN.
      return 0;
    }
  }

  @Override
  public void setAlpha(int alpha) {
    Drawable drawable = getWrappedDrawable();
    if (drawable != null) {
      drawable.setAlpha(alpha);
    }
  }

  @Override
  public void setBounds(int left, int top, int right, int bottom) {
    // The call to super keeps this drawable's own bounds in step with the wrapped drawable's.
    super.setBounds(left, top, right, bottom);
    Drawable drawable = getWrappedDrawable();
    if (drawable != null) {
      drawable.setBounds(left, top, right, bottom);
    }
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    Drawable drawable = getWrappedDrawable();
    if (drawable != null) {
      drawable.setColorFilter(colorFilter);
    }
  }
}
