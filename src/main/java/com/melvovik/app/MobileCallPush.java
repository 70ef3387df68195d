/*
 * Keeps this device's call-push credential (server, capability, user id) in private preferences
 * and uses it for HTTPS calls to the server. register posts the FCM token and stores the returned
 * capability, while clear wipes local state and deletes the device on the server. The static
 * generation counter, bumped by clear, lets register detect a logout that happened during its
 * network call. receive fetches and caches the pending call, then shows native UI and arms an
 * expiry alarm; restore, dismiss, accept and decline act on that cached "pending" entry and the
 * shared call session.
 */
package com.melvovik.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class MobileCallPush {
    /**
     * A single thread, so background deletes and declines run one at a time in the order they were
     * submitted.
     */
    static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Volatile so a bump from clear on one thread is seen by register on another; a generation
     * captured before clear no longer matches after it.
     */
    static volatile int generation;

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("ne_call_push", Context.MODE_PRIVATE);
    }

    static JSONObject request(String server, String path, String cap, String method, JSONObject body) throws Exception {
        if (!server.startsWith("https://")) throw new Exception("https_required");
        URL url = new URL(server.replaceAll("/+$", "") + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try {
            // Redirects are not followed: a 3xx response falls into the non-2xx check below and
            // throws.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(2500);
            c.setReadTimeout(2500);
            c.setRequestMethod(method);
            c.setRequestProperty("Authorization", "Bearer " + cap);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream o = c.getOutputStream()) { o.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            // Integer division maps 200 to 299 to 2; for example a 404 throws "http_404".
            if (c.getResponseCode() / 100 != 2) throw new Exception("http_" + c.getResponseCode());
            try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] b = new byte[4096]; int n;
                while ((n = in.read(b)) != -1) out.write(b, 0, n);
                // An empty or non-JSON body makes the JSONObject constructor throw, so callers get
                // an exception, not an empty object.
                return new JSONObject(out.toString("UTF-8"));
            }
        } finally { c.disconnect(); }
    }

    static void register(Context c, String server, String access, String userId, String fcmToken, int operationGeneration, boolean messagesEnabled) throws Exception {
        // Skipped entirely if clear ran after operationGeneration was taken.
        if (generation != operationGeneration) return;
        JSONObject response = request(server, "/api/push/android", access, "POST", new JSONObject().put("token", fcmToken).put("messagesEnabled", messagesEnabled));
        // A logout can arrive while this blocking registration is in flight.
        // Never resurrect its credential there; remove the untracked credential.
        if (generation != operationGeneration) {
            // The freshly issued capability is never stored and authenticates its own deletion; a
            // failure here propagates out of register.
            request(server, "/api/mobile-calls/device", response.getString("capability"), "DELETE", null);
            return;
        }
        // These three keys are what request(Context), receive and the user checks read back.
        prefs(c).edit()
            .putString("server", server)
            .putString("capability", response.getString("capability"))
            .putString("user", userId)
            .apply();
    }

    static JSONObject request(Context c, String path, String method, JSONObject body) throws Exception {
        // With nothing stored the server defaults to "", which fails the https check, so every
        // stored-credential request throws before register succeeds.
        SharedPreferences p = prefs(c); return request(p.getString("server", ""), path, p.getString("capability", ""), method, body);
    }

    // Local credentials are removed first; the server-side removal runs in the
    // background and its failure is ignored.
    static void clear(Context c) {
        // Bumped before reading prefs so an in-flight register sees the mismatch and deletes its
        // own capability.
        generation++;
        SharedPreferences p = prefs(c);
        String server = p.getString("server", ""), cap = p.getString("capability", "");
        // Server and capability were copied to locals first because the background delete runs
        // after the prefs are gone.
        p.edit().clear().commit();
        JSObject state = AndroidCallSession.getInstance().getState();
        // Only a call still ringing is ended; other statuses are left alone.
        if ("incoming".equals(state.optString("status"))) {
            AndroidCallSession.getInstance().end(c, "logout");
            AndroidCallNotificationHelper.dismissIncomingUi(c);
            AndroidIncomingCallActivity.dismissIfShown();
        }
        IO.execute(() -> { try { request(server, "/api/mobile-calls/device", cap, "DELETE", null); } catch (Exception ignored) {} });
    }

    // The pending call is fetched from the stored server with the device
    // capability, so identity and expiry come from the server rather than the
    // push payload. Dismissal never opens any UI.
    static void receive(Context context, String callId, boolean dismissal) {
        // The dismissal path makes no network request.
        if (dismissal) { dismiss(context, callId); return; }
        try {
            // Read before the blocking fetch and compared after it, so a logout (user becomes "")
            // or account switch during the fetch drops the result.
            String expectedUser = prefs(context).getString("user", "");
            JSONObject response = request(context, "/api/mobile-calls/pending", "GET", null);
            JSONObject pending = response.optJSONObject("call");
            // The server's call must match this push's callId and have an expiresAt, in epoch
            // milliseconds, still in the future.
            if (pending == null || !callId.equals(pending.optString("callId")) || pending.optLong("expiresAt") <= System.currentTimeMillis()) return;
            if (!expectedUser.equals(prefs(context).getString("user", ""))) return;
            // Cached even when the app is visible, so restore can find it later.
            prefs(context).edit().putString("pending", pending.toString()).apply();
            // While MainActivity is visible, caching is the only effect: no native UI and no
            // alarm.
            if (MainActivity.isVisible) return;
            show(context, pending);
            // When no Activity is running, native remains the single expiry and
            // decline source of truth for this specific pending call.
            PendingIntent expiry = PendingIntent.getBroadcast(context, 3103, new Intent(context, MobileCallExpiryReceiver.class).putExtra("callId", callId), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Remaining wall-clock time is converted to an elapsed-realtime delay, floored at 1
            // ms; for example expiresAt 30 000 ms ahead fires about 30 s later, even in idle mode.
            if (alarms != null) alarms.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + Math.max(1L, pending.optLong("expiresAt") - System.currentTimeMillis()), expiry);
        } catch (Exception ignored) {}
    }

    static void show(Context c, JSONObject p) {
        // FCM and resume can both observe /pending; rebuilding an expired intent
        // would revive a terminal call.
        if (p.optLong("expiresAt") <= System.currentTimeMillis()) return;
        // Missing fields are passed as "".
        AndroidCallSession.getInstance().showIncomingCall(c, p.optString("callId"), p.optString("channelId"), p.optString("callerId"), p.optString("callerDisplayName"), p.optString("callerAvatarUrl"));
    }

    // Recover the payload cached by receive() when an Activity starts after
    // the push. A callId the session already holds is skipped, so the
    // notification is not recreated.
    static void restore(Context c) {
        try {
            // With no cached entry the "{}" default gives an empty callId and nothing is shown.
            JSONObject pending = new JSONObject(prefs(c).getString("pending", "{}"));
            if (!pending.optString("callId").isEmpty() && pending.optLong("expiresAt") > System.currentTimeMillis() && !pending.optString("callId").equals(AndroidCallSession.getInstance().getState().optString("callId"))) show(c, pending);
        } catch (Exception ignored) {}
    }

    static void dismiss(Context c, String callId) {
        // The cache is removed only for the same call; a null callId throws inside this try and is
        // swallowed, leaving the cache untouched.
        try { JSONObject pending = new JSONObject(prefs(c).getString("pending", "{}")); if (callId.equals(pending.optString("callId"))) prefs(c).edit().remove("pending").apply(); } catch (Exception ignored) {}
        JSObject s = AndroidCallSession.getInstance().getState();
        // Only a ringing call with this id is ended; an active call with the same id is kept.
        if (callId != null && callId.equals(s.optString("callId")) && "incoming".equals(s.optString("status"))) {
            AndroidCallSession.getInstance().end(c, "ended");
            AndroidCallNotificationHelper.dismissIncomingUi(c);
            AndroidIncomingCallActivity.dismissIfShown();
        }
    }

    static void accept(Context context, String callId) {
        // Records the id under "accept" and nothing else: no network request and no UI change.
        prefs(context).edit().putString("accept", callId).apply();
    }

    static void decline(Context c, String callId) {
        dismiss(c, callId);
        // Sent after local dismissal using the stored capability; after a clear the prefs are
        // empty, the request throws and the exception is swallowed.
        IO.execute(() -> { try { request(c, "/api/mobile-calls/decline", "POST", new JSONObject().put("callId", callId)); } catch (Exception ignored) {} });
    }
}
