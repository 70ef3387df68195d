/*
 * Switches the device between call audio and normal audio through the system AudioManager. apply
 * sets in-communication mode, the speakerphone and the microphone mute together. reset clears
 * speaker and mute first and then restores normal mode. Both return without effect when the
 * service is unavailable.
 */
package com.melvovik.app;

import android.content.Context;
import android.media.AudioManager;

public final class AndroidAudioRouteManager {
    private AndroidAudioRouteManager() {}

    public static void apply(Context context, boolean speakerEnabled, boolean micMuted) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return;
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(speakerEnabled);
        audioManager.setMicrophoneMute(micMuted);
    }

    public static void reset(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return;
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMicrophoneMute(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }
}
