package com.solmetix.nofinasia.offline2019;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
    /**
     * ARGB_8888 costs four bytes per pixel, twice RGB_565, but keeps alpha.
     */
    @Override
    public final void a(f_2 builder)
    {
        // Always decode images as ARGB_8888
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
