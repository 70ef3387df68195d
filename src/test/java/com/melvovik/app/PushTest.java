/*
 * Tests push registration and delivery against a local MessengerServer over HTTPS. syncPush
 * registers the device and stores its keys, and clearPush revokes them. Pushes delivered to
 * MobilePushService drive incoming calls, expiry alarms, declines and message notifications. Each
 * test gets a server with users u1 and u2. callPush places a call on the server and then delivers
 * a push that holds only its id, so the caller name in the session's state shows the app read the
 * call from the server.
 */
package com.melvovik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.google.firebase.messaging.FirebaseMessaging;
import com.melvovik.server.MessengerServer;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

public class PushTest extends AppTestBase {
    private MessengerServer server;

    @Before
    public void startServer() throws Exception {
        // Makes every HTTPS connection in the process use the test server's TLS context, since
        // syncPush refuses plain http urls.
        HttpsURLConnection.setDefaultSSLSocketFactory(MessengerServer.sslContext().getSocketFactory());
        useServer(new MessengerServer());
    }

    /**
     * Stops any previous server before switching, and adds both users to each new server.
     */
    private void useServer(MessengerServer next) {
        if (server != null) server.stop();
        server = next;
        server.addUser("access-u1", "u1");
        server.addUser("access-u2", "u2");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private JSObject syncOptions() throws Exception {
        // Signs in as u1 with message pushes enabled.
        return options("serverUrl", server.url(), "token", "access-u1", "userId", "u1", "messagesEnabled", true);
    }

    private SharedPreferences keys() {
        // The app's stored push keys, including server, user and capability.
        return MobileCallPush.prefs(app);
    }

    private JSObject state() {
        return AndroidCallSession.getInstance().getState();
    }

    /** The server holds a call for the user, and its push reaches this device. */
    private void callPush(String userId, String callId, long expiresIn) throws Exception {
        // The call expires expiresIn milliseconds from now; a negative value makes it already
        // expired.
        server.placeCall(userId, new JSONObject().put("callId", callId).put("channelId", "ch1").put("callerId", "u9")
                .put("callerDisplayName", "Bob").put("callerAvatarUrl", "").put("expiresAt", System.currentTimeMillis() + expiresIn));
        push("type", "call:incoming", "callId", callId);
    }

    private void signInAndHide() throws Exception {
        resolve("AndroidCalls", "syncPush", syncOptions());
        // Pausing clears MainActivity.isVisible, so later call pushes are shown at once instead of
        // being kept.
        controller.pause();
    }

    /** Delivers a push as the system does: it starts the push service with the message. */
    private void push(String... extras) throws Exception {
        // The action and explicit class match what the push service receives from the system; the
        // extras become the message's data map.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, MobilePushService.class);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        ServiceController<MobilePushService> service = Robolectric.buildService(MobilePushService.class, intent).create().startCommand(0, 1);
        // The service stops itself once the message is handled; waiting for that makes each push
        // complete before the test goes on.
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void syncPushRegistersTheDeviceAndKeepsItsKeys() throws Exception {
        resolve("AndroidCalls", "syncPush", syncOptions());
        String capability = keys().getString("capability", "");
        // The server keys devices by the capability that the app stored.
        JSONObject device = server.devices.get(capability);
        assertEquals("u1", device.getString("user"));
        // The registered token is the one Firebase messaging gives this device.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), device.getString("token"));
        assertTrue(device.getBoolean("messagesEnabled"));
        assertEquals(server.url() + " u1", keys().getString("server", "") + " " + keys().getString("user", ""));
    }

    @Test
    public void syncPushNeedsHttps() throws Exception {
        // Same server over plain http: registration fails and nothing is stored on either side.
        JSObject answer = call("AndroidCalls", "syncPush", syncOptions().put("serverUrl", server.url().replace("https:", "http:")));
        assertEquals("push_registration_failed", answer.getJSObject("error").getString("message"));
        assertTrue(server.devices.isEmpty());
        assertFalse(keys().contains("capability"));
    }

    @Test
    public void clearPushDuringRegistrationRevokesTheNewCapability() throws Exception {
        CountDownLatch registering = new CountDownLatch(1), answer = new CountDownLatch(1);
        // The server holds the registration request until answer counts down, so clearPush runs
        // while the registration is still in flight.
        useServer(new MessengerServer() {
            @Override
            protected void handle(HttpExchange exchange) throws IOException {
                registering.countDown();
                try {
                    if (exchange.getRequestURI().getPath().equals("/api/push/android")) answer.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                super.handle(exchange);
            }
        });
        String sync = send("AndroidCalls", "syncPush", syncOptions());
        await(() -> registering.getCount() == 0);
        resolve("AndroidCalls", "clearPush", new JSObject());
        answer.countDown();
        // Waits for syncPush's own answer; whatever it says, the capability it created must end up
        // revoked and no keys kept.
        await(() -> fromNative.stream().anyMatch(m -> sync.equals(m.optString("callbackId"))));
        assertTrue(server.devices.isEmpty());
        assertFalse(keys().contains("capability"));
    }

    @Test
    public void clearPushRevokesTheDeviceAndEndsAnIncomingCall() throws Exception {
        resolve("AndroidCalls", "syncPush", syncOptions());
        resolve("AndroidCalls", "showIncomingCall", options("callId", "c1", "partnerName", "Bob"));
        // Built without an intent, since the screen reads the session and not its intent.
        AndroidIncomingCallActivity screen = Robolectric.buildActivity(AndroidIncomingCallActivity.class).setup().get();
        // clearPush ends the call, finishes the screen and clears all keys before it answers; the
        // server-side revocation completes later, hence the await.
        resolve("AndroidCalls", "clearPush", new JSObject());
        assertTrue(screen.isFinishing());
        assertEquals("idle", state().getString("status"));
        assertEquals(0, notifications().size());
        assertTrue(keys().getAll().isEmpty());
        await(server.devices::isEmpty);
    }

    @Test
    public void callPushWhileHiddenShowsTheCallUntilDismissedOrExpired() throws Exception {
        signInAndHide();
        callPush("u1", "c2", 30_000);
        assertEquals("incoming c2 Bob", state().getString("status") + " " + state().getString("callId") + " " + state().getString("partnerName"));
        assertNotNull(notifications().getNotification(AndroidCallNotificationHelper.INCOMING_NOTIFICATION_ID));
        // With the app hidden, the call shows only through the notification and no activity is
        // started.
        assertNull(shadowOf(app).getNextStartedActivity());
        // A dismiss push for the same call id ends it.
        push("type", "call:dismiss", "callId", "c2");
        assertEquals("idle", state().getString("status"));
        assertNull(notifications().getNotification(AndroidCallNotificationHelper.INCOMING_NOTIFICATION_ID));

        callPush("u1", "c3", 30_000);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The expiry alarm must trigger after 25 000 ms; firing it runs MobileCallExpiryReceiver,
        // whose dismissal is awaited on the looper.
        ShadowAlarmManager.ScheduledAlarm expiry = alarms.peekNextScheduledAlarm();
        assertTrue(expiry.getTriggerAtMs() > 25_000);
        alarms.fireAlarm(expiry);
        await(() -> "idle".equals(state().getString("status")));
    }

    @Test
    public void callPushWhileVisibleIsKeptAndShownOnResume() throws Exception {
        resolve("AndroidCalls", "syncPush", syncOptions());
        callPush("u1", "c4", 30_000);
        // While the app is visible the push leaves the session idle; resume calls
        // MobileCallPush.restore, which then shows the kept call.
        assertEquals("idle", state().getString("status"));
        controller.pause().resume();
        assertEquals("incoming c4", state().getString("status") + " " + state().getString("callId"));
    }

    @Test
    public void callPushForAnotherUserOrExpiredShowsNothing() throws Exception {
        signInAndHide();
        // A call for another user and an already expired call for u1 both show nothing.
        callPush("u2", "c5", 30_000);
        callPush("u1", "c6", -1);
        assertEquals("idle", state().getString("status"));
        assertEquals(0, notifications().size());
    }

    @Test
    public void declineOnTheScreenAfterACallPushEndsTheCallOnTheServer() throws Exception {
        signInAndHide();
        callPush("u1", "c7", 30_000);
        Notification incoming = notifications().getNotification(AndroidCallNotificationHelper.INCOMING_NOTIFICATION_ID);
        // Built from the notification's full-screen intent, as the system would start it.
        ActivityController<AndroidIncomingCallActivity> screen =
                Robolectric.buildActivity(AndroidIncomingCallActivity.class, shadowOf(incoming.fullScreenIntent).getSavedIntent()).setup();
        layout(screen.get()).getChildAt(2).performClick();
        assertEquals("idle", state().getString("status"));
        // The server records the decline after the session is already idle, so the test waits for
        // it.
        await(() -> server.declines.contains("c7"));
    }

    @Test
    public void messagePushPostsANotificationThatOpensTheChannel() throws Exception {
        resolve("AndroidCalls", "syncPush", syncOptions());
        // A message pushed for u2 is dropped because this device is signed in as u1.
        push("type", "message:new", "channelId", "ch2", "userId", "u2", "gcm.notification.title", "Bob", "gcm.notification.body", "hi");
        assertEquals(0, notifications().size());
        push("type", "message:new", "channelId", "ch2", "userId", "u1", "gcm.notification.title", "Bob", "gcm.notification.body", "hi");
        // Message notifications are tagged by channel and use the channel id's hash with the sign
        // bit cleared as the id.
        Notification message = notifications().getNotification("messages:ch2", "ch2".hashCode() & 0x7fffffff);
        assertEquals("Bob hi", message.extras.getString(Notification.EXTRA_TITLE) + " " + message.extras.getString(Notification.EXTRA_TEXT));

        // Delivering the content intent through onNewIntent lets captureOpen record the open for
        // the web side.
        controller.newIntent(shadowOf(message.contentIntent).getSavedIntent());
        JSObject open = resolve("AndroidCalls", "consumeMessageOpen", new JSObject());
        assertEquals("ch2 u1", open.getString("channelId") + " " + open.getString("userId"));
        // consumeMessageOpen returns the open once; a second read is empty.
        assertEquals("", resolve("AndroidCalls", "consumeMessageOpen", new JSObject()).getString("channelId"));
    }
}
