/*
 * Wraps the system AudioManager, looked up once when create runs. start puts it in communication
 * mode with the speaker off, setSpeakerphoneOn toggles the speaker during a call, and stop turns
 * the speaker off again before returning to normal mode.
 */
package com.ralrario.webRTC;

import android.content.Context;
import android.media.AudioManager;

/**
 * Routes call audio: communication mode while a call runs, normal mode and the earpiece after.
 */
public class RTCAudioManager {

    private final AudioManager audioManager;

    private RTCAudioManager(Context context) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static RTCAudioManager create(Context context) {
        return new RTCAudioManager(context);
    }

    public void start() {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(false);
    }

    public void stop() {
        // The speaker is switched off before the mode changes, so no speaker routing is left once
        // the call is over.
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    public void setSpeakerphoneOn(boolean on) {
        audioManager.setSpeakerphoneOn(on);
    }
}
