package com.alnovel.android.widgets;

import com.bumptech.glide.request.RequestOptions;

/**
 * The request options that SvgRequestManager keeps: plain RequestOptions under the app's own type,
 * so options already wrapped are told apart from those a caller hands in.
 */
public class SvgRequestOptions extends RequestOptions {
}
