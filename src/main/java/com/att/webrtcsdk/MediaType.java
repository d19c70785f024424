package com.att.webrtcsdk;

/**
 * Defines the supported media stream setups.
 */
public enum MediaType {
    /**
     * AUDIO makes an audio-only call; AUDIO_VIDEO also adds the camera video track.
     */
    AUDIO,
    AUDIO_VIDEO;
}
