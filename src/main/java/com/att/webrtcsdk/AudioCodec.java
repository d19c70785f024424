/*
 * Maps each audio codec constant to the codec name string that codecToString() returns.
 */
package com.att.webrtcsdk;

/**
 * All supported WebRTC audio codecs.
 */
public enum AudioCodec {
    OPUS("opus"),
    ISAC("ISAC");

    private final String codec;

    AudioCodec(String codec) {
        this.codec = codec;
    }

    public String codecToString() {
        return codec;
    }
}
