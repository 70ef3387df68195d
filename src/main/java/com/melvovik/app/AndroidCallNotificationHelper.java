/*
 * Builds and posts the call notifications on a single high-importance channel, which each builder
 * creates first if it is missing. An incoming call gets a full-screen notification that opens
 * AndroidIncomingCallActivity. Once the call proceeds, showOngoingNotification posts an ongoing
 * notification that opens MainActivity and cancels the incoming one. The two fixed IDs let later
 * calls update or cancel each notification in place.
 */
package com.melvovik.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;

public final class AndroidCallNotificationHelper {
    public static final String CHANNEL_ID = "melvovik_calls";
    /**
     * AndroidCallService uses this same ID for its foreground notification, so it and
     * showOngoingNotification update one notification.
     */
    public static final int ONGOING_NOTIFICATION_ID = 3101;
    public static final int INCOMING_NOTIFICATION_ID = 3102;

    private AndroidCallNotificationHelper() {}

    public static void ensureChannel(Context context) {
        // Channels exist only from API 26, so older versions need nothing created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creation is skipped when the channel already exists, so the name, importance and
        // description set here take effect only on first creation.
        if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Calls",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Incoming and active NE Messenger calls");
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }

    public static Notification buildOngoingNotification(Context context, JSObject state) {
        ensureChannel(context);
        Intent launchIntent = new Intent(context, MainActivity.class);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 2001 differs from the incoming notification's 2002, so the two
        // PendingIntents stay separate. FLAG_UPDATE_CURRENT refreshes an existing one instead of
        // creating another.
        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                2001,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag()
        );

        // The defaults apply only when a key is absent. For example, a state without status gives
        // the text "Call: connecting".
        String partnerName = state.getString("partnerName", "Call");
        String status = state.getString("status", "connecting");
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle(partnerName)
                .setContentText("Call: " + status)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(contentIntent)
                .build();
    }

    public static void showOngoingNotification(Context context, JSObject state) {
        NotificationManagerCompat.from(context).notify(
                ONGOING_NOTIFICATION_ID,
                buildOngoingNotification(context, state)
        );
        // Cancelling the incoming notification after posting the ongoing one swaps the ringing
        // notification for the in-call one.
        NotificationManagerCompat.from(context).cancel(INCOMING_NOTIFICATION_ID);
    }

    public static void showIncomingNotification(Context context, JSObject state) {
        ensureChannel(context);
        Intent launchIntent = new Intent(context, AndroidIncomingCallActivity.class);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                2002,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag()
        );

        String partnerName = state.getString("partnerName", "Incoming call");
        // The full-screen intent reuses contentIntent, so a tap and a full-screen launch both open
        // AndroidIncomingCallActivity. setTimeoutAfter removes the notification after 30000 ms
        // unless something cancels it first.
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle(partnerName)
                .setContentText("Incoming audio call")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setAutoCancel(false)
                .setContentIntent(contentIntent)
                .setTimeoutAfter(30000L)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setFullScreenIntent(contentIntent, true)
                .build();
        NotificationManagerCompat.from(context).notify(INCOMING_NOTIFICATION_ID, notification);
    }

    /**
     * Cancels both notifications. AndroidCallSession calls this on error and on end, just before
     * stopping the call service.
     */
    public static void dismissIncomingUi(Context context) {
        NotificationManagerCompat.from(context).cancel(INCOMING_NOTIFICATION_ID);
        NotificationManagerCompat.from(context).cancel(ONGOING_NOTIFICATION_ID);
    }

    /**
     * Returns FLAG_IMMUTABLE on every API level, so neither PendingIntent can be altered when
     * fired.
     */
    private static int immutableFlag() {
        return PendingIntent.FLAG_IMMUTABLE;
    }
}
