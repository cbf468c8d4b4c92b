/*
 * Makes a grayscale copy of a bitmap, and fetches an artist's picture URL through
 * ArtistImageFetcher, turning a missing one into an IOException.
 */
package com.player.emp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import java.io.IOException;

public class ImageUtils {

    public static Bitmap toGrayscale(Bitmap original) {
        // The result is a new ARGB_8888 bitmap of the same size; the original bitmap is only read.
        Bitmap gray = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 makes the colour matrix keep only each pixel's luminance.
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(gray).drawBitmap(original, 0, 0, paint);
        return gray;
    }

    /**
     * The online image URL of the artist; IOException when the service knows none.
     */
    public static String getArtistImage(Context context, String artist) throws IOException {
        String url = ArtistImageFetcher.getArtistImageUrl(context, artist);
        // A null URL becomes an exception, so a normal return always carries a URL.
        if (url == null) {
            throw new IOException("No image for artist " + artist);
        }
        return url;
    }
}
