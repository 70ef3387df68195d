/*
 * Exposes a Capacitor method that hands a URL to whichever app handles ACTION_VIEW for it,
 * resolving once launched and rejecting with an error code otherwise.
 */
package com.melvovik.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Opens a URL in an external application.
@CapacitorPlugin(name = "SystemOpen")
public class SystemOpenPlugin extends Plugin {
    @PluginMethod
    public void open(PluginCall call) {
        String url = call.getString("url", "");
        // A missing key defaults to "", so absent and empty URLs both reject with invalid_url.
        if (url == null || url.isEmpty()) { call.reject("invalid_url"); return; }
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets the launch work even when getContext() is not an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (ActivityNotFoundException e) { call.reject("no_app"); }
    }
}
