package com.bririvia.rajamziane;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;

/**
 * PREFER_ARGB_8888 favors full colour and alpha at four bytes per pixel.
 */
public class GlideConfiguration implements a {
    @Override
    public void a(GlideBuilder builder) {
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
