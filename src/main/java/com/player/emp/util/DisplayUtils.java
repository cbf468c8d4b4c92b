/*
 * Converts density-independent pixels to pixels and reads the screen size in pixels, all from the
 * context's current display metrics.
 */
package com.player.emp.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtils {

    public static float dpToPx(float dp, Context context) {
        // density is pixels per dp, so 16 dp at density 2.0 gives 32.0 px; the result is not
        // rounded.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int getScreenWidth(Context context) {
        return metrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return metrics(context).heightPixels;
    }

    private static DisplayMetrics metrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}
