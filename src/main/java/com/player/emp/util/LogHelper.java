/*
 * Builds prefixed log tags of bounded length, and writes debug and error lines whose message is
 * the given pieces joined in order.
 */
package com.player.emp.util;

import android.util.Log;

/**
 * Log tags and messages built from several parts, so callers need not concatenate them.
 */
public class LogHelper {

    private static final String LOG_PREFIX = "emp_";
    /**
     * The longest tag android.util.Log accepts on older Android releases.
     */
    private static final int MAX_LOG_TAG_LENGTH = 23;

    public static String makeLogTag(Class cls) {
        String tag = LOG_PREFIX + cls.getSimpleName();
        // "emp_" plus a 20-character class name gives 24 characters, which are cut to the first
        // 23.
        return tag.length() > MAX_LOG_TAG_LENGTH ? tag.substring(0, MAX_LOG_TAG_LENGTH) : tag;
    }

    public static void logDebug(String tag, Object... messages) {
        Log.d(tag, join(messages));
    }

    public static void logErrorMessage(String tag, Object... messages) {
        Log.e(tag, join(messages));
    }

    public static void logError(String tag, Throwable t, Object... messages) {
        Log.e(tag, join(messages), t);
    }

    private static String join(Object... messages) {
        StringBuilder sb = new StringBuilder();
        for (Object m : messages) {
            // append(Object) writes a null piece as "null", and no separator goes between pieces.
            sb.append(m);
        }
        return sb.toString();
    }
}
