/*
 * Runs two wrappers in one process as caller and callee, and checks the offer-answer exchange,
 * codec rewriting of descriptions, video rendering, setup errors and the observer's stream checks.
 * start builds a wrapper and sets up its factory and peer connection with fixed renderers and
 * empty constraints. Each RecordingListener then lets a test wait for events in the order the
 * wrapper's executor sends them. Descriptions pass between the two wrappers by hand, so no
 * signalling server is involved.
 */
package com.att.webrtcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.webrtc.LooperExecutor;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.VideoRenderer;

@RunWith(RobolectricTestRunner.class)
public class PeerConnectionWrapperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioManager audioManager = context.getSystemService(AudioManager.class);
    /**
     * Empty renderer callbacks, kept only so their identity can be compared with the renderer
     * attached to a remote track.
     */
    private final VideoRenderer.Callbacks localRender = new VideoRenderer.Callbacks() { };
    private final VideoRenderer.Callbacks remoteRender = new VideoRenderer.Callbacks() { };

    private PeerConnectionWrapper start(PeerConnectionFactorySettings factorySettings) {
        PeerConnectionWrapper wrapper = new PeerConnectionWrapper(factorySettings);
        wrapper.initializePeerConnectionFactory(context, null);
        wrapper.initializePeerConnection(localRender, remoteRender, new PeerConnectionSettings.Builder()
                .setAudioConstraints(new MediaConstraints())
                .setVideoConstraints(new MediaConstraints())
                .build(), audioManager);
        return wrapper;
    }

    /**
     * Camera index 0 facing front is enough for video setup to find a device;
     * setupErrorsReachListeners does not call it, in order to get the no-device error.
     */
    private static void addFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
    }

    @Test
    public void audioOfferIsAnsweredAndClosed() throws Exception {
        RecordingListener caller = new RecordingListener();
        RecordingListener callee = new RecordingListener();
        PeerConnectionWrapper offerer = start(new PeerConnectionFactorySettings.Builder(MediaType.AUDIO)
                .setAudioCodec(AudioCodec.ISAC).addEventListener(caller).build());
        PeerConnectionWrapper answerer = start(new PeerConnectionFactorySettings.Builder(MediaType.AUDIO)
                .addEventListener(callee).build());

        offerer.createOffer();
        caller.expect("created");
        caller.expect("set local=true remote=false");
        // After the two expected events, the barrier returns the offer as the wrapper's local
        // description.
        SessionDescription offer = RecordingListener.localDescription(offerer);
        assertEquals(SessionDescription.Type.OFFER, offer.type);
        // The codec preference is applied before the description is set.
        assertTrue(offer.description.contains("m=audio 9 UDP/TLS/RTP/SAVPF 103 111\r\n"));
        assertFalse(SdpTransformer.containsVideo(offer.description));

        answerer.setRemoteDescription(offer);
        callee.expect("set local=false remote=true");
        answerer.createAnswer();
        callee.expect("created");
        callee.expect("set local=true remote=true");
        SessionDescription answer = RecordingListener.localDescription(answerer);
        assertEquals(SessionDescription.Type.ANSWER, answer.type);
        // An audio-only remote stream is not handed to listeners.
        assertNull(callee.streams.poll());

        offerer.setRemoteDescription(answer);
        caller.expect("set local=true remote=true");
        // A one-element array lets the anonymous callback hand its result out.
        final SessionDescription[] remote = new SessionDescription[1];
        offerer.getRemoteDescription(new PeerConnectionCallbacks.RemoteDescriptionCallback() {
            @Override
            public void onRemoteDescription(SessionDescription remoteDescription) {
                remote[0] = remoteDescription;
            }
        });
        // Used only as a barrier, so the remote-description callback above has run before
        // remote[0] is read.
        RecordingListener.localDescription(offerer);
        // The remote answer gets the local codec preference too.
        assertTrue(remote[0].description.contains("m=audio 9 UDP/TLS/RTP/SAVPF 103 111\r\n"));

        offerer.close();
        caller.expect("closed");
        answerer.close();
        callee.expect("closed");
    }

    @Test
    public void videoCallRendersBothStreams() throws Exception {
        addFrontCamera();
        RecordingListener caller = new RecordingListener();
        RecordingListener callee = new RecordingListener();
        PeerConnectionWrapper offerer = start(new PeerConnectionFactorySettings.Builder(MediaType.AUDIO_VIDEO)
                .addEventListener(caller).build());
        PeerConnectionWrapper answerer = start(new PeerConnectionFactorySettings.Builder(MediaType.AUDIO_VIDEO)
                .setVideoCodec(VideoCodec.H264).addEventListener(callee).build());

        offerer.createOffer();
        caller.expect("created");
        caller.expect("set local=true remote=false");
        SessionDescription offer = RecordingListener.localDescription(offerer);
        // With a front camera and AUDIO_VIDEO, the offer carries a video section.
        assertTrue(SdpTransformer.containsVideo(offer.description));

        answerer.setRemoteDescription(offer);
        // The offer alone makes the callee report the caller's stream with one video track; up to
        // five seconds are allowed for it.
        MediaStream remote = callee.streams.poll(5, TimeUnit.SECONDS);
        assertEquals(1, remote.videoTracks.size());
        // Attaching the remote stream is what puts remoteRender on its video track, which is
        // checked after the answer.
        answerer.addRemoteStream(remote);
        answerer.createAnswer();
        // Events arrive in queue order, so the remote set reported from setRemoteDescription comes
        // before the answer's creation.
        callee.expect("set local=false remote=true");
        callee.expect("created");
        callee.expect("set local=true remote=true");
        SessionDescription answer = RecordingListener.localDescription(answerer);
        // The callee's H264 setting moves payload 107 to the front of the video line in its
        // answer.
        assertTrue(answer.description.contains("m=video 9 UDP/TLS/RTP/SAVPF 107 100 101\r\n"));
        assertSame(remoteRender, remote.videoTracks.get(0).renderers.get(0).callbacks);

        offerer.close();
        caller.expect("closed");
        answerer.close();
    }

    @Test
    public void setupErrorsReachListeners() throws Exception {
        RecordingListener listener = new RecordingListener();
        PeerConnectionWrapper noCamera = start(new PeerConnectionFactorySettings.Builder(MediaType.AUDIO_VIDEO)
                .addEventListener(listener).build());
        // No camera is registered here, so an audio-video wrapper reports that no video devices
        // were found.
        listener.expect("error: Video enabled but no video devices found");

        PeerConnectionWrapper noGlobals = new PeerConnectionWrapper(
                new PeerConnectionFactorySettings.Builder(MediaType.AUDIO).addEventListener(listener).build());
        // A null context makes global initialisation fail, and the later peer connection setup
        // reports that the factory is not initialised; both errors arrive in that order.
        noGlobals.initializePeerConnectionFactory(null, null);
        noGlobals.initializePeerConnection(null, null, new PeerConnectionSettings.Builder().build(), audioManager);
        listener.expect("error: initializeAndroidGlobal() failed");
        listener.expect("error: PeerConnectionFactory must first be initialized");
        noCamera.close();
        noGlobals.close();
    }

    @Test
    public void observerForwardsOnlyStreamsWithOneAudioAndOneVideoTrack() throws Exception {
        RecordingListener listener = new RecordingListener();
        LooperExecutor executor = new LooperExecutor();
        executor.requestStart();
        // Built straight from a one-element listener list and a started executor, with no wrapper,
        // so tracks can be added by hand.
        PeerConnectionObserver observer = new PeerConnectionObserver(
                Collections.<PeerConnectionEventListener>singletonList(listener), executor);
        PeerConnectionFactory factory = new PeerConnectionFactory();

        MediaStream silent = factory.createLocalMediaStream("silent");
        observer.onAddStream(silent);
        // A stream with no tracks fails first on the audio count.
        listener.expect("error: Required number of audio tracks not found.");

        MediaStream twoVideos = factory.createLocalMediaStream("two");
        twoVideos.addTrack(factory.createAudioTrack("a", null));
        twoVideos.addTrack(factory.createVideoTrack("v1", null));
        twoVideos.addTrack(factory.createVideoTrack("v2", null));
        observer.onAddStream(twoVideos);
        // One audio track and two video tracks fail on the video count.
        listener.expect("error: Invalid number of video tracks");

        // Dropping one video track leaves one track of each kind, and that same stream object is
        // then forwarded.
        twoVideos.videoTracks.removeLast();
        observer.onAddStream(twoVideos);
        assertSame(twoVideos, listener.streams.poll(5, TimeUnit.SECONDS));
        executor.requestStop();
    }
}
