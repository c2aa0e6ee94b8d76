package com.privenex.autoscroll2.server;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.privenex.autoscroll2.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): the launcher intent into MainActivity on a device that has the overlay
 * permission and the accessibility service enabled and connected; the service MainActivity starts
 * is delivered to Server, whose state is then printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Host.prepare();
        Intent launcher = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        Robolectric.buildActivity(MainActivity.class, launcher).create();

        Intent started = shadowOf(Host.app()).getNextStartedService();
        Host.send(Host.createServer(), started);
        ServerFlags flags = ServerFlags.i();
        System.out.println("started=" + flags.started() + " activated=" + flags.activated() + " paused=" + flags.paused());
    }
}
