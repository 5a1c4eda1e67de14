/*
 * RequestBuilder subclass in which each override calls the superclass method and casts the result
 * back to SvgRequestBuilder, so a chain of calls started from SvgRequestManager keeps this type.
 * No override adds behavior of its own. Each cast holds only while the superclass returns this
 * builder or another SvgRequestBuilder; otherwise the call throws ClassCastException.
 */
package com.alnovel.android.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

public class SvgRequestBuilder extends RequestBuilder {
  /**
   * Package-private, so only classes in this package, such as SvgRequestManager.as, can create
   * builders.
   */
  SvgRequestBuilder(Glide glide, RequestManager requestManager,
                    Class transcodeClass, Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  @Override
  public SvgRequestBuilder addListener(RequestListener requestListener) {
    // In Glide, listener replaces any listeners already set, while addListener appends to them;
    // both return this builder type here.
    return (SvgRequestBuilder) super.addListener(requestListener);
  }

  @Override
  public SvgRequestBuilder apply(BaseRequestOptions requestOptions) {
    // Merges the given options into this builder's own; any BaseRequestOptions subclass is
    // accepted, since only the return value is cast.
    return (SvgRequestBuilder) super.apply(requestOptions);
  }

  /**
   * The cast holds only if the superclass copy keeps the runtime class; a copy that is a plain RequestBuilder
   * would throw here.
   */
  @Override
  public SvgRequestBuilder clone() {
    return (SvgRequestBuilder) super.clone();
  }

  @Override
  public SvgRequestBuilder decode(Class transcodeClass) {
    return (SvgRequestBuilder) super.decode(transcodeClass);
  }

  @Override
  public SvgRequestBuilder diskCacheStrategy(DiskCacheStrategy decodeOption) {
    return (SvgRequestBuilder) super.diskCacheStrategy(decodeOption);
  }

  @Override
  public SvgRequestBuilder dontAnimate() {
    return (SvgRequestBuilder) super.dontAnimate();
  }

  @Override
  public SvgRequestBuilder dontTransform() {
    return (SvgRequestBuilder) super.dontTransform();
  }

  @Override
  public SvgRequestBuilder downsample(DownsampleStrategy transformation) {
    return (SvgRequestBuilder) super.downsample(transformation);
  }

  @Override
  public SvgRequestBuilder error(int resourceId) {
    // error and placeholder take a drawable resource id; placeholder also has a Drawable overload
    // further down, which error does not have in this class.
    return (SvgRequestBuilder) super.error(resourceId);
  }

  @Override
  public SvgRequestBuilder listener(RequestListener requestListener) {
    return (SvgRequestBuilder) super.listener(requestListener);
  }

  @Override
  public SvgRequestBuilder load(Uri uri) {
    // The three load overloads differ only in model type; each narrows the return so that a chain
    // such as load(uri).placeholder(id) still yields an SvgRequestBuilder.
    return (SvgRequestBuilder) super.load(uri);
  }

  @Override
  public SvgRequestBuilder load(Object model) {
    return (SvgRequestBuilder) super.load(model);
  }

  @Override
  public SvgRequestBuilder load(String url) {
    return (SvgRequestBuilder) super.load(url);
  }

  @Override
  public SvgRequestBuilder optionalCenterCrop() {
    return (SvgRequestBuilder) super.optionalCenterCrop();
  }

  @Override
  public SvgRequestBuilder optionalCenterInside() {
    return (SvgRequestBuilder) super.optionalCenterInside();
  }

  @Override
  public SvgRequestBuilder optionalCircleCrop() {
    return (SvgRequestBuilder) super.optionalCircleCrop();
  }

  @Override
  public SvgRequestBuilder override(int width, int height) {
    // The width and height are forwarded unchanged, which fixes the requested size instead of
    // taking it from the target.
    return (SvgRequestBuilder) super.override(width, height);
  }

  @Override
  public SvgRequestBuilder placeholder(int resourceId) {
    return (SvgRequestBuilder) super.placeholder(resourceId);
  }

  @Override
  public SvgRequestBuilder placeholder(Drawable drawable) {
    return (SvgRequestBuilder) super.placeholder(drawable);
  }

  @Override
  public SvgRequestBuilder priority(Priority priority) {
    return (SvgRequestBuilder) super.priority(priority);
  }

  @Override
  public SvgRequestBuilder set(Option option, Object value) {
    return (SvgRequestBuilder) super.set(option, value);
  }

  @Override
  public SvgRequestBuilder signature(Key key) {
    return (SvgRequestBuilder) super.signature(key);
  }

  @Override
  public SvgRequestBuilder sizeMultiplier(float sizeMultiplier) {
    // sizeMultiplier is forwarded as is; Glide scales the target size by it and rejects values
    // outside 0 to 1.
    return (SvgRequestBuilder) super.sizeMultiplier(sizeMultiplier);
  }

  @Override
  public SvgRequestBuilder skipMemoryCache(boolean skipMemoryCache) {
    return (SvgRequestBuilder) super.skipMemoryCache(skipMemoryCache);
  }

  @Override
  public SvgRequestBuilder transform(Transformation key) {
    return (SvgRequestBuilder) super.transform(key);
  }

  @Override
  public SvgRequestBuilder useUnlimitedSourceGeneratorsPool(boolean isAppIcon) {
    return (SvgRequestBuilder) super.useUnlimitedSourceGeneratorsPool(isAppIcon);
  }
}
