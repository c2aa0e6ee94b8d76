/*
 * Shows a short toast or a long toast from a string resource or plain text; every variant goes
 * through one private method that posts the toast to the main looper.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts that may be asked for from any thread; they are shown on the main thread.
 */
public class MsgHelper {

    public static void toastFast(Context context, int resId) {
        toast(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    public static void toastSlow(Context context, int resId) {
        toastSlow(context, context.getString(resId));
    }

    public static void toastSlow(Context context, String msg) {
        toast(context, msg, Toast.LENGTH_LONG);
    }

    private static void toast(final Context context, final String msg, final int duration) {
        // A handler on the main looper is made on each call, so a thread without a looper can
        // still ask for a toast; resource text is looked up before posting.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, duration).show();
            }
        });
    }
}
