package com.player.emp.glide;

import android.content.Context;

import com.b.a.g_2;
import com.b.a.h_2;

public class GlideHighQuality implements com.b.a.f.a_2 {
    @Override
    public void applyOptions(Context context, h_2 builder) {
        // Passes PREFER_ARGB_8888 to the builder; no components are registered.
        builder.a(com.b.a.d.a_2.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, g_2 glide) {

    }
}
