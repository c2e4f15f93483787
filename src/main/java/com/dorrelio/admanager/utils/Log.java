package com.dorrelio.admanager.utils;

/**
 * Logging for the ad manager; ds logs secret values (keys, ids) only while
 * Globals.LOG_DEBUG_SECRETS is set.
 */
public class Log {

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void d(String tag, String message, Throwable t) {
        android.util.Log.d(tag, message, t);
    }

    public static void ds(String tag, String message) {
        if (Globals.LOG_DEBUG_SECRETS) {
            android.util.Log.d(tag, message);
        }
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable t) {
        android.util.Log.e(tag, message, t);
    }
}
