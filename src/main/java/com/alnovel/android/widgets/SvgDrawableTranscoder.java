package com.alnovel.android.widgets;

import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

import i1.v_2;

public class SvgDrawableTranscoder implements v1.e_2 {

  @Override
  public v_2 a(v_2 getFromTargetListener, f1.h_2 options) {
    // Assumes the resource holds the f2.g_2 that SvgDecoder wraps; any other content throws
    // ClassCastException.
    f2.g_2 svg = (f2.g_2) getFromTargetListener.get();
    Picture picture = svg.k();
    PictureDrawable drawable = new PictureDrawable(picture);
    return new p1.a_2(drawable);
  }

}
