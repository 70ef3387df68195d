/*
 * A foreground service that keeps the ongoing-call notification up, building it from the session's
 * current state. Both creation and each start command call goForeground. goForeground tries the
 * most specific foreground type the API level allows and falls back to plainer calls. Binding is
 * refused, so the service is driven only by start and stop intents.
 */
package com.melvovik.app;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

public class AndroidCallService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        goForeground();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        goForeground();
        // START_STICKY asks the system to recreate the service after it is killed. The intent may
        // then be null, which is harmless because it is never read.
        return START_STICKY;
    }

    private void goForeground() {
        Notification notification = AndroidCallNotificationHelper.buildOngoingNotification(
                this,
                AndroidCallSession.getInstance().getState()
        );
        // On API 30 and above, phone-call plus microphone types are tried first. If that throws,
        // API 29 and above retries with phone-call alone, then the untyped call is tried. If even
        // that throws, the service stops itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                startForeground(
                        AndroidCallNotificationHelper.ONGOING_NOTIFICATION_ID,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                );
                return;
            } catch (RuntimeException ignored) {}
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                startForeground(
                        AndroidCallNotificationHelper.ONGOING_NOTIFICATION_ID,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
                );
                return;
            } catch (RuntimeException ignored) {}
        }
        try {
            startForeground(AndroidCallNotificationHelper.ONGOING_NOTIFICATION_ID, notification);
        } catch (RuntimeException ignored) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        stopForeground(Service.STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
