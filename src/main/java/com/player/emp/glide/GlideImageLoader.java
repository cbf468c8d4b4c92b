package com.player.emp.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.b.a.d.a.c_2;
import com.b.a.d.b.b_2;
import com.b.a.d.c.b.d;
import com.b.a.g_2;
import com.b.a.i_2;
import com.player.emp.util.Preferences;

import java.io.IOException;
import java.io.InputStream;

public class GlideImageLoader {

    // Loader whose fetcher always fails, used when images may not be downloaded on the current network.
    private static final d<String> failingLoader = new d<String>() {
        @Override
        public c_2<InputStream> a(final String model, int width, int height) {
            return new c_2<InputStream>() {
                @Override
                public InputStream a(i_2 priority) throws IOException {
                    // Every fetch fails with IOException, so the request ends in its failure path
                    // without touching the network.
                    throw new IOException();
                }

                @Override
                public void a() {
                }

                @Override
                public void c() {
                }

                @Override
                public String b() {
                    return model;
                }
            };
        }

    };

    public static com.b.a.c_2<String> load(Context context, Uri uri) {
        return load(context, uri.toString());
    }

    /**
     * android.resource URIs are local, so they skip the network check and load even when image
     * downloads are off on this network.
     */
    public static com.b.a.c_2<String> load(Context context, String url) {
        if (url.startsWith("android.resource://")) {
            return requestFromResource(context, url);
        }

        // Only requests allowed on the current network get b_2.ALL; blocked ones route the URL
        // through failingLoader.
        if (!Preferences.getInstance().canDownloadImage(context)) {
            return g_2.b(context)
                    .a(failingLoader)
                    .a(url);
        }

        return g_2.b(context)
                .a(url)
                .a(b_2.ALL);
    }

    public static com.b.a.a_2<String, Bitmap> loadBitmap(Context context, Uri uri) {
        return loadBitmap(context, uri.toString());
    }

    /**
     * Same rules as load; j() is applied after the URL in every branch, and before b_2.ALL here.
     */
    public static com.b.a.a_2<String, Bitmap> loadBitmap(Context context, String url) {

        if (url.startsWith("android.resource://")) {
            return bitmapFromResource(context, url);
        }

        if (!Preferences.getInstance().canDownloadImage(context)) {
            return g_2.b(context)
                    .a(failingLoader)
                    .a(url)
                    .j();
        }

        return g_2.b(context)
                .a(url)
                .j()
                .a(b_2.ALL);
    }

    private static com.b.a.a_2<String, Bitmap> bitmapFromResource(Context context, String url) {
        return g_2.b(context).a(url).j();
    }

    private static com.b.a.c_2<String> requestFromResource(Context context, String url) {
        return g_2.b(context).a(url);
    }
}
