/*
 * Picks a text colour that stands out on a given background colour.
 */
package com.player.emp.util;

import android.graphics.Color;

public class ColorUtils {

    /**
     * Black on light colours, white on dark ones, by perceived brightness.
     */
    public static int getContrastColor(int color) {
        // The weights sum to 1, so luminance runs from 0 to 1 and alpha is ignored; pure red
        // scores 0.299 and gets white.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
