package com.privenex.autoscroll2.server;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import com.privenex.autoscroll2.App;

/**
 * Reaches the server from other parts of the app.
 */
public class ServerManager {

    /**
     * Starts the server so that it restores its last session.
     */
    public static void recover() {
        Context context = App.getContext();
        Intent intent = new Intent(context, Server.class);
        intent.setAction(Server.ACTION_RECOVER);
        context.startForegroundService(intent);
    }

    public static boolean isActivated() {
        return ServerFlags.i().activated();
    }

    /**
     * Whether the user has enabled MainAccessibilityService105 in the system's accessibility
     * settings.
     */
    public static boolean isAccessibilityServiceEnabled() {
        Context context = App.getContext();
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled == null)
            return false;
        ComponentName service = new ComponentName(context, MainAccessibilityService105.class);
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(enabled);
        for (String name : splitter) {
            if (service.equals(ComponentName.unflattenFromString(name)))
                return true;
        }
        return false;
    }
}
