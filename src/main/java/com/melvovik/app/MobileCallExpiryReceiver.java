package com.melvovik.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The expiry alarm that MobileCallPush.receive sets for a pushed call: it dismisses that call.
 */
public class MobileCallExpiryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MobileCallPush.dismiss(context, intent.getStringExtra("callId"));
    }
}
