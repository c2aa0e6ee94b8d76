package com.privenex.taflib.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;

public class MarketHelper {

    /**
     * Opens the product page in the store app, or in the browser when no store app is installed.
     */
    public static void showProductPage(Context context, String packageName) {
        try {
            IntentHelper.openURL(context, "market://details?id=" + packageName);
        } catch (ActivityNotFoundException e) {
            IntentHelper.openURL(context, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }
}
