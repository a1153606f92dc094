/*
 * A Glide module whose only change is asking for ARGB_8888 decoding.
 */
package com.mivorio.dev794332.app1024037;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

/**
 * A Glide configuration which prefers ARGB_8888 decoding.
 */
public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888); //Preferred quality
    }

    /**
     * No components are registered, so Glide keeps its own defaults.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
