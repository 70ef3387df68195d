/*
 * Checks under Robolectric that the app starts with both bridge plugins, AndroidCalls and
 * SystemOpen, registered and the call session idle. It also checks that SystemOpen.open either
 * starts a viewer for a URL or rejects the call with an error message. The activity, app and
 * plugin-calling helpers come from AppTestBase.
 */
package com.melvovik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.getcapacitor.JSObject;

import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void startBringsUpTheBridgeWithBothPluginsAndAnIdleCallSession() throws Exception {
        assertNotNull(activity.getBridge().getPlugin("AndroidCalls"));
        assertNotNull(activity.getBridge().getPlugin("SystemOpen"));
        assertTrue(MainActivity.isVisible);
        JSObject state = resolve("AndroidCalls", "getState", new JSObject());
        assertEquals("idle", state.getString("status"));
        assertEquals("idle", state.getString("direction"));
        // With no call in progress, the call id comes back as an empty string rather than being
        // left out.
        assertEquals("", state.getString("callId"));
    }

    @Test
    public void systemOpenStartsAViewerOrRejects() throws Exception {
        resolve("SystemOpen", "open", options("url", "https://example.org/a"));
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("https://example.org/a", viewer.getDataString());
        assertTrue((viewer.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        assertEquals("invalid_url", call("SystemOpen", "open", options("url", "")).getJSObject("error").getString("message"));
        // From here on, Robolectric makes an activity start fail when no activity matches the
        // intent. Without this, any intent counts as started, so an unknown scheme would never
        // reach the no_app rejection.
        shadowOf(app).checkActivities(true);
        assertEquals("no_app", call("SystemOpen", "open", options("url", "nothing-opens:this")).getJSObject("error").getString("message"));
    }
}
