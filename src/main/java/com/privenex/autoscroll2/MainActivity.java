package com.privenex.autoscroll2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.privenex.autoscroll2.server.Server;
import com.privenex.autoscroll2.server.ServerManager;
import com.privenex.autoscroll2.utils.PermissionManager;

/**
 * The launcher entry, without a screen of its own: it opens the system screen of each missing
 * start condition, or starts the server when none is missing. ACTION_CHECK_PERMISSIONS runs the
 * same check.
 */
public class MainActivity extends Activity {
    public static String ACTION_CHECK_PERMISSIONS = "autoscroll2.action.checkPermissions";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkStartConditions();
        finish();
    }

    private void checkStartConditions() {
        boolean overlay = PermissionManager.hasOverlayPermission();
        boolean accessibility = ServerManager.isAccessibilityServiceEnabled();
        if (!overlay) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        }
        if (!accessibility) {
            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        }
        if (overlay && accessibility) {
            Intent intent = new Intent(this, Server.class);
            intent.setAction(Server.ACTION_START);
            startForegroundService(intent);
        }
    }
}
