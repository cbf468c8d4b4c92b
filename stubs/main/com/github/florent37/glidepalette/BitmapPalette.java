// Stand-in for the unserved GlidePalette library: holds the palette callback type.
package com.github.florent37.glidepalette;

import android.support.v7.graphics.Palette;

/**
 * Holder of the callback that {@link GlidePalette} calls with the palette of a loaded image.
 */
public class BitmapPalette {

    /**
     * Swatch profiles.
     */
    public @interface Profile {
        /**
         * Only VIBRANT exists here; the library also defines the dark, light and muted profiles.
         */
        int VIBRANT = 0;
    }

    /**
     * Receives the palette of a loaded image.
     */
    public interface CallBack {
        void onPaletteLoaded(Palette palette);
    }
}
