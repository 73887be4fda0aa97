/*
 * A Glide module that changes one decoding option and registers no components of its own.
 */
package com.dradatec.karamna;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide configuration: prefers ARGB_8888 decoding.
 */
public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Asks for 32-bit bitmaps with alpha rather than Glide's smaller default format, which
        // uses more memory per image.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * The empty body leaves Glide's default components in place.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
