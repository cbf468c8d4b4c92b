// Stand-in for the unserved GlidePalette library: a Glide 3.7.0 request listener
// that computes the Palette of the loaded image and calls back.
package com.github.florent37.glidepalette;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.graphics.Palette;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * Request listener that generates the Palette of the loaded image and passes it to its callback.
 * Raw so it fits both drawable (GlideDrawable) and bitmap requests.
 */
@SuppressWarnings("rawtypes")
public class GlidePalette extends BitmapPalette implements RequestListener {

    private final String url;
    private int profile;
    private boolean crossfade;
    private CallBack callback;

    private GlidePalette(String url) {
        this.url = url;
    }

    /**
     * Creates a listener for the image at url.
     */
    public static GlidePalette with(String url) {
        return new GlidePalette(url);
    }

    /**
     * Chooses the swatch profile. Kept only: the callback gets the whole palette.
     */
    public GlidePalette use(int profile) {
        this.profile = profile;
        return this;
    }

    /**
     * Sets the callback that receives the palette.
     */
    public GlidePalette intoCallBack(CallBack callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Crossfade flag. Kept only: nothing is coloured here.
     */
    public GlidePalette crossfade(boolean crossfade) {
        this.crossfade = crossfade;
        return this;
    }

    @Override
    public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
        return false;
    }

    /**
     * Generates the palette synchronously and calls back. Returns false so Glide still sets the image.
     */
    @Override
    public boolean onResourceReady(Object resource, Object model, Target target,
                                   boolean isFromMemoryCache, boolean isFirstResource) {
        Bitmap bitmap = toBitmap(resource);
        if (bitmap != null && callback != null) {
            // Every load makes a new palette; the library caches palettes by url, which nothing
            // here reads.
            callback.onPaletteLoaded(Palette.from(bitmap).generate());
        }
        return false;
    }

    private static Bitmap toBitmap(Object resource) {
        if (resource instanceof Bitmap) {
            return (Bitmap) resource;
        }
        if (resource instanceof GlideBitmapDrawable) {
            return ((GlideBitmapDrawable) resource).getBitmap();
        }
        if (resource instanceof BitmapDrawable) {
            return ((BitmapDrawable) resource).getBitmap();
        }
        if (resource instanceof Drawable) {
            Drawable drawable = (Drawable) resource;
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            if (width <= 0 || height <= 0) {
                return null;
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            return bitmap;
        }
        return null;
    }
}
