/*
 * Checks whether the app may draw overlay windows, asking through the application context.
 */
package com.privenex.autoscroll2.utils;

import android.provider.Settings;

import com.privenex.autoscroll2.App;

public class PermissionManager {

    public static boolean hasOverlayPermission() {
        return Settings.canDrawOverlays(App.getContext());
    }
}
