// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the system starts it with a
// com.google.firebase.MESSAGING_EVENT intent whose extras are the message. Each message reaches
// onMessageReceived on a background thread, one at a time; the service then stops itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class FirebaseMessagingService extends Service {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public abstract void onMessageReceived(RemoteMessage message);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        RemoteMessage message = new RemoteMessage(intent.getExtras());
        worker.execute(() -> {
            onMessageReceived(message);
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }
}
