/*
 * Accessibility service that, while the server flags report started, subscribes only to window
 * state changes and forwards the package and class name of each new window to RunningAppsManager
 * on a background HandlerThread. onServiceConnected publishes the instance through a static field,
 * builds the handlers and applies the event filter; other code calls onServerStateChanged to
 * reapply the filter after the started state changes. onUnbind and onDestroy both call release,
 * which stops the handlers and thread and clears the static instance, so whichever runs second
 * does nothing.
 */
package com.privenex.autoscroll2.server;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.accessibility.AccessibilityEvent;

import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.managers.RunningAppsManager;

public class MainAccessibilityService105 extends AccessibilityService {

    public static String TAG = "MainAccessibilityService105";
    /**
     * Set in onServiceConnected and cleared in release; null whenever the service is not
     * connected, so callers of i() must handle null.
     */
    private static MainAccessibilityService105 sInstance = null;
    //----------------
    // attributes
    //----------------
    private Context mContext;
    /**
     * These are assigned in init, which runs only from onServiceConnected, so they are null before
     * connection.
     */
    protected volatile Handler mAsyncHandler;
    protected volatile Handler mUiHandler;
    protected volatile HandlerThread mThread;
    String dummy = "lj584465jhg465hlkj";

    @Override
    public void onCreate() {
        LogHelper.log(TAG, "onCreate");
        mContext = getApplicationContext();
    }

    /**
     * Events are processed on a dedicated HandlerThread so work triggered by them stays off the
     * callback thread.
     */
    private void init() {
        // async handler
        mThread = new HandlerThread("");
        mThread.start();
        mAsyncHandler = new Handler(mThread.getLooper());
        // ui handler
        mUiHandler = new Handler();
        updateServiceInfo();
    }


    /*-----------------
     * static accessors
     * -----------------*/
    public static void onServerStateChanged() {
        LogHelper.log(TAG, "onServerStateChanged");
        // Does nothing when the service is not connected; the filter is then applied on the next
        // connection.
        if (sInstance != null)
            sInstance.updateServiceInfo();
    }

    public static MainAccessibilityService105 i() {
        return sInstance;
    }


    public void reset() {
        updateServiceInfo();
    }


    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        LogHelper.log(TAG, "onServiceConnected");
        // The instance is published before init so onServerStateChanged can reach it.
        sInstance = this;
        init();
        if (dummy != null)
            dummy = null;
    }


    @Override
    public void onAccessibilityEvent(final AccessibilityEvent event) {

        LogHelper.log(TAG, "onAccessibilityEvent " + getEventType(event));
        if (event == null) return;
        try {
            // Events are dropped when the server is not started, even if the filter still includes
            // them from an earlier state.
            if (ServerFlags.i().started() == false) return;

            final int eventType = event.getEventType();


            // The needed fields are read here so the posted task does not touch the event object
            // after this callback returns.
            final CharSequence packageName = event.getPackageName();
            final CharSequence className = event.getClassName();
            mAsyncHandler.post(new Runnable() {
                @Override
                public void run() {
                    processAccessibilityEvent(eventType, packageName, className);
                }
            });
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }


    /**
     * Produces a readable name only for the log line; unlisted types map to "default".
     */
    private String getEventType(AccessibilityEvent event) {
        String res = "";
        switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_TOUCH_INTERACTION_START:
                res = "TYPE_TOUCH_INTERACTION_START";
                break;
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                res = "TYPE_WINDOW_STATE_CHANGED";
                break;
            case AccessibilityEvent.TYPE_VIEW_SCROLLED:
                res = "TYPE_VIEW_SCROLLED";
                break;
            case AccessibilityEvent.TYPE_TOUCH_INTERACTION_END:
                res = "TYPE_TOUCH_INTERACTION_END";
                break;

            case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED:
                res = "TYPE_VIEW_LONG_CLICKED";
                break;
            case AccessibilityEvent.TYPE_GESTURE_DETECTION_END:
                res = "TYPE_GESTURE_DETECTION_END";
                break;
            case AccessibilityEvent.TYPE_VIEW_SELECTED:
                res = "TYPE_VIEW_SELECTED";
                break;
            case AccessibilityEvent.TYPE_GESTURE_DETECTION_START:
                res = "TYPE_GESTURE_DETECTION_START";
                break;
            case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
                res = "TYPE_NOTIFICATION_STATE_CHANGED";
                break;
            case AccessibilityEvent.TYPE_VIEW_FOCUSED:
                res = "TYPE_VIEW_FOCUSED";
                break;
            default:
                res = "default";
                break;
        }

        return res;
    }


    @Override
    public void onInterrupt() {
        LogHelper.log(TAG, "onInterrupt");

    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogHelper.log(TAG, "onUnbind");
        // Handlers and thread are released before the system unbinds the service.
        release();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        LogHelper.log(TAG, "onDestroy");
        super.onDestroy();
        // Skips release when onUnbind has already cleared the instance.
        if (sInstance != null) {
            release();
        }
    }

    private void updateServiceInfo() {
        LogHelper.log(TAG, "updateServiceInfo ");

        // getServiceInfo can return null, for example before the service is connected, in which
        // case nothing changes.
        AccessibilityServiceInfo info = getServiceInfo();
        if (info == null) return;
        // Clearing both fields first means a stopped server leaves the service subscribed to no
        // events.
        info.eventTypes = 0;
        info.flags = 0;


        if (ServerFlags.i().started()) {
            // get just the window changes
            info.eventTypes |= AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        }



        setServiceInfo(info);
    }


    private void processAccessibilityEvent(int eventType
            , CharSequence packageName, CharSequence className) {
        LogHelper.log(TAG, "processAccessibilityEvent  ");

        switch (eventType) {
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                // Both names are needed to identify the running app, so events missing either are
                // ignored.
                if (packageName == null || className == null) return;
                RunningAppsManager.i().updateCurrentRunningApp(packageName.toString()
                        , className.toString());
                break;
        }
    }


    private void release() {
        if (sInstance != null) {
            // Queues are cleared and the looper stopped before the instance is nulled, and the
            // null instance makes a repeated call skip this block.
            mUiHandler.removeCallbacksAndMessages(null);
            mAsyncHandler.removeCallbacksAndMessages(null);
            mThread.getLooper().quit();
            sInstance = null;
        }
    }
}
