/*
 * Gives one short vibration at the default strength, and does nothing when no vibrator service is
 * returned.
 */
package com.privenex.autoscroll2.utils;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class FeedbackUtil {
    /**
     * Length of the one-shot vibration in milliseconds.
     */
    static int VIBRATION_MS = 100;

    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null)
            vibrator.vibrate(VibrationEffect.createOneShot(VIBRATION_MS, VibrationEffect.DEFAULT_AMPLITUDE));
    }
}
