package com.privenex.autoscroll2.perapp;

import android.content.Context;

import com.privenex.autoscroll2.db.TargetAppDB;
import com.privenex.autoscroll2.db.TargetAppEntity;
import com.privenex.autoscroll2.server.Server;
import com.privenex.taflib.helpers.LogHelper;

/**
 * Follows the foreground app: while it has its own row in TargetAppDB, the server scrolls with
 * that row's values.
 */
public class PerAppManager {
    public static String TAG = "PerAppManager";

    private final Server mServer;
    private volatile TargetAppEntity mApp;

    public PerAppManager(Context context, Server server) {
        mServer = server;
    }

    /**
     * Loads the new app's row; while activated the values are applied at once.
     */
    public void onRunningAppChanged(String packageName) {
        mApp = TargetAppDB.getApp(packageName);
        LogHelper.log(TAG, packageName + " has own values: " + isAppContext());
        if (mServer.isActivated())
            mServer.updatePrefs();
    }

    public boolean isAppContext() {
        return mApp != null;
    }

    public TargetAppEntity getApp() {
        return mApp;
    }

    public void release() {
        mApp = null;
    }
}
