package com.alnovel.android.widgets;

import android.graphics.drawable.PictureDrawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;

/**
 * Both callbacks return false and only change the view's layer type. The target must be an
 * ImageViewTarget, whose getView() returns an ImageView, or the casts throw.
 */
public class SvgLoadListener implements RequestListener {
  /**
   * On failure the layer type goes back to none, so a view that earlier showed an SVG does not
   * keep the software layer.
   */
  @Override
  public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
    ((ImageView)((ImageViewTarget)target).getView()).setLayerType(View.LAYER_TYPE_NONE, null);
    return false;
  }

  @Override
  public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
    return onDrawableReady((PictureDrawable) resource, model, target, dataSource, isFirstResource);
  }

  public boolean onDrawableReady(PictureDrawable resource,
                                 Object model, Target target,
                                 DataSource dataSource,
                                 boolean isFirstResource) {
    // Picture drawables are drawn with a software layer
    ((ImageView)((ImageViewTarget)target).getView()).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    return false;
  }
}
