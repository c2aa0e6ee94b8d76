/*
 * Builds the server's ongoing notification from the current ServerFlags, so its text and its
 * buttons follow the ready, active or paused state. Each button is a PendingIntent that starts
 * Server with one action and with KEY_FROM_NOTIFICATION set. updateNotification posts under
 * NOTIFICATION_ID, so a newly built notification replaces the one shown.
 */
package com.privenex.autoscroll2.server;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.privenex.autoscroll2.R;

/**
 * The server's foreground notification: its state, and actions that send the server's intents.
 */
public class NotificationUtil {
    public static int NOTIFICATION_ID = 1;
    static String CHANNEL_ID = "server";

    public static Notification buildNotification(Context context) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // Creating the channel again on every build is allowed; a channel that already exists
        // keeps its importance.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.notif_channel), NotificationManager.IMPORTANCE_LOW));

        ServerFlags flags = ServerFlags.i();
        // When not activated the text is ready, whatever paused holds; when activated it is paused
        // or active.
        int state = !flags.activated() ? R.string.notif_state_ready
                : flags.paused() ? R.string.notif_state_paused : R.string.notif_state_active;

        Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(state))
                .setOngoing(true);
        // An activated session gets deactivate plus pause or resume, and otherwise only activate
        // is shown. Settings and stop follow in every state, giving four buttons when activated
        // and three when not.
        if (flags.activated()) {
            addAction(context, builder, R.string.notif_action_deactivate, Server.ACTION_DEACTIVATE);
            if (flags.paused())
                addAction(context, builder, R.string.notif_action_resume, Server.ACTION_RESUME);
            else
                addAction(context, builder, R.string.notif_action_pause, Server.ACTION_PAUSE);
        } else {
            addAction(context, builder, R.string.notif_action_activate, Server.ACTION_ACTIVATE);
        }
        addAction(context, builder, R.string.notif_action_settings, Server.ACTION_SETTINGS);
        addAction(context, builder, R.string.notif_action_stop, Server.ACTION_STOP);
        return builder.build();
    }

    private static void addAction(Context context, Notification.Builder builder, int title, String action) {
        Intent intent = new Intent(context, Server.class);
        intent.setAction(action);
        intent.putExtra(Server.KEY_FROM_NOTIFICATION, true);
        // Every action uses request code 0, yet the intents differ in their action, so each gets
        // its own PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras of an existing one, and
        // FLAG_IMMUTABLE stops the sender from filling in the intent.
        PendingIntent pi = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(new Notification.Action.Builder(null, context.getString(title), pi).build());
    }

    public static void updateNotification(Context context, Notification notification) {
        context.getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification);
    }
}
