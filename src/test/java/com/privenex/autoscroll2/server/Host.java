package com.privenex.autoscroll2.server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import androidx.preference.PreferenceManager;

import com.privenex.autoscroll2.db.TargetAppDB;
import com.privenex.autoscroll2.widget.Widget;
import com.privenex.taflib.managers.RunningAppsManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the system's part for the app under Robolectric: the start conditions, the accessibility
 * service's connection, and intents delivered to Server, whose background thread is then let run.
 */
public class Host {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Robolectric keeps static fields between tests; the app's singletons start anew.
     */
    public static void resetSingletons() {
        for (Class<?> c : new Class<?>[]{ServerFlags.class, Widget.class, RunningAppsManager.class, TargetAppDB.class})
            ReflectionHelpers.setStaticField(c, "sInstance", null);
    }

    public static void grantStartConditions(boolean granted) {
        ShadowSettings.setCanDrawOverlays(granted);
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                granted ? new ComponentName(app(), MainAccessibilityService105.class).flattenToString() : "");
    }

    /**
     * A device with the start conditions granted and the accessibility service connected.
     */
    public static MainAccessibilityService105 prepare() {
        resetSingletons();
        grantStartConditions(true);
        return connectAccessibilityService();
    }

    public static MainAccessibilityService105 connectAccessibilityService() {
        MainAccessibilityService105 service = Robolectric.setupService(MainAccessibilityService105.class);
        service.onServiceConnected();
        return service;
    }

    public static ServiceController<Server> createServer() {
        return Robolectric.buildService(Server.class).create();
    }

    /**
     * Delivers the intent as the system does, then runs the queued action.
     */
    public static void send(ServiceController<Server> server, Intent intent) {
        server.withIntent(intent).startCommand(0, 1);
        idle(server.get());
    }

    public static Intent intent(String action) {
        return new Intent(app(), Server.class).setAction(action);
    }

    /**
     * Sends the action with a ResultReceiver and returns the last reply's result.
     */
    public static Bundle sendForResult(ServiceController<Server> server, String action) {
        final Bundle[] reply = new Bundle[1];
        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                reply[0] = resultData;
            }
        };
        send(server, intent(action).putExtra(Server.KEY_RECEIVER, receiver));
        ShadowLooper.idleMainLooper();
        return reply[0];
    }

    public static void idle(Server server) {
        if (server.mThread != null)
            shadowOf(server.mThread.getLooper()).idle();
    }

    /**
     * Lets the clock run in steps of a quarter second, each thread's queue running after each.
     */
    public static void advance(Duration duration) {
        for (long ms = 0; ms < duration.toMillis(); ms += 250) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(250));
            idleAll();
        }
    }

    public static void idleAll() {
        for (int pass = 0; pass < 3; pass++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive())
                    shadowOf(looper).idle();
            }
        }
    }

    /**
     * The default preferences, which the settings screen writes.
     */
    public static SharedPreferences.Editor settings() {
        return PreferenceManager.getDefaultSharedPreferences(app()).edit();
    }

    /**
     * The accessibility service sees the app's window come to the front.
     */
    public static void reportForegroundApp(MainAccessibilityService105 service, String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(packageName + ".MainActivity");
        service.onAccessibilityEvent(event);
        idleAll();
    }

    /**
     * The strokes dispatched so far, each as {fromX, fromY, toX, toY}.
     */
    public static List<float[]> strokes(MainAccessibilityService105 service) {
        List<float[]> strokes = new ArrayList<>();
        for (ShadowAccessibilityService.GestureDispatch dispatch : shadowOf(service).getGesturesDispatched()) {
            ShadowPath path = Shadow.extract(dispatch.description().getStroke(0).getPath());
            ShadowPath.Point from = path.getPoints().get(0);
            ShadowPath.Point to = path.getPoints().get(1);
            strokes.add(new float[]{from.getX(), from.getY(), to.getX(), to.getY()});
        }
        return strokes;
    }
}
