/*
 * Reports whether the device runs API level 19 or newer.
 */
package com.privenex.autoscroll2.utils;

import android.os.Build;

public class Util {

    public static boolean isFromKitkat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
