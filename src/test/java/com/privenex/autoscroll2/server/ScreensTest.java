/*
 * End-to-end Robolectric tests that drive the launcher, the permission check, Server intents, the
 * settings screen and the per-app settings screen through Host. They check the intents started,
 * the notification's text, and the strokes the accessibility service dispatched. setUp resets the
 * singletons, grants the start conditions, connects the service and creates the Server for each
 * test.
 */
package com.privenex.autoscroll2.server;

import static com.privenex.autoscroll2.server.Host.app;
import static com.privenex.autoscroll2.server.Host.intent;
import static com.privenex.autoscroll2.server.Host.send;
import static com.privenex.autoscroll2.server.Host.strokes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;

import com.privenex.autoscroll2.MainActivity;
import com.privenex.autoscroll2.R;
import com.privenex.autoscroll2.perapp.PerAppSettingsActivity;
import com.privenex.autoscroll2.prefs.SettingsHelper;
import com.privenex.autoscroll2.ui.FragmentWrapperActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class ScreensTest {
    /**
     * A package that the tests report as the foreground app.
     */
    static String READER = "com.example.reader";

    MainAccessibilityService105 a11y;
    ServiceController<Server> server;

    @Before
    public void setUp() {
        a11y = Host.prepare();
        server = Host.createServer();
    }

    @Test
    public void theLauncherStartsTheServerWhenTheStartConditionsHold() {
        // setUp granted the start conditions, so launching should start the server and open no
        // screen.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Robolectric.buildActivity(MainActivity.class, launcher).create();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(Server.ACTION_START, started.getAction());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void checkPermissionsOpensTheScreenOfEachMissingCondition() {
        // With both conditions missing, the accessibility settings must open first and then the
        // overlay permission screen for this package; getNextStartedActivity returns them in that
        // order.
        Host.grantStartConditions(false);
        Intent check = new Intent(MainActivity.ACTION_CHECK_PERMISSIONS).setPackage(app().getPackageName());
        Robolectric.buildActivity(MainActivity.class, check).create();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
        Intent overlay = shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals(Uri.parse("package:" + app().getPackageName()), overlay.getData());
        assertNull(shadowOf(app()).getNextStartedService());
    }

    /**
     * Asks the server for its settings screen, builds the activity from the intent it started, and
     * returns the preference fragment hosted in its content view.
     */
    PreferenceFragment openSettings() {
        send(server, intent(Server.ACTION_SETTINGS));
        Intent settings = shadowOf(app()).getNextStartedActivity();
        assertEquals(FragmentWrapperActivity.FRAGMENT_SETTINGS, settings.getStringExtra(FragmentWrapperActivity.KEY_FRAGMENT));
        FragmentWrapperActivity activity = Robolectric.buildActivity(FragmentWrapperActivity.class, settings).setup().get();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void aSpeedSetOnTheSettingsScreenReachesTheActiveServer() {
        send(server, intent(Server.ACTION_START));
        send(server, intent(Server.ACTION_ACTIVATE));
        PreferenceFragment settings = openSettings();

        ((EditTextPreference) settings.findPreference(SettingsHelper.KEY_PREF_SCROLL_SPEED)).setText("80");
        // Two seconds let the new speed reach the server and at least one stroke run with it.
        Host.advance(Duration.ofSeconds(2));
        List<float[]> strokes = strokes(a11y);
        float[] s = strokes.get(strokes.size() - 1);
        // A stroke goes from y to y - travel, so s[1] - s[3] is the travel, height*speed/200: with
        // the 470 px height the test expects, 470*80/200 = 188, within 1 px.
        assertEquals(470 * 80 / 200, s[1] - s[3], 1);
    }

    @Test
    public void aNewLanguageRebuildsTheNotificationInIt() {
        // Started but not activated, which is enough for the notification to exist.
        send(server, intent(Server.ACTION_START));
        PreferenceFragment settings = openSettings();

        ((ListPreference) settings.findPreference(SettingsHelper.KEY_PREF_LANGUAGE)).setValue("fr");
        Notification notification = shadowOf(app().getSystemService(NotificationManager.class))
                .getNotification(NotificationUtil.NOTIFICATION_ID);
        // The title and the first action must now be in French.
        assertEquals("Défilement auto", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Activer", notification.actions[0].title.toString());
    }

    void report(String packageName) {
        Host.reportForegroundApp(a11y, packageName);
    }

    @Test
    public void anAppScrollsWithTheValuesSavedForIt() {
        send(server, intent(Server.ACTION_START));
        send(server, intent(Server.ACTION_ACTIVATE));
        // Makes the reader the foreground app while a session runs.
        report(READER);
        send(server, intent(Server.ACTION_SETTINGS));
        Intent perApp = shadowOf(app()).getNextStartedActivity();
        // Before the reader has saved values, the settings action still opens the general settings
        // screen.
        assertEquals(FragmentWrapperActivity.class.getName(), perApp.getComponent().getClassName());

        // The per-app screen is built directly for the reader rather than from the started intent.
        perApp = new Intent(app(), PerAppSettingsActivity.class).putExtra(PerAppSettingsActivity.KEY_TARGET_APP, READER);
        PerAppSettingsActivity activity = Robolectric.buildActivity(PerAppSettingsActivity.class, perApp).setup().get();
        ((EditText) activity.findViewById(R.id.scroll_speed)).setText("100");
        ((CheckBox) activity.findViewById(R.id.paging_mode)).setChecked(false);
        activity.findViewById(R.id.save).performClick();
        // Saving closes the screen.
        assertTrue(activity.isFinishing());

        // RunningAppsManager ignores a repeat of the current package, so switching away and back
        // makes the reader count as a change again.
        report(app().getPackageName());
        report(READER);
        Host.advance(Duration.ofSeconds(2));
        List<float[]> strokes = strokes(a11y);
        float[] s = strokes.get(strokes.size() - 1);
        // Speed 100 over the 470 px height gives 470*100/200 = 235 px per stroke.
        assertEquals(470 * 100 / 200, s[1] - s[3], 1);

        send(server, intent(Server.ACTION_SETTINGS));
        perApp = shadowOf(app()).getNextStartedActivity();
        // Once the reader has saved values, the settings action opens its per-app screen instead.
        assertEquals(READER, perApp.getStringExtra(PerAppSettingsActivity.KEY_TARGET_APP));
    }
}
