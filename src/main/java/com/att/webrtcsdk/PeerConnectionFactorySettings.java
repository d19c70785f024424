/*
 * Holds the settings used when setting up a peer connection factory: media type, codecs, event
 * listeners, hardware acceleration, frame-rate limits and start bit rates. Instances are only made
 * through Builder. Builder sets defaults of VP8, OPUS, hardware acceleration on, and -1 for every
 * rate. -1 means "not set": DefaultVideoHandler, for example, adds a frame-rate constraint only
 * when the value is not -1. No field has a setter. However, build() passes the builder's own
 * listener list to the new object, so listeners added to that builder afterwards also appear in
 * settings it built earlier. getEventListeners returns a fresh copy on each call, so callers
 * cannot change the stored list through it.
 */
package com.att.webrtcsdk;

import java.util.LinkedList;
import java.util.List;

/**
 * Contains settings used when initializing an underlying {@link org.webrtc.PeerConnectionFactory}.
 */
public final class PeerConnectionFactorySettings {
    private final MediaType mediaType;
    private final VideoCodec videoCodec;
    private final AudioCodec audioCodec;
    /**
     * This is the same list object as the builder's; the class itself never changes it.
     */
    private final List<PeerConnectionEventListener> eventListeners;
    private final boolean attemptHardwareAcceleration;
    /**
     * -1 unless set on the builder; no check ensures that minFrameRate is at most maxFrameRate.
     */
    private final int minFrameRate;
    private final int maxFrameRate;
    /**
     * The start bit rates default to -1 and are stored without any check.
     */
    private final int videoStartBitRate;
    private final int audioStartBitRate;

    private PeerConnectionFactorySettings(MediaType mediaType, VideoCodec videoCodec, AudioCodec audioCodec, List<PeerConnectionEventListener> eventListeners, boolean attemptHardwareAcceleration, int minFrameRate, int maxFrameRate, int videoStartBitRate, int audioStartBitRate) {
        this.mediaType = mediaType;
        this.videoCodec = videoCodec;
        this.audioCodec = audioCodec;
        this.eventListeners = eventListeners;
        this.attemptHardwareAcceleration = attemptHardwareAcceleration;
        this.minFrameRate = minFrameRate;
        this.maxFrameRate = maxFrameRate;
        this.videoStartBitRate = videoStartBitRate;
        this.audioStartBitRate = audioStartBitRate;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    /**
     * With the two MediaType values, isAudioOnly and hasVideo always return opposite results,
     * unless mediaType is null, in which case both return false.
     */
    public boolean isAudioOnly() {
        return mediaType == MediaType.AUDIO;
    }

    public boolean hasVideo() {
        return mediaType == MediaType.AUDIO_VIDEO;
    }

    public VideoCodec getVideoCodec() {
        return videoCodec;
    }

    public AudioCodec getAudioCodec() {
        return audioCodec;
    }

    /**
     * Copies into a new LinkedList on each call, so adding to or removing from the result leaves
     * these settings unchanged.
     */
    public List<PeerConnectionEventListener> getEventListeners() {
        List<PeerConnectionEventListener> listeners = new LinkedList<PeerConnectionEventListener>();

        for (PeerConnectionEventListener listener : eventListeners) {
            listeners.add(listener);
        }

        return listeners;
    }

    public boolean shouldAttemptHardwareAcceleration() {
        return attemptHardwareAcceleration;
    }

    public int getMinFrameRate() {
        return minFrameRate;
    }

    public int getMaxFrameRate() {
        return maxFrameRate;
    }

    public int getVideoStartBitRate() {
        return videoStartBitRate;
    }

    public int getAudioStartBitRate() {
        return audioStartBitRate;
    }

    /**
     * Helper class for building {@link PeerConnectionFactorySettings}.
     */
    public static class Builder {
        /**
         * The media type is the only value that the caller must supply; every other field has a
         * default set in the constructor.
         */
        private final MediaType mediaType;
        private final List<PeerConnectionEventListener> eventListeners;

        private boolean attemptHardwareAcceleration;
        private VideoCodec videoCodec;
        private AudioCodec audioCodec;

        private int minFrameRate;
        private int maxFrameRate;
        private int videoStartBitRate;
        private int audioStartBitRate;

        public Builder(MediaType mediaType) {
            this.mediaType = mediaType;

            eventListeners = new LinkedList<PeerConnectionEventListener>();

            // Hardware acceleration is attempted by default, but DefaultVideoHandler only uses it
            // to choose HD when the codec is VP8.
            attemptHardwareAcceleration = true;
            videoCodec = VideoCodec.VP8;
            audioCodec = AudioCodec.OPUS;

            // -1 marks a rate as unset; any setter below replaces it with whatever value it is
            // given, unchecked.
            minFrameRate = -1;
            maxFrameRate = -1;
            audioStartBitRate = -1;
            videoStartBitRate = -1;
        }

        /**
         * Add an event listener.
         *
         * If any event is triggered, all the registered listeners associated with that event are called.
         */
        public Builder addEventListener(PeerConnectionEventListener eventListener) {
            // Duplicates are not checked, so a listener added twice appears twice in the list.
            eventListeners.add(eventListener);
            return this;
        }

        /**
         * Whether or not to attempt hardware-acceleration.
         */
        public Builder shouldAttemptHardwareAcceleration(boolean shouldAttemptHardwareAcceleration) {
            attemptHardwareAcceleration = shouldAttemptHardwareAcceleration;
            return this;
        }

        /**
         * Set the video codec.
         */
        public Builder setVideoCodec(VideoCodec videoCodec) {
            this.videoCodec = videoCodec;
            return this;
        }

        /**
         * Set the audio codec.
         */
        public Builder setAudioCodec(AudioCodec audioCodec) {
            this.audioCodec = audioCodec;
            return this;
        }

        /**
         * Set the minimum frame rate.
         */
        public Builder setMinFrameRate(int minFrameRate) {
            // Any int is accepted, including -1, which turns the minimum frame rate back to unset.
            this.minFrameRate = minFrameRate;
            return this;
        }

        /**
         * Set the maximum frame rate.
         */
        public Builder setMaxFrameRate(int maxFrameRate) {
            this.maxFrameRate = maxFrameRate;
            return this;
        }

        /**
         * Set both the minimum frame rate and the maximum frame rate.
         */
        public Builder setFrameRate(int frameRate) {
            // Chains the two setters, so setFrameRate(30) gives minFrameRate=30 and
            // maxFrameRate=30, which pins the capture to exactly 30.
            return setMinFrameRate(frameRate).setMaxFrameRate(frameRate);
        }

        /**
         * Set the start bit rate used for video.
         */
        public Builder setVideoStartBitRate(int videoStartBitRate) {
            this.videoStartBitRate = videoStartBitRate;
            return this;
        }

        /**
         * Set the start bit rate used for audio.
         */
        public Builder setAudioStartBitRate(int audioStartBitRate) {
            this.audioStartBitRate = audioStartBitRate;
            return this;
        }

        /**
         * Build a {@link PeerConnectionFactorySettings} from the provided settings.
         *
         * @return A {@link PeerConnectionFactorySettings}.
         */
        public PeerConnectionFactorySettings build() {
            // Passes the builder's eventListeners list itself instead of a copy, so the built
            // settings and this builder share that list.
            return new PeerConnectionFactorySettings(mediaType, videoCodec, audioCodec, eventListeners, attemptHardwareAcceleration, minFrameRate, maxFrameRate, videoStartBitRate, audioStartBitRate);
        }
    }
}
