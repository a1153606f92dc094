package com.mivorio.dev794332.app1024037;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * A Glide configuration which prefers ARGB_8888 decoding.
 */
public class GlideConfiguration implements a {
    /**
     * Only the decode format is set here.
     */
    @Override
    public final void a(f_2 builder) {
        // This is a preference, not a guarantee.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888; //Preferred quality
    }
}
