/*
 * Opens a URL in whatever activity handles viewing it; the new-task flag lets non-activity
 * contexts start it.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentHelper {

    public static void openURL(Context context, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
