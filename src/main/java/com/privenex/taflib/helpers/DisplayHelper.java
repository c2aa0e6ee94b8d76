/*
 * Small queries on display rotation and power state, each made through a system service of the
 * given context.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.os.PowerManager;
import android.view.Surface;
import android.view.WindowManager;

public class DisplayHelper {

    /**
     * The rotation of the default display in degrees: 0, 90, 180 or 270.
     */
    public static int getScreenOrientationAngle(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Maps the Surface rotation constants to degrees; any other value, ROTATION_0 included,
        // gives 0.
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isInteractive is true while the device is awake and ready for input, which normally
        // means the screen is on.
        return pm.isInteractive();
    }
}
