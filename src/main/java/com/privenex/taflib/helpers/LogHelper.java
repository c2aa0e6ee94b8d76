package com.privenex.taflib.helpers;

import android.util.Log;

import com.privenex.taflib.Gtaf;

/**
 * log prints only in debug mode (Gtaf.isDebug()); doLog and logx always print.
 */
public class LogHelper {
    public static String TAG = "Gtaf";

    public static void log(String tag, String msg) {
        if (Gtaf.isDebug())
            Log.d(tag, msg);
    }

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void doLog(String msg) {
        Log.i(TAG, msg);
    }

    public static void logx(Exception e) {
        Log.w(TAG, String.valueOf(e.getMessage()), e);
    }
}
