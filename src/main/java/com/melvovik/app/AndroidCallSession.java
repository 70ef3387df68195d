/*
 * A process-wide singleton that holds the account settings and the single current call, and moves
 * that call through its states. Each transition rewrites the fields, updates the matching
 * notification, and starts or stops AndroidCallService. It then passes a fresh snapshot and an
 * event name to one weakly held listener. Every public method is synchronized, so transitions and
 * snapshots never interleave.
 */
package com.melvovik.app;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;

import java.lang.ref.WeakReference;

public final class AndroidCallSession {
    public interface SessionListener {
        void onStateChanged(JSObject state, String event);
    }

    private static final AndroidCallSession INSTANCE = new AndroidCallSession();

    /**
     * The listener is held weakly, so the session does not keep it alive. Once it is collected,
     * events are dropped silently.
     */
    private WeakReference<SessionListener> listenerRef = new WeakReference<>(null);

    private String serverUrl = "";
    private String voiceServerUrl = "";
    private String token = "";
    private String userId = "";
    private String displayName = "";
    private String avatarUrl = "";

    private String callId = "";
    private String channelId = "";
    private String partnerId = "";
    private String partnerName = "";
    private String partnerAvatarUrl = "";
    /**
     * direction takes idle, outgoing or incoming. status takes idle, ringing, incoming,
     * connecting, connected, error or ended, and end returns it to idle.
     */
    private String direction = "idle";
    private String status = "idle";
    private String errorCode = "";
    private String audioRoute = "default";
    private boolean micMuted = false;
    private boolean speakerEnabled = false;
    /**
     * Timestamps are wall-clock milliseconds, with 0 meaning the point was not reached. For
     * example, connectedAt stays 0 until markConnected.
     */
    private long startedAt = 0;
    private long connectedAt = 0;
    private long endedAt = 0;

    private AndroidCallSession() {}

    public static AndroidCallSession getInstance() {
        return INSTANCE;
    }

