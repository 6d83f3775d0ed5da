package com.nordeto.akonmusiclife;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(f_2 builder) {
        // Asks for ARGB_8888 decoding, which keeps alpha and full colour.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
