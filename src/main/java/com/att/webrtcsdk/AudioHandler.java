package com.att.webrtcsdk;

import android.media.AudioManager;

import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;

/**
 * This interface declares the audio related methods.
 */
public interface AudioHandler {

    /**
     * Initialize the media constraints to the provided object reference.
     */
    void initMediaConstraints(PeerConnectionFactorySettings settings, MediaConstraints outConstraints);

    /**
     * Initialize audio on the provided {@link PeerConnectionFactory}.
     */
    void initAudio(PeerConnectionFactory factory, MediaStream stream, AudioManager audioManager);

    /**
     * Stops audio transmission.
     */
    void stop();

    /**
     * Restarts audio transmission.
     */
    void restart();

    /**
     * Closes audio transmission.
     */
    void close();

    /**
     * Switches to or on the speaker device.
     */
    void speakerOn();

    /**
     * Switches to or off the speaker device.
     */
    void speakerOff();

    /**
     * Mutes the microphone.
     */
    void muteMicrophone();

    /**
     * Unmute the microphone.
     */
    void unmuteMicrophone();
}
