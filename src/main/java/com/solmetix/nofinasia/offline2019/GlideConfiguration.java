/*
 * A Glide module that sets Glide's default decode format to prefer ARGB_8888 and registers no
 * extra components.
 */
package com.solmetix.nofinasia.offline2019;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule
{
    @Override
    public final void applyOptions(android.content.Context context, GlideBuilder builder)
    {
        // Always decode images as ARGB_8888
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }
    /**
     * Left empty, so nothing is added to or replaced in Glide's registry.
     */
    @Override public void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) { }
}
