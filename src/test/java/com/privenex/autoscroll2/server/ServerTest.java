/*
 * Drives the Server service through a Robolectric host and checks its replies, the shared
 * ServerFlags and the strokes the accessibility service dispatches. Each test starts from the
 * accessibility service and fresh server controller built in setUp, sends commands as intents
 * through send, or through sendForResult when it reads the KEY_RESULT boolean of the reply, and
 * moves time only with Host.advance and the idle helpers. Stroke arrays hold the start x and y at
 * indices 0 and 1, and index 3 is compared with index 1 as the end height, so s[3] < s[1] means
 * the finger moved up. Preferences are written before the command that should read them.
 */
package com.privenex.autoscroll2.server;

import static com.privenex.autoscroll2.server.Host.app;
import static com.privenex.autoscroll2.server.Host.intent;
import static com.privenex.autoscroll2.server.Host.send;
import static com.privenex.autoscroll2.server.Host.sendForResult;
import static com.privenex.autoscroll2.server.Host.strokes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.privenex.autoscroll2.R;
import com.privenex.autoscroll2.prefs.SettingsHelper;
import com.privenex.autoscroll2.widget.Widget;
import com.privenex.taflib.managers.RunningAppsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    /**
     * The service whose dispatched strokes the tests read back through Host.strokes.
     */
    MainAccessibilityService105 a11y;
    /**
     * Replaced by some tests that destroy the first server and build another, so helpers always
     * use the current field.
     */
    ServiceController<Server> server;

    @Before
    public void setUp() {
        a11y = Host.prepare();
        server = Host.createServer();
    }

    /**
     * Commits the value at once, so a command sent on the next line already sees it.
     */
    void pref(String key, String value) {
        Host.settings().putString(key, value).commit();
    }

    @Test
    public void startStopUnloadReplyAndKeepTheNotification() {
        // Start replies true, and the service counts as started but not yet activated while it
        // holds a foreground notification.
        assertTrue(sendForResult(server, Server.ACTION_START).getBoolean(Server.KEY_RESULT));
        assertTrue(sendForResult(server, Server.ACTION_IS_STARTED).getBoolean(Server.KEY_RESULT));
        assertFalse(sendForResult(server, Server.ACTION_IS_ACTIVATED).getBoolean(Server.KEY_RESULT));
        assertNotNull(shadowOf(server.get()).getLastForegroundNotification());

        // Stop both clears the started flag and ends the service on its own.
        assertTrue(sendForResult(server, Server.ACTION_STOP).getBoolean(Server.KEY_RESULT));
        assertFalse(ServerFlags.i().started());
        assertTrue(shadowOf(server.get()).isStoppedBySelf());
    }

    @Test
    public void activateScrollsFromTheStartPositionInTheSetDirection() {
        pref(SettingsHelper.KEY_PREF_SCROLL_START_POS_X, "25");
        pref(SettingsHelper.KEY_PREF_SCROLL_START_POS_Y, "60");
        send(server, intent(Server.ACTION_START));
        send(server, intent(Server.ACTION_ACTIVATE));
        Host.idleAll();

        assertTrue(ServerFlags.i().activated());
        assertTrue(Widget.i().isShowing());
        List<float[]> strokes = strokes(a11y);
        assertEquals(1, strokes.size());
        float[] s = strokes.get(0);
        // With a 320-wide area, 25 % gives x = 80 and 60 % of the 470 height gives y = 282, each
        // within one pixel.
        assertEquals(320 * 25 / 100, s[0], 1);
        assertEquals(470 * 60 / 100, s[1], 1);
        assertTrue("the finger moves up", s[3] < s[1]);

        // After the first stroke the test expects three more within these three seconds, four in
        // all.
        Host.advance(Duration.ofSeconds(3));
        assertEquals(4, strokes(a11y).size());
    }

    /**
     * Start must come before activate; idling lets the queued first stroke and the widget appear
     * before the test looks.
     */
    void activate() {
        send(server, intent(Server.ACTION_START));
        send(server, intent(Server.ACTION_ACTIVATE));
        Host.idleAll();
    }

    @Test
    public void pauseStopsTheStrokesAndResumeRestartsThem() {
        activate();
        assertTrue(sendForResult(server, Server.ACTION_PAUSE).getBoolean(Server.KEY_RESULT));
        assertTrue(sendForResult(server, Server.ACTION_IS_PAUSED).getBoolean(Server.KEY_RESULT));
        // The count before the wait, so any stroke dispatched while paused would show up as a
        // larger size.
        int strokes = strokes(a11y).size();
        Host.advance(Duration.ofSeconds(3));
        assertEquals(strokes, strokes(a11y).size());
        assertFalse(Widget.i().isShowing());

        // One second after resuming is enough for at least one new stroke.
        send(server, intent(Server.ACTION_RESUME));
        Host.advance(Duration.ofSeconds(1));
        assertTrue(strokes(a11y).size() > strokes);
        assertFalse(ServerFlags.i().paused());
    }

    @Test
    public void pauseIsRefusedUnlessResumed() {
        send(server, intent(Server.ACTION_START));
        // The server is started but never activated, so pause has nothing to act on and replies
        // false.
        assertFalse(sendForResult(server, Server.ACTION_PAUSE).getBoolean(Server.KEY_RESULT));
        assertFalse(ServerFlags.i().paused());
    }

    @Test
    public void screenOffPausesAndScreenOnResumes() {
        activate();
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.idleAll();
        assertTrue(ServerFlags.i().paused());

        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.idleAll();
        assertFalse(ServerFlags.i().paused());
        assertTrue(ServerFlags.i().activated());

        // The user's own pause stays, and so does a deactivation after it.
        send(server, intent(Server.ACTION_PAUSE));
        // A screen cycle after the user's own pause leaves it paused, unlike the automatic pause
        // above.
        screenOffAndOn();
        assertTrue(ServerFlags.i().paused());
        send(server, intent(Server.ACTION_DEACTIVATE));
        // The screen coming back on must not reactivate a session the user ended.
        screenOffAndOn();
        assertFalse(ServerFlags.i().activated());
        assertFalse(Widget.i().isShowing());
    }

    /**
     * Both broadcasts go out before a single idle, so the receivers see off then on in that order.
     */
    void screenOffAndOn() {
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.idleAll();
    }

    @Test
    public void theTimeoutEndsTheGlobalActivation() {
        pref(SettingsHelper.KEY_PREF_SCROLL_TIMEOUT, "2");
        // A forced activation needs no earlier start: it both starts the server and activates it
        // globally.
        send(server, intent(Server.ACTION_FORCE_ACTIVATE));
        Host.idleAll();
        assertTrue(ServerFlags.i().started());
        assertTrue(ServerFlags.i().globalActivation());

        // Three seconds passes the two-second timeout, which ends the activation, its global flag
        // and the widget.
        Host.advance(Duration.ofSeconds(3));
        assertFalse(ServerFlags.i().activated());
        assertFalse(ServerFlags.i().globalActivation());
        assertFalse(Widget.i().isShowing());
    }

    @Test
    public void infinitePagingOutlastsTheTimeoutWithOnePagePerDelay() {
        pref(SettingsHelper.KEY_PREF_SCROLL_TIMEOUT, "2");
        pref(SettingsHelper.KEY_PREF_PAGING_MODE, "PAGE");
        // With a start height of 90 %, one page stroke runs from y = 423 upwards.
        pref(SettingsHelper.KEY_PREF_PAGING_DELAY, "4");
        pref(SettingsHelper.KEY_PREF_SCROLL_START_POS_Y, "90");
        Host.settings().putBoolean(SettingsHelper.KEY_PREF_INFINITE_PAGING, true).commit();
        send(server, intent(Server.ACTION_START));
        send(server, intent(Server.ACTION_START_STICKY_ACTIVATION));
        // Nine seconds would end a plain activation after two, but infinite paging keeps it on and
        // gives pages at 0, 4 and 8 seconds, hence three strokes.
        Host.advance(Duration.ofSeconds(9));

        assertTrue(ServerFlags.i().activated());
        List<float[]> strokes = strokes(a11y);
        assertEquals(3, strokes.size());
        float[] s = strokes.get(0);
        // A page stroke covers four fifths of the 470 height: 376 pixels, within one.
        assertEquals(470 * 4 / 5, s[1] - s[3], 1);

        send(server, intent(Server.ACTION_STOP_STICKY_ACTIVATION));
        assertFalse(ServerFlags.i().activated());
    }

    @Test
    public void oneShotCommandsAndTheWidgetButtonsDispatchOneGestureEach() {
        activate();
        send(server, intent(Server.ACTION_PAUSE));
        int before = strokes(a11y).size();
        // A one-shot scroll is dispatched even while paused, adding exactly one stroke.
        send(server, intent(Server.ACTION_SCROLL_DOWN));
        List<float[]> strokes = strokes(a11y);
        assertEquals(before + 1, strokes.size());
        float[] down = strokes.get(before);
        assertTrue(down[3] < down[1]);

        send(server, intent(Server.ACTION_RESUME));
        // Lets the widget, hidden by the pause, be shown again before its view is looked up.
        ShadowLooper.idleMainLooper();
        // Takes the first view added to the window manager as the widget and relies on that order.
        LinearLayout widget = (LinearLayout) ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(WindowManager.class))).getViews().get(0);
        before = strokes(a11y).size();
        widget.getChildAt(4).performClick();
        float[] top = strokes(a11y).get(before);
        // Child 4 gives a downward finger move longer than half of 470, i.e. more than 235 pixels.
        assertTrue("flings towards the top", top[3] - top[1] > 470 / 2);

        // Child 8 ends the activation.
        widget.getChildAt(8).performClick();
        assertFalse(ServerFlags.i().activated());
    }

    @Test
    public void aNullIntentRecoversTheSavedSessionAsReady() {
        // Runs the same recovery once for a plain and once for a global activation.
        for (boolean globalActivation : new boolean[] {false, true}) {
            // The process died while activated: the flags stay in their preferences file.
            server.get().onDestroy();
            ServerFlags.i().setStarted(true);
            ServerFlags.i().setActivated(true);
            ServerFlags.i().setGlobalActivation(globalActivation);
            server = Host.createServer();
            // A null intent is what the system delivers when it restarts a sticky service; start
            // id 1 is the first delivery.
            server.get().onStartCommand(null, 0, 1);
            Host.idle(server.get());
            // The session comes back started but neither activated nor global, and the service
            // does not stop itself.
            assertTrue(ServerFlags.i().started());
            assertFalse(ServerFlags.i().activated());
            assertFalse(ServerFlags.i().globalActivation());
            assertFalse(shadowOf(server.get()).isStoppedBySelf());

            Notification notification = shadowOf(app().getSystemService(NotificationManager.class))
                    .getNotification(NotificationUtil.NOTIFICATION_ID);
            assertEquals("Ready", notification.extras.getString(Notification.EXTRA_TEXT));
            // A ready notification offers exactly three actions in this order.
            assertEquals(3, notification.actions.length);
            assertEquals("Activate", notification.actions[0].title.toString());
            assertEquals("Settings", notification.actions[1].title.toString());
            assertEquals("Stop", notification.actions[2].title.toString());
        }
    }

    @Test
    public void recoveryWithoutASavedSessionUnloads() {
        // With no started flag saved, recovery has nothing to restore and the service stops
        // itself.
        send(server, intent(Server.ACTION_RECOVER));
        assertFalse(ServerFlags.i().started());
        assertTrue(shadowOf(server.get()).isStoppedBySelf());
    }

    @Test
    public void bootRecoversWhenAutostartIsOn() {
        Host.settings().putBoolean(SettingsHelper.KEY_PREF_AUTOSTART_ON_BOOT, true).commit();
        // The boot receiver only queues a service start; the test reads the queued intent instead
        // of running it.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(Server.ACTION_RECOVER, started.getAction());
    }

    @Test
    public void startIsRefusedWithoutTheStartConditionsOrAConnectedService() {
        Host.grantStartConditions(false);
        // Missing start conditions refuse the start but keep the service alive.
        send(server, intent(Server.ACTION_START));
        assertFalse(ServerFlags.i().started());
        assertFalse(shadowOf(server.get()).isStoppedBySelf());

        Host.grantStartConditions(true);
        // Unbinding the accessibility service is enough to make start reply false and stop the
        // server.
        a11y.onUnbind(new Intent());
        assertFalse(sendForResult(server, Server.ACTION_START).getBoolean(Server.KEY_RESULT));
        assertFalse(ServerFlags.i().started());
        assertTrue(shadowOf(server.get()).isStoppedBySelf());
    }

    @Test
    public void activatingWithoutTheStartConditionsToastsWhatIsMissingAndUnloads() {
        send(server, intent(Server.ACTION_START));
        Host.grantStartConditions(false);
        send(server, intent(Server.ACTION_ACTIVATE));
        // Only the main looper needs to run for the refusal, the unload and the toasts.
        ShadowLooper.idleMainLooper();
        assertFalse(ServerFlags.i().started());
        assertTrue(shadowOf(server.get()).isStoppedBySelf());
        // Two toasts are shown, and the last one names the accessibility setting that is missing.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(app().getString(R.string.perm_msg_enableAccessibility), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationActionsReachTheServerAndCloseTheShade() throws Exception {
        send(server, intent(Server.ACTION_START));
        Notification notification = shadowOf(app().getSystemService(NotificationManager.class))
                .getNotification(NotificationUtil.NOTIFICATION_ID);
        Notification.Action activate = notification.actions[0];
        assertEquals(app().getString(R.string.notif_action_activate), activate.title.toString());
        // Delivers the intent saved in the action's PendingIntent straight to the server, as
        // tapping the action would.
        send(server, shadowOf(activate.actionIntent).getSavedIntent());

        assertTrue(ServerFlags.i().activated());
        // Activating from the notification also closes the shade through a global action.
        assertTrue(shadowOf(a11y).getGlobalActionsPerformed()
                .contains(AccessibilityService.GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE));
        notification = shadowOf(app().getSystemService(NotificationManager.class))
                .getNotification(NotificationUtil.NOTIFICATION_ID);
        // Once activated, the second action turns into Pause.
        assertEquals(app().getString(R.string.notif_action_pause), notification.actions[1].title.toString());
    }

    @Test
    public void aNewRotationReappliesTheScrollValues() {
        activate();
        // Landscape with rotation 90 swaps the area to 470 wide and 320 high; the configuration
        // change must be passed to the server by hand.
        RuntimeEnvironment.setQualifiers("+land");
        shadowOf(app().getSystemService(WindowManager.class).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        server.get().onConfigurationChanged(app().getResources().getConfiguration());
        Host.advance(Duration.ofSeconds(1));
        List<float[]> strokes = strokes(a11y);
        float[] s = strokes.get(strokes.size() - 1);
        // With no start position set, the test expects 50 % across (235) and 70 % down (224), each
        // within one pixel.
        assertEquals(470 * 50 / 100, s[0], 1);
        assertEquals(320 * 70 / 100, s[1], 1);
    }

    @Test
    public void aShakeStartsTheGlobalActivationWithVibrationAndToast() throws InterruptedException {
        // The shake detector is set up when the server is created, so the accelerometer and
        // preference must exist before a new server is built.
        server.get().onDestroy();
        SensorManager sensors = app().getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Host.settings().putBoolean(SettingsHelper.KEY_PREF_SHAKE_ACTIVATION, true).commit();
        server = Host.createServer();
        send(server, intent(Server.ACTION_START));

        // Four still readings with gravity on z, then after the wait one with a strong x value,
        // which the test expects to count as a shake.
        float[][] readings = {{0, 0, 9.8f}, {0, 0, 9.8f}, {0, 0, 9.8f}, {0, 0, 9.8f}};
        for (float[] reading : readings)
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, reading).build());
        Thread.sleep(1100); // the detector's throttle follows the wall clock
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{30, 0, 9.8f}).build());
        Host.idleAll();

        assertTrue(ServerFlags.i().activated());
        assertTrue(ServerFlags.i().globalActivation());
        assertTrue(shadowOf(app().getSystemService(Vibrator.class)).isVibrating());
        assertEquals(app().getString(R.string.msg_info_scrollActivated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDestroyedServerNoLongerFollowsTheSettings() {
        SensorManager sensors = app().getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Host.settings().putBoolean(SettingsHelper.KEY_PREF_SHAKE_ACTIVATION, true).commit();
        ServiceController<Server> destroyed = Host.createServer();
        send(destroyed, intent(Server.ACTION_START));
        // After destroy this server must not keep a sensor listener or react to later preference
        // changes.
        destroyed.get().onDestroy();
        // setUp's server came before the accelerometer, so it has no shake detector of its own.
        send(server, intent(Server.ACTION_START));
        // No listener left: the destroyed server removed its own and the other never had one.
        assertEquals(0, shadowOf(sensors).getListeners().size());

        // Changing a shake setting must not make the destroyed server register again.
        Host.settings().putBoolean(SettingsHelper.KEY_PREF_SHAKE_DEACTIVATION, true).commit();
        ShadowLooper.idleMainLooper();
        assertEquals(0, shadowOf(sensors).getListeners().size());
    }

    @Test
    public void theForegroundAppIsReportedOncePerChangeAndAgainAfterAReset() {
        final List<String> reported = new java.util.ArrayList<>();
        // Collects every package name the manager passes on.
        RunningAppsManager.RunningAppsListener counter = reported::add;
        RunningAppsManager.i().addListener(counter);
        report("com.example.a");
        // Reports before the start are dropped.
        assertTrue("nothing is reported before the start", reported.isEmpty());

        activate();
        report("com.example.a");
        report("com.example.a");
        report("com.example.b");
        // The repeated package is passed on only once, and a new one is passed on again.
        assertEquals(java.util.Arrays.asList("com.example.a", "com.example.b"), reported);

        send(server, intent(Server.ACTION_DEACTIVATE));
        // Deactivation clears the last package, so the same package is reported again, making
        // three.
        report("com.example.b");
        assertEquals(3, reported.size());
    }

    void report(String packageName) {
        Host.reportForegroundApp(a11y, packageName);
    }
}
