/*
 * Base for the app's Robolectric tests: each test starts MainActivity, then sends plugin calls
 * through the bridge's JavaScript interface as page script would. Answers and events come back as
 * scripts evaluated on the shadow WebView. await drains the main looper one task at a time and
 * parses each new fromNative script into the shared list, and take removes one answer by its
 * callback id. After each test the process-wide call session is ended and the visibility flag is
 * reset.
 */
package com.melvovik.app;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity and talks to its plugins as the app's JavaScript does, through Capacitor's bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Prefix of each script the bridge evaluates to deliver an answer or an event; the JSON
     * argument sits between it and the closing parenthesis.
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    Application app;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    private ShadowWebView webView;
    private String lastScript;
    /**
     * Source of callback ids; the pre-increment makes the first id of each test "1", since JUnit
     * builds a fresh instance for every test.
     */
    private int nextCallback;
    /** Every answer and event that reached the web side, in order. */
    final List<JSObject> fromNative = new ArrayList<>();

    @Before
    public void startApp() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        // Set before the activity is built, so that the bridge's WebView setup finds an installed
        // WebView package.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        app = RuntimeEnvironment.getApplication();
        // setup drives create, start and resume, so each test begins with the activity visible and
        // MainActivity.isVisible true.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = shadowOf(activity.getBridge().getWebView());
    }

    @After
    public void endCall() {
        // The call session is process-wide: the next test starts from idle.
        AndroidCallSession.getInstance().end(app, "test_over");
        MainActivity.isVisible = false;
    }

    ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    /** The incoming-call screen's caller name, Accept and Decline, in that order. */
    ViewGroup layout(AndroidIncomingCallActivity screen) {
        return (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    static JSObject options(Object... keysAndValues) throws JSONException {
        JSObject options = new JSObject();
        // Keys and values alternate; an odd count fails on the last key with an index out of
        // bounds.
        for (int i = 0; i < keysAndValues.length; i += 2) options.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return options;
    }

    /** Sends a plugin call and returns the callback id that its answers carry. */
    String send(String plugin, String method, JSObject options) {
        String callbackId = String.valueOf(++nextCallback);
        JSObject message = new JSObject();
        message.put("type", "message");
        message.put("callbackId", callbackId);
        message.put("pluginId", plugin);
        message.put("methodName", method);
        message.put("options", options);
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    /** The whole answer (success, data or error) to a plugin call. */
    JSObject call(String plugin, String method, JSObject options) throws Exception {
        String callbackId = send(plugin, method, options);
        JSObject[] answer = new JSObject[1];
        // The one-element array lets the lambda store the answer it took, since lambdas only
        // capture effectively final locals.
        await(() -> (answer[0] = take(callbackId)) != null);
        return answer[0];
    }

    /** The data of a plugin call that must succeed. */
    JSObject resolve(String plugin, String method, JSObject options) throws Exception {
        JSObject answer = call(plugin, method, options);
        assertTrue(answer.toString(), answer.getBool("success"));
        // Plugins that resolve without data yield an empty object instead of null.
        return answer.has("data") ? answer.getJSObject("data") : new JSObject();
    }

    /** Runs the main looper, collecting what reaches the web side, until the condition holds. */
    void await(BooleanSupplier condition) throws Exception {
        // Ten-second wall-clock limit. Background threads, such as network calls, may post to the
        // looper later, so the loop sleeps and drains again until the condition holds.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                // Only the most recent script can be read, so it is checked after every single
                // task; the reference comparison skips a script that is already recorded when a
                // task evaluated nothing new.
                String script = webView.getLastEvaluatedJavascript();
                if (script != lastScript && script != null && script.startsWith(FROM_NATIVE)) {
                    fromNative.add(new JSObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
                }
                lastScript = script;
            }
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out");
            Thread.sleep(5);
        }
    }

    private JSObject take(String callbackId) {
        for (JSObject message : fromNative) {
            if (callbackId.equals(message.optString("callbackId"))) {
                // The method returns right after removing, so iteration never continues over the
                // changed list.
                fromNative.remove(message);
                return message;
            }
        }
        return null;
    }
}
