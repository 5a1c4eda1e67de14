package com.alnovel.android.Util;

import android.content.Context;
import android.widget.ImageView;

import com.alnovel.android.widgets.SvgLoadListener;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestListener;

/**
 * Loads the category icons (SVG urls) into image views through a shared PictureDrawable request
 * built by GlideApp; without a url, a request or a usable context the view shows the placeholder.
 */
public class ImageLoader {

    /**
     * Glide refuses loads for an activity that is finishing or destroyed; Utils holds that check.
     */
    public static boolean isValidContext(Context context) {
        return Utils.isValidContext(context);
    }

    public static boolean canLoadImages(Context context) {
        return isValidContext(context);
    }

    public void loadImage(String url, Context context, RequestBuilder request, ImageView imageView, int placeholderRes) {
        loadImage(url, context, request, imageView, placeholderRes, null);
    }

    /**
     * The shared request is copied, so the url, placeholder and listeners of one load do not stay
     * on it for the next.
     */
    public void loadImage(String url, Context context, RequestBuilder request, ImageView imageView, int placeholderRes,
                          RequestListener listener) {
        if (url == null || url.isEmpty() || request == null || !isValidContext(context)) {
            imageView.setImageResource(placeholderRes);
            return;
        }
        RequestBuilder<?> load = ((RequestBuilder<?>) request).clone()
                .load(url)
                .placeholder(placeholderRes)
                .error(placeholderRes)
                .addListener(new SvgLoadListener());
        if (listener != null) {
            load = load.addListener(listener);
        }
        load.into(imageView);
    }

    /**
     * A category tile: the selection look (background, text colour) is the adapter's, so checked
     * does not change the load.
     */
    public void load(String url, Context context, RequestBuilder request, ImageView imageView, int placeholderRes,
                     boolean checked) {
        loadImage(url, context, request, imageView, placeholderRes, null);
    }
}
