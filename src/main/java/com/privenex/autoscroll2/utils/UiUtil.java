package com.privenex.autoscroll2.utils;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.privenex.autoscroll2.server.MainAccessibilityService105;

public class UiUtil {

    /**
     * From Android 12 apps may no longer close the shade by broadcast; the accessibility service
     * does it there.
     */
    @SuppressWarnings("deprecation")
    public static void closeNotificationBar(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MainAccessibilityService105 service = MainAccessibilityService105.i();
            if (service != null)
                service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE);
        } else {
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }
}
