/*
 * Exercises the AndroidCalls plugin end to end through the bridge: settings and state, outgoing
 * and incoming call lifecycles, the incoming screen's buttons, audio on the AudioManager, the
 * error state, permission prompts and the telecom connection service. Results are read both from
 * the plugin's answers and from Robolectric's shadows of notifications, services, activities and
 * system managers. A listener added mid-call still receives the earlier state events, and the
 * event-list assertions rely on that.
 */
package com.melvovik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTelecomManager;

public class CallsTest extends AppTestBase {
    /**
     * Holds every call option the tests use; only the call id varies, and the avatar url is empty.
     */
    private JSObject callOptions(String callId) throws Exception {
        return options("callId", callId, "channelId", "ch1", "partnerId", "u2", "partnerName", "Ann", "partnerAvatarUrl", "");
    }

    /**
     * Collects the data.event values of messages that carry the listener's callback id, in arrival
     * order. fromNative only holds what await has already drained.
     */
    private List<String> events(String listener) throws Exception {
        List<String> events = new ArrayList<>();
        for (JSObject message : fromNative) {
            if (listener.equals(message.getString("callbackId"))) events.add(message.getJSObject("data").getString("event"));
        }
        return events;
    }

    @Test
    public void initializeKeepsTheSettingsAndLeavesTheCallIdle() throws Exception {
        resolve("AndroidCalls", "initialize", options("serverUrl", "https://s", "voiceServerUrl", "wss://v", "token", "t", "userId", "u1", "displayName", "Me"));
        JSObject state = resolve("AndroidCalls", "getState", new JSObject());
        // Joined into one string so that a single failure message shows all five settings.
        assertEquals("https://s wss://v t u1 Me", String.join(" ", state.getString("serverUrl"), state.getString("voiceServerUrl"),
                state.getString("token"), state.getString("userId"), state.getString("displayName")));
        // An idle session has an empty call id, hence the trailing space in the expected text.
        assertEquals("idle idle ", state.getString("status") + " " + state.getString("direction") + " " + state.getString("callId"));
    }

