/*
 * Measures and empties the app's cache directory by walking it recursively, and formats byte
 * counts for display. sizeOf and delete both treat a null listFiles() result as a leaf, so they
 * descend through folders and stop at plain files.
 */
package com.player.emp.util;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/**
 * Sizes and clearing of the app's cache folder (the image cache lives there).
 */
public class FileUtils {

    private static final String[] UNITS = {"B", "KB", "MB", "GB"};

    /**
     * 512 gives "512 B", 1536 gives "1.5 KB".
     */
    public static String formatSize(long bytes) {
        double size = bytes;
        int unit = 0;
        // Divides by 1024 until the value is below 1024 or the unit is GB, so 3 TB stays as
        // "3072.0 GB".
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        // Plain bytes print as a whole number; larger units get one decimal, with Locale.US fixing
        // the decimal point as a dot.
        return unit == 0 ? bytes + " B" : String.format(Locale.US, "%.1f %s", size, UNITS[unit]);
    }

    public static long getCacheSize(Context context) {
        return sizeOf(context.getCacheDir());
    }

    public static void clearCache(Context context) {
        // Only the folder's children are removed; the cache folder itself stays in place.
        File[] children = context.getCacheDir().listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        // listFiles() also gives null for a path that does not exist, whose length() is 0, so it
        // adds nothing.
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Children are removed first because File.delete() fails on a folder that is not empty.
        file.delete();
    }
}
