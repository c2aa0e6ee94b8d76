package com.privenex.taflib.helpers;

import android.content.Context;

public class PackageHelper {

    /**
     * @return the first install time in milliseconds, or 0 when the package is not installed.
     */
    public static long getAppFirstInstallTime(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).firstInstallTime;
        } catch (Exception e) {
            LogHelper.logx(e);
            return 0;
        }
    }
}
