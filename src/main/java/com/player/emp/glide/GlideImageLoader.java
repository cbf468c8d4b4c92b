package com.player.emp.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.player.emp.util.Preferences;

import java.io.IOException;
import java.io.InputStream;

public class GlideImageLoader {

    // Loader whose fetcher always fails, used when images may not be downloaded on the current network.
    private static final StreamModelLoader<String> failingLoader = new StreamModelLoader<String>() {
        @Override
        public DataFetcher<InputStream> getResourceFetcher(final String model, int width, int height) {
            return new DataFetcher<InputStream>() {
                @Override
                public InputStream loadData(Priority priority) throws IOException {
                    // Every fetch fails with IOException, so the request ends in its failure path
                    // without touching the network.
                    throw new IOException();
                }

                @Override
                public void cleanup() {
                }

                @Override
                public void cancel() {
                }

                @Override
                public String getId() {
                    return model;
                }
            };
        }

    };

    public static DrawableRequestBuilder<String> load(Context context, Uri uri) {
        return load(context, uri.toString());
    }

    /**
     * android.resource and file URIs are local, so they skip the network check and load even when
     * image downloads are off on this network.
     */
    public static DrawableRequestBuilder<String> load(Context context, String url) {
        if (url.startsWith("android.resource://") || url.startsWith("file://")) {
            return requestFromResource(context, url);
        }

        // Only requests allowed on the current network get DiskCacheStrategy.ALL; blocked ones
        // route the URL through failingLoader.
        if (!Preferences.getInstance().canDownloadImage(context)) {
            return Glide.with(context)
                    .using(failingLoader)
                    .load(url);
        }

        return Glide.with(context)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
    }

    public static BitmapRequestBuilder<String, Bitmap> loadBitmap(Context context, Uri uri) {
        return loadBitmap(context, uri.toString());
    }

    /**
     * Same rules as load; asBitmap() is applied after the URL in every branch, and before
     * DiskCacheStrategy.ALL here.
     */
    public static BitmapRequestBuilder<String, Bitmap> loadBitmap(Context context, String url) {

        if (url.startsWith("android.resource://") || url.startsWith("file://")) {
            return bitmapFromResource(context, url);
        }

        if (!Preferences.getInstance().canDownloadImage(context)) {
            return Glide.with(context)
                    .using(failingLoader)
                    .load(url)
                    .asBitmap();
        }

        return Glide.with(context)
                .load(url)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.ALL);
    }

    private static BitmapRequestBuilder<String, Bitmap> bitmapFromResource(Context context, String url) {
        return Glide.with(context).load(url).asBitmap();
    }

    private static DrawableRequestBuilder<String> requestFromResource(Context context, String url) {
        return Glide.with(context).load(url);
    }
}
