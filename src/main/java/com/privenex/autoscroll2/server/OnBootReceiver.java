/*
 * Recovers the server through ServerManager.recover when a broadcast arrives, provided the
 * autostart-on-boot setting is on and FeatureUtil reports start conditions are met. The intent's
 * action is only logged; which broadcasts arrive depends on how the receiver is registered.
 */
package com.privenex.autoscroll2.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.privenex.autoscroll2.App;
import com.privenex.autoscroll2.utils.FeatureUtil;
import com.privenex.taflib.helpers.LogHelper;

public class OnBootReceiver extends BroadcastReceiver {
    public static String TAG =  "OnBootReceiver";
    private Context mContext;
    private final String  BOOT_ACTION = "android.intent.action.BOOT_COMPLETED";

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        LogHelper.log(TAG, "onReceive : " + intent.getAction());
        // Both conditions must hold; otherwise the broadcast is only logged.
        if (App.settings().getAutostartServerOnBoot() && FeatureUtil.hasStartConditions()) {
            recoverService();
        }
    }

    private void recoverService() {
        LogHelper.log(TAG, "recoverService");
        ServerManager.recover();
    }
}
