package com.privenex.autoscroll2.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.privenex.autoscroll2.server.ServerManager;

public class FeatureUtil {

    /**
     * The server can start only with the overlay permission and the accessibility service
     * enabled.
     */
    public static boolean hasStartConditions() {
        return PermissionManager.hasOverlayPermission() && ServerManager.isAccessibilityServiceEnabled();
    }

    /**
     * Asks the application context's sensor manager, the one ShakeDetector listens to.
     */
    public static boolean hasAccelerometerSensor(Context context) {
        SensorManager sm = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        return sm != null && sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
    }
}
