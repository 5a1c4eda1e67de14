package com.alnovel.android.widgets;

import android.content.Context;
import android.graphics.drawable.PictureDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;
import com.caverock.androidsvg.SVG;

import java.io.InputStream;

/**
 * The app's Glide module: SVG sources are decoded by SvgDecoder and drawn as PictureDrawable by
 * SvgDrawableTranscoder. No annotation processor runs in this build, so Glide reaches it through
 * com.bumptech.glide.GeneratedAppGlideModuleImpl, the class the processor would write.
 */
@GlideModule
public class SvgGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        registry.register(SVG.class, PictureDrawable.class, new SvgDrawableTranscoder())
                .append(InputStream.class, SVG.class, new SvgDecoder());
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
