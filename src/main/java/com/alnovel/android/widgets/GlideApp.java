package com.alnovel.android.widgets;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

/**
 * The app's Glide entry point, as Glide's generated API names it. Glide builds its request
 * managers through the app module (com.bumptech.glide.GeneratedAppGlideModuleImpl), so each one
 * is an SvgRequestManager, bound to the lifecycle of the activity or fragment given.
 */
public final class GlideApp {

    private GlideApp() {
    }

    public static SvgRequestManager with(Context context) {
        return (SvgRequestManager) Glide.with(context);
    }

    public static SvgRequestManager with(Activity activity) {
        return (SvgRequestManager) Glide.with(activity);
    }

    public static SvgRequestManager with(Fragment fragment) {
        return (SvgRequestManager) Glide.with(fragment);
    }
}
