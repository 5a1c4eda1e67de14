package com.alnovel.android.widgets;

import android.content.Context;
import android.net.Uri;

import c1.l_2;

import w1.m_2;

public class SvgRequestManager extends l_2 {
  public SvgRequestManager(
      c1.e_2 glide,
      w1.h_2 lifecycle,
      m_2 requestManagerTreeNode,
      Context context) {
    super(glide, lifecycle, requestManagerTreeNode, context);
  }

  /**
   * Options that are not already SvgRequestOptions are wrapped, so super.v only ever receives
   * SvgRequestOptions and existing ones are not wrapped twice.
   */
  @Override
  protected void v(z1.f_2 toSet) {
    if (toSet instanceof SvgRequestOptions) {
      super.v(toSet);
    } else {
      super.v(new SvgRequestOptions().b(toSet));
    }
  }

  @Override
  public SvgRequestBuilder m() {
    return (SvgRequestBuilder) super.m();
  }

  @Override
  public SvgRequestBuilder n() {
    return (SvgRequestBuilder) super.n();
  }

  /**
   * Building the builder here means every builder this method returns is an SvgRequestBuilder.
   */
  @Override
  public SvgRequestBuilder l(Class transcodeClass) {
    return new SvgRequestBuilder(a, this, transcodeClass, b);
  }

  @Override
  public SvgRequestBuilder s(Uri uri) {
    return (SvgRequestBuilder) super.s(uri);
  }
}
