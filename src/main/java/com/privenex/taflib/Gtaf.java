package com.privenex.taflib;

import android.util.Log;

/**
 * Library-wide switches. Debug output is on when the "Gtaf" log tag is loggable at DEBUG level
 * (adb shell setprop log.tag.Gtaf DEBUG).
 */
public class Gtaf {
    public static String TAG = "Gtaf";

    public static boolean isDebug() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }
}
