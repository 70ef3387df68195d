/*
 * A Capacitor bridge that exposes the call session, audio routing, permissions and push data to
 * the web layer as "AndroidCalls". Most methods forward to the AndroidCallSession singleton and
 * resolve with its fresh state. The decline, end and error paths also restore normal audio. On
 * load the plugin becomes the session's listener, so each session transition reaches JavaScript as
 * a "callEvent". The push methods work through MobileCallPush and its shared preferences.
 */
package com.melvovik.app;

import android.Manifest;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.messaging.FirebaseMessaging;

@CapacitorPlugin(
        name = "AndroidCalls",
        permissions = {
                @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO }),
                @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
        }
)
public class AndroidCallsPlugin extends Plugin implements AndroidCallSession.SessionListener {
    @Override
    public void load() {
        super.load();
        // The session keeps a single listener, so this registration replaces any earlier one.
        AndroidCallSession.getInstance().setListener(this);
        AndroidCallNotificationHelper.ensureChannel(getContext());
    }

    @PluginMethod
    public void initialize(PluginCall call) {
        AndroidCallSession.getInstance().initialize(
            call.getString("serverUrl", ""),
            call.getString("voiceServerUrl", ""),
            call.getString("token", ""),
            call.getString("userId", ""),
            call.getString("displayName", "")
        );
        call.resolve(AndroidCallSession.getInstance().getState());
    }

