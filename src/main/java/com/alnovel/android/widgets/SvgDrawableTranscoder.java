/*
 * Turns the SVG resource produced by SvgDecoder into a PictureDrawable that Glide can display.
 */
package com.alnovel.android.widgets;

import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.caverock.androidsvg.SVG;

public class SvgDrawableTranscoder implements ResourceTranscoder {

  @Override
  public Resource transcode(Resource getFromTargetListener, Options options) {
    // Assumes the resource holds the SVG that SvgDecoder wraps; any other content throws
    // ClassCastException.
    SVG svg = (SVG) getFromTargetListener.get();
    // The request's width and height are not passed in here, so the picture does not depend on the
    // target size.
    Picture picture = svg.renderToPicture();
    PictureDrawable drawable = new PictureDrawable(picture);
    return new SimpleResource(drawable);
  }

}
