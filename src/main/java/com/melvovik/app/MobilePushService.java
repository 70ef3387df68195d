/*
 * Dispatches each push by the type in its data map. Call offers and dismissals go to
 * MobileCallPush.receive with a flag that marks a dismissal, new messages go to the message
 * notifications, and any other type is ignored.
 */
package com.melvovik.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives the call and message pushes.
 */
public class MobilePushService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String type = data.get("type");
        if ("call:incoming".equals(type) || "call:dismiss".equals(type)) {
            MobileCallPush.receive(this, data.get("callId"), "call:dismiss".equals(type));
        } else if ("message:new".equals(type)) {
            MobileMessageNotifications.show(this, message);
        }
    }
}
