/*
 * Tells whether an artist or album value is missing: null, blank, or the MediaStore's unknown
 * marker.
 */
package com.player.emp.util;

import android.provider.MediaStore;

public class UnknownValueUtils {

    /**
     * The MediaStore writes "<unknown>" for a missing artist or album.
     */
    public static boolean isUnknownValue(String value) {
        return value == null || value.trim().isEmpty() || MediaStore.UNKNOWN_STRING.equals(value);
    }
}
