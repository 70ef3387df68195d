package com.melvovik.app;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * The app's start: Capacitor's bridge with the app's own plugins.
 */
public class MainActivity extends BridgeActivity {
    /**
     * True while this activity is resumed; read by the call session and the call push.
     */
    public static volatile boolean isVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(AndroidCallsPlugin.class);
        registerPlugin(SystemOpenPlugin.class);
        super.onCreate(savedInstanceState);
    }

    /**
     * BridgeActivity hands the intent that created this activity here too.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        MobileMessageNotifications.captureOpen(this, intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;
        MobileCallPush.restore(this);
    }

    @Override
    public void onPause() {
        isVisible = false;
        super.onPause();
    }
}
