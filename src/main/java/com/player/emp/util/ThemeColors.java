/*
 * Resolves a color attribute against the application's own theme by creating a context for the
 * app's package, applying the theme recorded in its ApplicationInfo, and reading the attribute
 * with defaultColor as the fallback.
 */
package com.player.emp.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;

public class ThemeColors {
    public static int resolveThemeColor(Context context, int attrRes,
                                        int defaultColor) {
        int retval = 0;

        //Usando executable package context
        String packageName = context.getPackageName();
        try {
            Context nonremote_context = context.createPackageContext(packageName, 0);
            PackageManager packManager = context.getPackageManager();
            ApplicationInfo info = packManager.getApplicationInfo(packageName, 0);
            nonremote_context.setTheme(info.theme);//setting package's theme to the package context
            TypedArray array = nonremote_context.getTheme().obtainStyledAttributes(new int[]{attrRes});
            retval = array.getColor(0, defaultColor);
            array.recycle();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

        }

        // A failed package lookup leaves retval at 0, so the caller gets 0 rather than
        // defaultColor.
        return retval;

    }
}
