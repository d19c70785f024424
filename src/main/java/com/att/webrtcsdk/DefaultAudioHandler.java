/*
 * Sets up the device for a voice call and adds one local audio track to a media stream.
 * initMediaConstraints must run first: it stores the constraints object, and initAudio does
 * nothing while that is still null. initAudio then saves the current AudioManager state, asks for
 * transient voice-call audio focus, switches to communication mode, unmutes the microphone and
 * turns the speaker on. Only after that does it create the audio source and track. close() puts
 * back the saved state and gives up focus. The speaker and mute methods use the AudioManager that
 * initAudio sets, so they need initAudio to have run.
 */
package com.att.webrtcsdk;

import android.media.AudioManager;
import android.util.Log;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;

/**
 * Default implementation of the {@link AudioHandler} interface. Audio constraints from
 * {@link PeerConnectionFactorySettings} are applied.
 */
public class DefaultAudioHandler implements AudioHandler {
    private static final String TAG = "AudioHandler";

    /**
     * Null until initMediaConstraints runs; initAudio treats null as "not initialized yet" and
     * returns early.
     */
    private MediaConstraints audioConstraints;
    private AudioManager audioManager;
    /**
     * Holds the device settings captured before this handler changes them, so that close() can put
     * them back.
     */
    private AudioState audioState;

    private void initAudioManager(AudioManager manager) {
        Log.d(TAG, "initAudioManager()");

        audioManager = manager;
        audioState = new AudioState(audioManager);
        // The save must come before any of the changes below; otherwise restore() would bring back
        // the in-call settings rather than the user's own.
        audioState.save();

        // Request audio focus before making any device switch.
        int ret = audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        // A denied request throws out of initAudio after the state was saved but before the mode
        // changes, so no audio track is added to the stream.
        if (ret != AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
            String msg = "Audio focus request not granted.";

            Log.e(TAG, msg);
            throw new RuntimeException(msg);
        }

        // Put the AudioManager into MODE_IN_COMMUNICATION before turning on speaker mode.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (audioManager.isMicrophoneMute()) {
            audioManager.setMicrophoneMute(false);
        }

        // speakerOn() uses the audioManager field, which was assigned above, so this call must
        // stay after that assignment.
        speakerOn();
    }

    public DefaultAudioHandler() {
        audioConstraints = null;
        audioManager = null;
        audioState = null;
    }

    /**
     * Applies audio media constraints from {@link PeerConnectionFactorySettings}
     */
    @Override
    public void initMediaConstraints(PeerConnectionFactorySettings factorySettings, MediaConstraints outConstraints) {
        // The caller's object is kept by reference and is not changed here, so any entries added
        // to it later are still seen when initAudio creates the source.
        audioConstraints = outConstraints;
    }

    /**
     * Default audio initialization routine.
     */
    @Override
    public void initAudio(PeerConnectionFactory factory, MediaStream stream, AudioManager audioManager) {
        if (audioConstraints == null) {
            Log.e(TAG, "initMediaConstraints() must first be called.");
            return;
        }

        initAudioManager(audioManager);

        AudioSource source = factory.createAudioSource(audioConstraints);
        AudioTrack audio = factory.createAudioTrack("ARDAMSa0", source);

        stream.addTrack(audio);
    }

    @Override
    public void stop() { }

    @Override
    public void restart() { }

    @Override
    public void close() {
        // Both checks let close() run even if initAudio was never called or returned early.
        if (audioState != null) {
            audioState.restore();
        }

        if (audioManager != null) {
            audioManager.abandonAudioFocus(null);
        }
    }

    @Override
    public void speakerOn() {
        // Checking the current state first means a call while the speaker is already on leaves the
        // AudioManager untouched.
        if (!audioManager.isSpeakerphoneOn()) {
            audioManager.setSpeakerphoneOn(true);
        }
    }

    @Override
    public void speakerOff() {
        if (audioManager.isSpeakerphoneOn()) {
            audioManager.setSpeakerphoneOn(false);
        }
    }

    @Override
    public void muteMicrophone() {
        // Unlike the speaker methods, muting sets the value every time without reading the current
        // state.
        audioManager.setMicrophoneMute(true);
    }

    @Override
    public void unmuteMicrophone() {
        audioManager.setMicrophoneMute(false);
    }
}
