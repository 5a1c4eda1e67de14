package com.alnovel.android.widgets;

import android.graphics.drawable.PictureDrawable;
import android.view.View;
import android.widget.ImageView;

import i1.q_2;

/**
 * Both callbacks return false and only change the view's layer type. The target must be an a2.e_2
 * whose m() returns an ImageView, or the casts throw.
 */
public class SvgLoadListener implements z1.e_2 {
  /**
   * On failure the layer type goes back to none, so a view that earlier showed an SVG does not
   * keep the software layer.
   */
  @Override
  public boolean a(q_2 e, Object model, a2.i_2 target, boolean isFirstResource) {
    ((ImageView)((a2.e_2)target).m()).setLayerType(View.LAYER_TYPE_NONE, null);
    return false;
  }

  @Override
  public boolean b(Object resource, Object model, a2.i_2 target, f1.a_2 dataSource, boolean isFirstResource) {
    return onDrawableReady((PictureDrawable) resource, model, target, dataSource, isFirstResource);
  }

  public boolean onDrawableReady(PictureDrawable resource,
                                 Object model, a2.i_2 target,
                                 f1.a_2 dataSource,
                                 boolean isFirstResource) {
    new StringBuilder().append("target->").append(target);
    // Picture drawables are drawn with a software layer
    ((ImageView)((a2.e_2)target).m()).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    return false;
  }
}