    public synchronized void setListener(SessionListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    /**
     * safe turns null arguments into empty strings, so getState never reports null for any string
     * key.
     */
    public synchronized void initialize(String serverUrl, String voiceServerUrl, String token, String userId, String displayName) {
        this.serverUrl = safe(serverUrl);
        this.voiceServerUrl = safe(voiceServerUrl);
        this.token = safe(token);
        this.userId = safe(userId);
        this.displayName = safe(displayName);
    }

    public synchronized void startOutgoingCall(
        Context context,
        String callId,
        String channelId,
        String partnerId,
        String partnerName,
        String partnerAvatarUrl
    ) {
        // Replaces whatever call data was held and resets the timing, so a new call starts with
        // startedAt = now and connectedAt = endedAt = 0.
        this.callId = safe(callId);
        this.channelId = safe(channelId);
        this.partnerId = safe(partnerId);
        this.partnerName = safe(partnerName);
        this.partnerAvatarUrl = safe(partnerAvatarUrl);
        this.direction = "outgoing";
        this.status = "ringing";
        this.errorCode = "";
        this.startedAt = System.currentTimeMillis();
        this.connectedAt = 0;
        this.endedAt = 0;
        AndroidCallNotificationHelper.showOngoingNotification(context, getState());
        startCallService(context);
        emit("ringing");
    }

    public synchronized void showIncomingCall(
        Context context,
        String callId,
        String channelId,
        String partnerId,
        String partnerName,
        String partnerAvatarUrl
    ) {
        this.callId = safe(callId);
        this.channelId = safe(channelId);
        this.partnerId = safe(partnerId);
        this.partnerName = safe(partnerName);
        this.partnerAvatarUrl = safe(partnerAvatarUrl);
        this.direction = "incoming";
        this.status = "incoming";
        this.errorCode = "";
        this.startedAt = System.currentTimeMillis();
        this.connectedAt = 0;
        this.endedAt = 0;
        // The activity is started directly only when MainActivity.isVisible is true; otherwise
        // only the notification is posted. The call service is not started until markAccepted or
        // markConnecting.
        AndroidCallNotificationHelper.showIncomingNotification(context, getState());
        if (MainActivity.isVisible) {
            launchIncomingActivity(context);
        }
        emit("incoming");
    }

    public synchronized void markConnecting(Context context) {
        this.status = "connecting";
        AndroidCallNotificationHelper.showOngoingNotification(context, getState());
        startCallService(context);
        emit("connecting");
    }

    public synchronized void markConnected(Context context) {
        this.status = "connected";
        this.connectedAt = System.currentTimeMillis();
        AndroidCallNotificationHelper.showOngoingNotification(context, getState());
        startCallService(context);
        emit("connected");
    }

    /**
     * Sets the same status as markConnecting but emits "accepted", so listeners can tell an
     * answered incoming call from an outgoing one.
     */
    public synchronized void markAccepted(Context context) {
        this.status = "connecting";
        AndroidCallNotificationHelper.showOngoingNotification(context, getState());
        startCallService(context);
        emit("accepted");
    }

    /**
     * Only records the flag and notifies listeners. AndroidCallsPlugin changes the actual audio
     * through AndroidAudioRouteManager.
     */
    public synchronized void setMicMuted(boolean muted) {
        this.micMuted = muted;
        emit("state");
    }

    public synchronized void setSpeakerEnabled(boolean enabled) {
        this.speakerEnabled = enabled;
        this.audioRoute = enabled ? "speaker" : "default";
        emit("state");
    }

    /**
     * Unlike end, this keeps the call fields, so the error stays readable. A later end still runs
     * because status is then "error", not idle.
     */
    public synchronized void setError(Context context, String code) {
        this.errorCode = safe(code);
        this.status = "error";
        AndroidCallNotificationHelper.dismissIncomingUi(context);
        stopCallService(context);
        emit("error");
    }

    public synchronized void end(Context context, String reason) {
        // Returns early when no call is active, so repeated end calls emit "ended" only once.
        if (this.status.equals("idle")) {
            return;
        }
        this.errorCode = safe(reason);
        this.status = "ended";
        this.endedAt = System.currentTimeMillis();
        AndroidCallNotificationHelper.dismissIncomingUi(context);
        stopCallService(context);
        // Listeners receive the final snapshot, with the reason in errorCode and endedAt set,
        // before resetTransientState clears it.
        emit("ended");
        resetTransientState();
    }

    /**
     * Builds a new JSObject each time, so callers may modify it without affecting the session.
     */
    public synchronized JSObject getState() {
        JSObject state = new JSObject();
        state.put("serverUrl", serverUrl);
        state.put("voiceServerUrl", voiceServerUrl);
        state.put("token", token);
        state.put("userId", userId);
        state.put("displayName", displayName);
        state.put("avatarUrl", avatarUrl);
        state.put("callId", callId);
        state.put("channelId", channelId);
        state.put("partnerId", partnerId);
        state.put("partnerName", partnerName);
        state.put("partnerAvatarUrl", partnerAvatarUrl);
        state.put("direction", direction);
        state.put("status", status);
        state.put("startedAt", startedAt);
        state.put("connectedAt", connectedAt);
        state.put("endedAt", endedAt);
        state.put("errorCode", errorCode);
        state.put("audioRoute", audioRoute);
        state.put("micMuted", micMuted);
        state.put("speakerEnabled", speakerEnabled);
        return state;
    }

    /**
     * Runs only inside synchronized methods, so the listener executes while holding the session
     * lock.
     */
    private void emit(String event) {
        SessionListener listener = listenerRef.get();
        if (listener != null) {
            listener.onStateChanged(getState(), event);
        }
    }

    private void launchIncomingActivity(Context context) {
        Intent intent = new Intent(context, AndroidIncomingCallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    private void startCallService(Context context) {
        Intent intent = new Intent(context, AndroidCallService.class);
        // From API 26, startForegroundService requires the service to call startForeground soon
        // after. AndroidCallService does this in both onCreate and onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }
    }

    private void stopCallService(Context context) {
        Intent intent = new Intent(context, AndroidCallService.class);
        context.stopService(intent);
    }

    /**
     * Clears the call fields but keeps the account fields set by initialize.
     */
    private void resetTransientState() {
        callId = "";
        channelId = "";
        partnerId = "";
        partnerName = "";
        partnerAvatarUrl = "";
        direction = "idle";
        status = "idle";
        errorCode = "";
        audioRoute = "default";
        micMuted = false;
        speakerEnabled = false;
        startedAt = 0;
        connectedAt = 0;
        endedAt = 0;
    }

    private String safe(String value) {
        return value == null ? "" : value;
    }
}