    @Test
    public void outgoingCallRingsConnectsAndEnds() throws Exception {
        resolve("AndroidCalls", "initialize", options("userId", "u1"));
        assertEquals("ringing", resolve("AndroidCalls", "startOutgoingCall", callOptions("c1")).getString("status"));
        Notification ongoing = notifications().getNotification(AndroidCallNotificationHelper.ONGOING_NOTIFICATION_ID);
        assertEquals("Ann", ongoing.extras.getString(Notification.EXTRA_TITLE));
        // startOutgoingCall asks for the call service. Robolectric only records the start, so the
        // test builds and starts the service by hand from the recorded intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AndroidCallService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) means no flags and start id 1.
        ServiceController<AndroidCallService> service = Robolectric.buildService(AndroidCallService.class, started).create().startCommand(0, 1);
        assertEquals(AndroidCallNotificationHelper.ONGOING_NOTIFICATION_ID, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("Call: ringing", shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));

        assertEquals("connecting", resolve("AndroidCalls", "markConnecting", new JSObject()).getString("status"));
        JSObject connected = resolve("AndroidCalls", "markConnected", new JSObject());
        assertEquals("connected", connected.getString("status"));
        assertTrue(connected.getLong("connectedAt") > 0);

        // The returned callback id tags every event sent to this listener.
        String listener = send("AndroidCalls", "addListener", options("eventName", "callEvent"));
        resolve("AndroidCalls", "endCall", new JSObject());
        assertEquals(0, notifications().size());
        assertEquals(AndroidCallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        JSObject state = resolve("AndroidCalls", "getState", new JSObject());
        assertEquals("idle u1 ", state.getString("status") + " " + state.getString("userId") + " " + state.getString("callId"));
        // A second endCall on an idle session must not add another ended event.
        resolve("AndroidCalls", "endCall", new JSObject());
        // retained ringing, connecting, connected; then ended once
        assertEquals(List.of("ringing", "connecting", "connected", "ended"), events(listener));
    }

    @Test
    public void incomingCallFromTheWebSideShowsTheScreenAndIsAcceptedOrDeclined() throws Exception {
        // The app is visible here: both the notification's full-screen intent and a direct
        // activity start target the incoming screen.
        assertEquals("incoming", resolve("AndroidCalls", "showIncomingCall", callOptions("c2")).getString("status"));
        Notification incoming = notifications().getNotification(AndroidCallNotificationHelper.INCOMING_NOTIFICATION_ID);
        assertEquals(AndroidIncomingCallActivity.class.getName(),
                shadowOf(incoming.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(AndroidIncomingCallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        String listener = send("AndroidCalls", "addListener", options("eventName", "callEvent"));
        // Accepting goes straight to connecting and swaps the incoming notification for the
        // ongoing one.
        assertEquals("connecting", resolve("AndroidCalls", "acceptIncomingCall", new JSObject()).getString("status"));
        assertEquals(List.of("incoming", "accepted"), events(listener));
        assertNull(notifications().getNotification(AndroidCallNotificationHelper.INCOMING_NOTIFICATION_ID));
        assertNotNull(notifications().getNotification(AndroidCallNotificationHelper.ONGOING_NOTIFICATION_ID));

        // A second incoming call on the same session, declined from the web side, leaves the
        // session idle.
        resolve("AndroidCalls", "showIncomingCall", callOptions("c3"));
        resolve("AndroidCalls", "declineIncomingCall", new JSObject());
        assertEquals("idle", resolve("AndroidCalls", "getState", new JSObject()).getString("status"));
    }

    private ActivityController<AndroidIncomingCallActivity> incomingScreen(String callId) throws Exception {
        resolve("AndroidCalls", "showIncomingCall", callOptions(callId));
        // Robolectric only records the screen's start; building the screen from the recorded
        // intent runs its onCreate against the session's current call.
        return Robolectric.buildActivity(AndroidIncomingCallActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    @Test
    public void incomingScreenAcceptKeepsTheCallIdForTheWebSideOnce() throws Exception {
        AndroidIncomingCallActivity screen = incomingScreen("c5").get();
        assertEquals("Ann", ((TextView) layout(screen).getChildAt(0)).getText().toString());
        // Child 1 is Accept; the layout order is name, Accept, Decline.
        layout(screen).getChildAt(1).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // consumePushAccept hands over the accepted call id once; the next read gives an empty id.
        assertEquals("c5", resolve("AndroidCalls", "consumePushAccept", new JSObject()).getString("callId"));
        assertEquals("", resolve("AndroidCalls", "consumePushAccept", new JSObject()).getString("callId"));
    }

    @Test
    public void incomingScreenDeclineEndsTheCallAndDismissLeavesItAlone() throws Exception {
        AndroidIncomingCallActivity screen = incomingScreen("c6").get();
        // Child 2 is Decline.
        layout(screen).getChildAt(2).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("idle", resolve("AndroidCalls", "getState", new JSObject()).getString("status"));

        screen = incomingScreen("c7").get();
        // dismissIncomingUi finishes the screen through a posted task, so the test drains the
        // looper until it finishes; the session itself stays incoming.
        resolve("AndroidCalls", "dismissIncomingUi", new JSObject());
        await(screen::isFinishing);
        assertEquals("incoming", resolve("AndroidCalls", "getState", new JSObject()).getString("status"));
    }

    @Test
    public void audioFlagsReachTheAudioManagerAndEndCallResetsThem() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        resolve("AndroidCalls", "startOutgoingCall", callOptions("c8"));
        // Mute and speaker are set one at a time; the second answer carries both flags and the
        // derived route.
        resolve("AndroidCalls", "setMicMuted", options("muted", true));
        JSObject state = resolve("AndroidCalls", "setSpeakerEnabled", options("enabled", true));
        assertTrue(state.getBool("micMuted") && state.getBool("speakerEnabled"));
        assertEquals("speaker", state.getString("audioRoute"));
        // An active call puts the audio manager in communication mode.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn() && audio.isMicrophoneMute());

        // The route call changes the device only: speaker and mute go off there.
        resolve("AndroidCalls", "setAudioRoute", options("active", true, "speaker", false));
        assertFalse(audio.isSpeakerphoneOn() || audio.isMicrophoneMute());
        // Setting the route inactive returns the device to normal mode, while the session keeps
        // its own mute and speaker flags as they were set.
        resolve("AndroidCalls", "setAudioRoute", options("active", false));
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        state = resolve("AndroidCalls", "getState", new JSObject());
        assertTrue(state.getBool("micMuted") && state.getBool("speakerEnabled"));

        // endCall resets the device's mode and speakerphone and clears the session's speaker flag.
        resolve("AndroidCalls", "setSpeakerEnabled", options("enabled", true));
        resolve("AndroidCalls", "endCall", new JSObject());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        assertFalse(resolve("AndroidCalls", "getState", new JSObject()).getBool("speakerEnabled"));
    }

    @Test
    public void setErrorKeepsTheCallUntilEndCall() throws Exception {
        resolve("AndroidCalls", "startOutgoingCall", callOptions("c9"));
        // setError keeps the call id and error code but already removes the notifications and
        // stops the service.
        JSObject state = resolve("AndroidCalls", "setError", options("code", "media_failed"));
        assertEquals("error media_failed c9", state.getString("status") + " " + state.getString("errorCode") + " " + state.getString("callId"));
        assertEquals(0, notifications().size());
        assertEquals(AndroidCallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        String listener = send("AndroidCalls", "addListener", options("eventName", "callEvent"));
        resolve("AndroidCalls", "endCall", new JSObject());
        // The error state lasts until endCall, which still emits ended.
        assertEquals(List.of("ringing", "error", "ended"), events(listener));
        assertEquals("idle", resolve("AndroidCalls", "getState", new JSObject()).getString("status"));
    }

    /**
     * Detects a new permission request by comparing, by reference, the shadow's last request with
     * the one seen before the call.
     */
    private List<String> askedFor(String method) throws Exception {
        Object before = shadowOf(activity).getLastRequestedPermission();
        send("AndroidCalls", method, new JSObject());
        await(() -> shadowOf(activity).getLastRequestedPermission() != before);
        return List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void permissionsAreAskedForAndReported() throws Exception {
        JSObject states = resolve("AndroidCalls", "checkPermissions", new JSObject());
        assertEquals("prompt prompt", states.getString("microphone") + " " + states.getString("notifications"));
        // With both permissions granted, the request methods answer at once with granted states.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        states = resolve("AndroidCalls", "requestPermissions", new JSObject());
        assertEquals("granted granted", states.getString("microphone") + " " + states.getString("notifications"));
        assertEquals("granted", resolve("AndroidCalls", "requestPushPermission", new JSObject()).getString("notifications"));

        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        // After the denial, the push request asks only for notifications, while requestPermissions
        // asks for both in any order, hence the set.
        assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS), askedFor("requestPushPermission"));
        assertEquals(Set.of(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS), Set.copyOf(askedFor("requestPermissions")));
    }

    @Test
    public void telecomGetsAnActiveIncomingAndADialingOutgoingConnection() {
        TelecomManager telecom = app.getSystemService(TelecomManager.class);
        ShadowTelecomManager shadowTelecom = shadowOf(telecom);
        // The shadow telecom manager routes new calls to this connection service instance.
        shadowTelecom.setConnectionService(Robolectric.setupService(AndroidCallConnectionService.class));
        PhoneAccountHandle account = new PhoneAccountHandle(new ComponentName(app, AndroidCallConnectionService.class), "calls");
        telecom.addNewIncomingCall(account, new Bundle());
        // Allowing the incoming call makes the service create its connection, which is active at
        // once.
        assertEquals(Connection.STATE_ACTIVE, shadowTelecom.allowIncomingCall(shadowTelecom.getOnlyIncomingCall()).getState());
        Bundle extras = new Bundle();
        extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account);
        // The extras carry the same phone account, so the outgoing call reaches this service.
        telecom.placeCall(Uri.parse("tel:100"), extras);
        // An outgoing connection starts in the dialing state.
        assertEquals(Connection.STATE_DIALING, shadowTelecom.allowOutgoingCall(shadowTelecom.getOnlyOutgoingCall()).getState());
    }
}
