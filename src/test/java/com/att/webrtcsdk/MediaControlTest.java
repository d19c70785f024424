/*
 * Checks what the default audio and video handlers do to the device during a call: AudioManager
 * mode, speaker, microphone and focus while the call runs and after it closes, a refused audio
 * focus, the capture-size constraints chosen with and without a hardware VP8 encoder, and
 * stopping, restarting and enabling tracks. startVideoCall builds a full audio-video wrapper with
 * a fake back camera. Wherever a wrapper call runs on its executor before an assertion,
 * RecordingListener.localDescription serves as a barrier.
 */
package com.att.webrtcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoRenderer;

@RunWith(RobolectricTestRunner.class)
public class MediaControlTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioManager audioManager = context.getSystemService(AudioManager.class);
    /**
     * Receives the wrapper's events; here only the close event is checked.
     */
    private final RecordingListener listener = new RecordingListener();
    private MediaStream localStream;

    /** Keeps the local stream that the wrapper hands its video handler. */
    private final DefaultVideoHandler videoHandler = new DefaultVideoHandler() {
        @Override
        public void initVideo(PeerConnectionFactory factory, VideoRenderer.Callbacks local,
                              VideoRenderer.Callbacks remote, MediaStream stream) {
            // Saved so the toggle test can inspect the very tracks the wrapper created.
            localStream = stream;
            super.initVideo(factory, local, remote, stream);
        }
    };

    private PeerConnectionWrapper startVideoCall() throws InterruptedException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registering camera 0 gives video setup a device; without it the wrapper reports that no
        // video devices were found.
        ShadowCamera.addCameraInfo(0, info);
        PeerConnectionWrapper wrapper = new PeerConnectionWrapper(
                new PeerConnectionFactorySettings.Builder(MediaType.AUDIO_VIDEO).addEventListener(listener).build(),
                new DefaultAudioHandler(), videoHandler);
        wrapper.initializePeerConnectionFactory(context, null);
        wrapper.initializePeerConnection(null, null, new PeerConnectionSettings.Builder()
                .setAudioConstraints(new MediaConstraints())
                .setVideoConstraints(new MediaConstraints())
                .build(), audioManager);
        // Waits for the queued setup to finish before the caller asserts on audio state.
        RecordingListener.localDescription(wrapper);
        return wrapper;
    }

    /**
     * Runs the handler's constraint setup directly, with no wrapper, and flattens the mandatory
     * pairs to key=value strings in the order they were added, so tests can compare exact lists.
     */
    private static List<String> constraints(PeerConnectionFactorySettings settings) {
        MediaConstraints constraints = new MediaConstraints();
        new DefaultVideoHandler().initMediaConstraints(settings, constraints);
        List<String> pairs = new ArrayList<>();
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            pairs.add(pair.getKey() + "=" + pair.getValue());
        }
        return pairs;
    }

    @Test
    public void audioControlsAndStateRestoredOnClose() throws Exception {
        // The starting state is the opposite of what a call sets, so both the change on start and
        // the restore on close are visible: normal mode, speaker off and microphone muted all come
        // back after close.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMicrophoneMute(true);
        PeerConnectionWrapper wrapper = startVideoCall();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertTrue(audioManager.isSpeakerphoneOn());
        assertFalse(audioManager.isMicrophoneMute());
        assertEquals(AudioManager.STREAM_VOICE_CALL, shadowOf(audioManager).getLastAudioFocusRequest().streamType);

        // These controls run on the wrapper's executor, so the barrier is needed before the
        // asserts below.
        wrapper.muteMicroPhone();
        wrapper.speakerOff();
        RecordingListener.localDescription(wrapper);
        assertTrue(audioManager.isMicrophoneMute());
        assertFalse(audioManager.isSpeakerphoneOn());
        wrapper.unmuteMicroPhone();
        wrapper.speakerOn();
        RecordingListener.localDescription(wrapper);
        assertFalse(audioManager.isMicrophoneMute());
        assertTrue(audioManager.isSpeakerphoneOn());

        wrapper.close();
        // The restore is checked only after the closed event, which marks the end of close.
        listener.expect("closed");
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        assertFalse(audioManager.isSpeakerphoneOn());
        assertTrue(audioManager.isMicrophoneMute());
    }

    @Test
    public void refusedAudioFocusAddsNoTrack() {
        // The next focus request fails, and initAudio must then throw without having added an
        // audio track.
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        DefaultAudioHandler audioHandler = new DefaultAudioHandler();
        audioHandler.initMediaConstraints(null, new MediaConstraints());
        PeerConnectionFactory factory = new PeerConnectionFactory();
        MediaStream stream = factory.createLocalMediaStream("ARDAMS");
        try {
            audioHandler.initAudio(factory, stream, audioManager);
            fail("focus refused but audio started");
        } catch (RuntimeException expected) {
            assertTrue(stream.audioTracks.isEmpty());
        }
    }

    @Test
    public void videoIsVgaWithoutHardwareEncoder() {
        // No frame rate constraint unless one is set.
        assertEquals(List.of("minWidth=640", "maxWidth=640", "minHeight=480", "maxHeight=480"),
                constraints(new PeerConnectionFactorySettings.Builder(MediaType.AUDIO_VIDEO).build()));
    }

    @Test
    public void videoIsHdOnlyWithHardwareVp8() {
        // Registers a hardware-accelerated VP8 encoder at 1280 by 720, the condition under which
        // HD is chosen.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("vp8.hw.encoder").setIsEncoder(true).setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/x-vnd.on2.vp8", 1280, 720))
                        .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .setIsEncoder(true).build())
                .build());
        PeerConnectionFactorySettings.Builder vp8 = new PeerConnectionFactorySettings.Builder(MediaType.AUDIO_VIDEO);
        // With the encoder and a frame rate of 30, the list is HD followed by min and max frame
        // rate 30, in that order.
        assertEquals(List.of("minWidth=1280", "maxWidth=1280", "minHeight=720", "maxHeight=720",
                "minFrameRate=30", "maxFrameRate=30"), constraints(vp8.setFrameRate(30).build()));
        // The builder is reused, so the frame rate stays at 30; turning hardware acceleration off
        // on its own drops back to VGA.
        assertTrue(constraints(vp8.shouldAttemptHardwareAcceleration(false).build()).contains("maxWidth=640"));
        // Asking for VP9 also gives VGA, even though a VP8 hardware encoder exists.
        assertTrue(constraints(new PeerConnectionFactorySettings.Builder(MediaType.AUDIO_VIDEO)
                .setVideoCodec(VideoCodec.VP9).build()).contains("maxWidth=640"));
    }

    @Test
    public void videoStopRestartAlternateAndTracksToggle() throws Exception {
        PeerConnectionWrapper wrapper = startVideoCall();
        // A second stop while already stopped must do no harm and leave video stopped.
        wrapper.stop();
        wrapper.stop();
        RecordingListener.localDescription(wrapper);
        assertTrue(videoHandler.isVideoStopped());
        wrapper.restart();
        RecordingListener.localDescription(wrapper);
        assertFalse(videoHandler.isVideoStopped());

        // Disabling both tracks and then re-enabling video alone must leave audio disabled; these
        // are checked straight after the calls, with no barrier in between.
        wrapper.streamsEnableDisable(false);
        assertFalse(localStream.audioTracks.get(0).enabled());
        assertFalse(localStream.videoTracks.get(0).enabled());
        wrapper.videoEnableDisable(true);
        assertTrue(localStream.videoTracks.get(0).enabled());
        assertFalse(localStream.audioTracks.get(0).enabled());
        wrapper.close();
    }
}
