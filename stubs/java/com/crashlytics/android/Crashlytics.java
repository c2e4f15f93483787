/*
 * Stand-in for Crashlytics (crash reporting, not served here): MainActivity.MahjongLogger calls
 * log(priority, tag, message), which this writes to Android's log.
 */
package com.crashlytics.android;

public class Crashlytics {

    public static void log(int priority, String tag, String message) {
        android.util.Log.println(priority, tag, message);
    }
}
