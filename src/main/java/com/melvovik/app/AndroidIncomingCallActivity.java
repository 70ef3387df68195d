/*
 * Builds a plain vertical screen from the call session's current state, shows it over the lock
 * screen and turns the screen on. It shows the partner name and two buttons that pass the call id
 * to MobileCallPush as an accept or a decline. A static weak reference points at the most recently
 * created screen so that dismissIfShown can finish it from elsewhere, and onDestroy clears the
 * reference only while it still points at this instance.
 */
package com.melvovik.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import java.lang.ref.WeakReference;

/**
 * The incoming-call screen, shown over the lock screen, for the session's current call.
 */
public class AndroidIncomingCallActivity extends Activity {
    /**
     * Weak so that a finished screen can still be collected; volatile so that a write made on the
     * main thread is seen by dismissIfShown on another thread.
     */
    private static volatile WeakReference<AndroidIncomingCallActivity> shown = new WeakReference<>(null);

    /**
     * Finishes the screen that is showing, from any thread; does nothing when none is.
     */
    public static void dismissIfShown() {
        AndroidIncomingCallActivity activity = shown.get();
        // Posts finish to the activity's main thread, since callers may be on any thread.
        if (activity != null) activity.runOnUiThread(activity::finish);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        shown = new WeakReference<>(this);
        JSObject state = AndroidCallSession.getInstance().getState();
        // Read once at creation, so both buttons act on this id even if the session later moves on
        // to another call.
        String callId = state.optString("callId");

        TextView caller = new TextView(this);
        caller.setText(state.optString("partnerName"));
        Button accept = new Button(this);
        accept.setText("Accept");
        accept.setOnClickListener(v -> {
            MobileCallPush.accept(this, callId);
            // Brings the main activity forward and reuses an existing instance on top of the task
            // instead of stacking a new one.
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        });
        Button decline = new Button(this);
        decline.setText("Decline");
        decline.setOnClickListener(v -> {
            MobileCallPush.decline(this, callId);
            finish();
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(caller);
        layout.addView(accept);
        layout.addView(decline);
        setContentView(layout);
    }

    @Override
    protected void onDestroy() {
        // Clears the reference only when no newer screen has replaced it, so an older screen's
        // late destroy cannot drop the newer one.
        if (shown.get() == this) shown = new WeakReference<>(null);
        super.onDestroy();
    }
}
