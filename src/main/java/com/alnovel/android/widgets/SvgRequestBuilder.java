package com.alnovel.android.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import c1.k_2;
import c1.l_2;

/**
 * Every override only narrows the return type, so chained calls stay typed as SvgRequestBuilder;
 * none adds behaviour. Each cast throws ClassCastException unless the superclass method returns
 * this object or another instance of this class.
 */
public class SvgRequestBuilder extends k_2 {
  /**
   * Package-private, so only classes in this package, such as SvgRequestManager.l, can create
   * builders.
   */
  SvgRequestBuilder(c1.e_2 glide, l_2 requestManager,
                    Class transcodeClass, Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  @Override
  public SvgRequestBuilder s0(z1.e_2 requestListener) {
    return (SvgRequestBuilder) super.s0(requestListener);
  }

  @Override
  public SvgRequestBuilder b(z1.a_2 requestOptions) {
    return (SvgRequestBuilder) super.b(requestOptions);
  }

  /**
   * The cast holds only if the superclass copy keeps the runtime class; a copy that is a plain k_2
   * would throw here.
   */
  @Override
  public SvgRequestBuilder clone() {
    return (SvgRequestBuilder) super.clone();
  }

  @Override
  public SvgRequestBuilder h(Class transcodeClass) {
    return (SvgRequestBuilder) super.h(transcodeClass);
  }

  @Override
  public SvgRequestBuilder i(i1.j_2 decodeOption) {
    return (SvgRequestBuilder) super.i(decodeOption);
  }

  @Override
  public SvgRequestBuilder j() {
    return (SvgRequestBuilder) super.j();
  }

  @Override
  public SvgRequestBuilder l() {
    return (SvgRequestBuilder) super.l();
  }

  @Override
  public SvgRequestBuilder s(q1.j_2 transformation) {
    return (SvgRequestBuilder) super.s(transformation);
  }

  @Override
  public SvgRequestBuilder t(int resourceId) {
    return (SvgRequestBuilder) super.t(resourceId);
  }

  @Override
  public SvgRequestBuilder F0(z1.e_2 requestListener) {
    return (SvgRequestBuilder) super.F0(requestListener);
  }

  @Override
  public SvgRequestBuilder G0(Uri uri) {
    return (SvgRequestBuilder) super.G0(uri);
  }

  @Override
  public SvgRequestBuilder H0(Object model) {
    return (SvgRequestBuilder) super.H0(model);
  }

  @Override
  public SvgRequestBuilder I0(String url) {
    return (SvgRequestBuilder) super.I0(url);
  }

  @Override
  public SvgRequestBuilder X() {
    return (SvgRequestBuilder) super.X();
  }

  @Override
  public SvgRequestBuilder Y() {
    return (SvgRequestBuilder) super.Y();
  }

  @Override
  public SvgRequestBuilder Z() {
    return (SvgRequestBuilder) super.Z();
  }

  @Override
  public SvgRequestBuilder c0(int width, int height) {
    return (SvgRequestBuilder) super.c0(width, height);
  }

  @Override
  public SvgRequestBuilder d0(int resourceId) {
    return (SvgRequestBuilder) super.d0(resourceId);
  }

  @Override
  public SvgRequestBuilder e0(Drawable drawable) {
    return (SvgRequestBuilder) super.e0(drawable);
  }

  @Override
  public SvgRequestBuilder f0(c1.i_2 priority) {
    return (SvgRequestBuilder) super.f0(priority);
  }

  @Override
  public SvgRequestBuilder j0(f1.g_2 option, Object value) {
    return (SvgRequestBuilder) super.j0(option, value);
  }

  @Override
  public SvgRequestBuilder k0(f1.f_2 key) {
    return (SvgRequestBuilder) super.k0(key);
  }

  @Override
  public SvgRequestBuilder l0(float sizeMultiplier) {
    return (SvgRequestBuilder) super.l0(sizeMultiplier);
  }

  @Override
  public SvgRequestBuilder m0(boolean skipMemoryCache) {
    return (SvgRequestBuilder) super.m0(skipMemoryCache);
  }

  @Override
  public SvgRequestBuilder n0(f1.k_2 key) {
    return (SvgRequestBuilder) super.n0(key);
  }

  @Override
  public SvgRequestBuilder r0(boolean isAppIcon) {
    return (SvgRequestBuilder) super.r0(isAppIcon);
  }
}