    @Override
    @PluginMethod
    public void checkPermissions(PluginCall call) {
        JSObject permissions = new JSObject();
        // Permission states are lower-cased, for example "granted" or "denied". Below API 33,
        // notifications need no runtime grant and are always reported as granted.
        permissions.put("microphone", getPermissionState("microphone").toString().toLowerCase());
        permissions.put(
            "notifications",
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? "granted" : getPermissionState("notifications").toString().toLowerCase()
        );
        call.resolve(permissions);
    }

    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        // From API 33 both aliases are requested together; older versions request only the
        // microphone. Either way, permissionsCallback answers the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestAllPermissions(call, "permissionsCallback");
            return;
        }
        requestPermissionForAlias("microphone", call, "permissionsCallback");
    }

    @PermissionCallback
    private void permissionsCallback(PluginCall call) {
        // Answers the original call with the same map that checkPermissions builds.
        checkPermissions(call);
    }

    @PluginMethod
    public void getState(PluginCall call) {
        call.resolve(AndroidCallSession.getInstance().getState());
    }

    @PluginMethod
    public void startOutgoingCall(PluginCall call) {
        AndroidCallSession.getInstance().startOutgoingCall(
            getContext(),
            call.getString("callId", ""),
            call.getString("channelId", ""),
            call.getString("partnerId", ""),
            call.getString("partnerName", ""),
            call.getString("partnerAvatarUrl", "")
        );
        call.resolve(AndroidCallSession.getInstance().getState());
    }

    @PluginMethod
    public void showIncomingCall(PluginCall call) {
        AndroidCallSession.getInstance().showIncomingCall(
            getContext(),
            call.getString("callId", ""),
            call.getString("channelId", ""),
            call.getString("partnerId", ""),
            call.getString("partnerName", ""),
            call.getString("partnerAvatarUrl", "")
        );
        call.resolve(AndroidCallSession.getInstance().getState());
    }

    @PluginMethod
    public void acceptIncomingCall(PluginCall call) {
        AndroidCallSession.getInstance().markAccepted(getContext());
        call.resolve(AndroidCallSession.getInstance().getState());
    }

    @PluginMethod
    public void markConnecting(PluginCall call) {
        AndroidCallSession.getInstance().markConnecting(getContext());
        call.resolve(AndroidCallSession.getInstance().getState());
    }

    @PluginMethod
    public void markConnected(PluginCall call) {
        AndroidCallSession.getInstance().markConnected(getContext());
        call.resolve(AndroidCallSession.getInstance().getState());
    }

    @PluginMethod
    public void declineIncomingCall(PluginCall call) {
        // Ends with reason "declined" unless one is passed, then restores normal audio. Both steps
        // run even with no active call, in which case end does nothing.
        AndroidCallSession.getInstance().end(getContext(), call.getString("reason", "declined"));
        AndroidAudioRouteManager.reset(getContext());
        call.resolve();
    }

    @PluginMethod
    public void endCall(PluginCall call) {
        AndroidCallSession.getInstance().end(getContext(), call.getString("reason", "ended"));
        AndroidAudioRouteManager.reset(getContext());
        call.resolve();
    }

    @PluginMethod
    public void setMicMuted(PluginCall call) {
        // The speaker flag is read from session state so that applying the new mute value leaves
        // the speaker as it was.
        boolean muted = call.getBoolean("muted", false);
        AndroidCallSession.getInstance().setMicMuted(muted);
        AndroidAudioRouteManager.apply(getContext(), AndroidCallSession.getInstance().getState().optBoolean("speakerEnabled", false), muted);
        call.resolve(AndroidCallSession.getInstance().getState());
    }

    @PluginMethod
    public void setSpeakerEnabled(PluginCall call) {
        boolean enabled = call.getBoolean("enabled", false);
        AndroidCallSession.getInstance().setSpeakerEnabled(enabled);
        AndroidAudioRouteManager.apply(
            getContext(),
            enabled,
            AndroidCallSession.getInstance().getState().optBoolean("micMuted", false)
        );
        call.resolve(AndroidCallSession.getInstance().getState());
    }

    @PluginMethod
    public void dismissIncomingUi(PluginCall call) {
        // Only the incoming activity is dismissed; both notifications are left as they are.
        AndroidIncomingCallActivity.dismissIfShown();
        call.resolve();
    }

    @PluginMethod
    public void setAudioRoute(PluginCall call) {
        // Routes audio directly without touching session state. For example, {active: true} alone
        // turns the speaker on and unmutes the microphone, while the session's speaker and mute
        // flags stay unchanged.
        boolean active = call.getBoolean("active", true);
        if (active) {
            AndroidAudioRouteManager.apply(getContext(), call.getBoolean("speaker", true), false);
        } else {
            AndroidAudioRouteManager.reset(getContext());
        }
        call.resolve();
    }

    @PluginMethod
    public void setError(PluginCall call) {
        AndroidCallSession.getInstance().setError(getContext(), call.getString("code", "error"));
        AndroidAudioRouteManager.reset(getContext());
        call.resolve(AndroidCallSession.getInstance().getState());
    }

    @PluginMethod
    public void syncPush(PluginCall call) {
        // The generation is read before the token request, so register receives the value from the
        // time syncPush was called, not from when the token arrived.
        int generation = MobileCallPush.generation;
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            // A failed token fetch rejects with fcm_token_failed. Otherwise registration is handed
            // to MobileCallPush.IO, and any exception there rejects with push_registration_failed.
            if (!task.isSuccessful()) {
                call.reject("fcm_token_failed");
                return;
            }
            MobileCallPush.IO.execute(() -> {
                try {
                    MobileCallPush.register(getContext(), call.getString("serverUrl", ""), call.getString("token", ""), call.getString("userId", ""), task.getResult(), generation, call.getBoolean("messagesEnabled", true));
                    call.resolve();
                } catch (Exception e) {
                    call.reject("push_registration_failed");
                }
            });
        });
    }

    @PluginMethod
    public void clearPush(PluginCall call) {
        MobileCallPush.clear(getContext());
        call.resolve();
    }

    @PluginMethod
    public void consumePushAccept(PluginCall call) {
        JSObject out = new JSObject();
        // Reads and then removes the stored value, so each stored accept is returned once. When
        // nothing is stored, callId is an empty string.
        out.put("callId", MobileCallPush.prefs(getContext()).getString("accept", ""));
        MobileCallPush.prefs(getContext()).edit().remove("accept").apply();
        call.resolve(out);
    }

    @PluginMethod
    public void consumeMessageOpen(PluginCall call) {
        JSObject out = new JSObject();
        // Like consumePushAccept, returns both values once and then clears them, using empty
        // strings when they are absent.
        out.put("channelId", MobileCallPush.prefs(getContext()).getString("messageChannel", ""));
        out.put("userId", MobileCallPush.prefs(getContext()).getString("messageUser", ""));
        MobileCallPush.prefs(getContext()).edit().remove("messageChannel").remove("messageUser").apply();
        call.resolve(out);
    }

    @PluginMethod
    public void requestPushPermission(PluginCall call) {
        // Below API 33 there is nothing to request, so it answers at once with the current
        // permission map.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissionForAlias("notifications", call, "permissionsCallback");
        } else {
            checkPermissions(call);
        }
    }

    @Override
    public void onStateChanged(JSObject state, String event) {
        JSObject payload = new JSObject();
        payload.put("event", event);
        payload.put("state", state);
        // Passing true retains the event until a listener consumes it when none is registered yet.
        notifyListeners("callEvent", payload, true);
    }
}
