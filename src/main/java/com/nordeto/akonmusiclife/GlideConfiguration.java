/*
 * Configures Glide to decode images with the 32-bit ARGB_8888 format by preference and registers
 * no extra components, so registerComponents stays empty.
 */
package com.nordeto.akonmusiclife;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
