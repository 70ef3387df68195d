/*
 * Posts high-importance notifications for FCM message pushes addressed to the user stored by
 * MobileCallPush, and records which channel a tapped notification opened. show checks the push's
 * userId against that stored user and builds a MainActivity intent carrying type "message:new",
 * channelId and userId. It keeps one notification per channel. captureOpen reads that intent back,
 * saves messageChannel and messageUser when the user still matches, and removes the type extra so
 * the same intent is not handled twice.
 */
package com.melvovik.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.RemoteMessage;

// Shows FCM message notifications for the signed-in user.
final class MobileMessageNotifications {
    static final String CHANNEL = "melvovik_messages_fcm";
    static void ensureChannel(Context c) {
        // Before API 26 there are no channels and nothing is created; calling again with the same
        // id does not change an existing channel's importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager m = c.getSystemService(NotificationManager.class);
            if (m != null) m.createNotificationChannel(new NotificationChannel(CHANNEL, "Сообщения", NotificationManager.IMPORTANCE_HIGH));
        }
    }
    // Records the channel of a tapped message notification for the current
    // user and drops the typed marker from the intent.
    static void captureOpen(Context c, Intent intent) {
        if (intent == null || !"message:new".equals(intent.getStringExtra("type"))) return;
        String channel = intent.getStringExtra("channelId");
        String user = intent.getStringExtra("userId");
        // On a user mismatch nothing is stored, but the type extra is still removed below.
        if (channel != null && user != null && user.equals(MobileCallPush.prefs(c).getString("user", ""))) MobileCallPush.prefs(c).edit().putString("messageChannel", channel).putString("messageUser", user).apply();
        intent.removeExtra("type");
    }
    static void show(Context c, RemoteMessage m) {
        String user = m.getData().get("userId"), channel = m.getData().get("channelId");
        // Pushes with no user, a different user, no stored user or no channel are dropped
        // silently.
        if (user == null || !user.equals(MobileCallPush.prefs(c).getString("user", "")) || channel == null) return;
        ensureChannel(c);
        Intent open = new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Keep this a typed wake-up carrying only the channel and user.
        open.putExtra("type", "message:new").putExtra("channelId", channel).putExtra("userId", user);
        // Masking clears the sign bit so the code is non-negative; the same channel always gives
        // the same code, so FLAG_UPDATE_CURRENT refreshes the intent and the notify tag and id
        // replace that channel's previous notification.
        int request = channel.hashCode() & 0x7fffffff;
        PendingIntent pi = PendingIntent.getActivity(c, request, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        RemoteMessage.Notification n = m.getNotification();
        // A SecurityException from posting is swallowed, so the message is dropped without error.
        try {
            // Title and body come from the FCM notification part when present, otherwise fixed
            // fallback text.
            NotificationManagerCompat.from(c).notify("messages:" + channel, request, new NotificationCompat.Builder(c, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_email).setContentTitle(n != null ? n.getTitle() : "NE Messenger")
                .setContentText(n != null ? n.getBody() : "Новое сообщение").setAutoCancel(true).setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPriority(NotificationCompat.PRIORITY_HIGH).setContentIntent(pi).build());
        } catch (SecurityException ignored) {}
    }
}
