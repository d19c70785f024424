package com.att.webrtcsdk;

import android.media.AudioManager;

/**
 * Class used to contain and restore the current audio state.
 */
public final class AudioState {

    private final AudioManager audioManager;

    private int audioMode;
    private boolean isSpeakerPhoneOn;
    private boolean isMicrophoneMute;

    public AudioState(AudioManager audioManager) {
        this.audioManager = audioManager;

        // MODE_INVALID marks "never saved" so restore() leaves the mode alone if save() was not
        // called.
        audioMode = AudioManager.MODE_INVALID;
        isSpeakerPhoneOn = false;
        isMicrophoneMute = false;
    }

    /**
     * Store the current audio state.
     */
    public void save() {
        audioMode = audioManager.getMode();
        isSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        isMicrophoneMute = audioManager.isMicrophoneMute();
    }

    /**
     * Restore the old audio state.
     */
    public void restore() {
        // Each setting is written back only when it differs from the current device value.
        if (isSpeakerPhoneOn != audioManager.isSpeakerphoneOn()) {
            audioManager.setSpeakerphoneOn(isSpeakerPhoneOn);
        }

        if (isMicrophoneMute != audioManager.isMicrophoneMute()) {
            audioManager.setMicrophoneMute(isMicrophoneMute);
        }

        // Mode is restored last, after speaker and microphone settings.
        if (audioMode != AudioManager.MODE_INVALID) {
            audioManager.setMode(audioMode);
        }
    }
}
