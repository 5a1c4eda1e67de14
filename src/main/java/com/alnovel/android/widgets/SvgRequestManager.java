/*
 * RequestManager whose as override creates SvgRequestBuilder instances, while asBitmap, asDrawable
 * and load(Uri) cast the superclass result to that type. setRequestOptions keeps the manager's
 * default options as SvgRequestOptions.
 */
package com.alnovel.android.widgets;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class SvgRequestManager extends RequestManager {
  public SvgRequestManager(
      Glide glide,
      Lifecycle lifecycle,
      RequestManagerTreeNode requestManagerTreeNode,
      Context context) {
    super(glide, lifecycle, requestManagerTreeNode, context);
  }

  /**
   * Options that are not already SvgRequestOptions are wrapped, so super.setRequestOptions only
   * ever receives SvgRequestOptions and existing ones are not wrapped twice.
   */
  @Override
  protected void setRequestOptions(RequestOptions toSet) {
    if (toSet instanceof SvgRequestOptions) {
      super.setRequestOptions(toSet);
    } else {
      super.setRequestOptions(new SvgRequestOptions().apply(toSet));
    }
  }

  @Override
  public SvgRequestBuilder asBitmap() {
    // The cast holds only if super.asBitmap builds its request through the overridden as; the same
    // applies to asDrawable and load below.
    return (SvgRequestBuilder) super.asBitmap();
  }

  @Override
  public SvgRequestBuilder asDrawable() {
    return (SvgRequestBuilder) super.asDrawable();
  }

  @Override
  public SvgRequestBuilder as(Class transcodeClass) {
    // The builder is constructed directly rather than through super, which is what makes it an
    // SvgRequestBuilder.
    return new SvgRequestBuilder(glide, this, transcodeClass, context);
  }

  @Override
  public SvgRequestBuilder load(Uri uri) {
    return (SvgRequestBuilder) super.load(uri);
  }
}
