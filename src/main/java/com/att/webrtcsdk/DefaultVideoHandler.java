/*
 * Builds the video part of a call: the capture constraints, the local camera track and the
 * rendering of the remote video. initMediaConstraints picks HD when hardware acceleration is
 * requested, the codec is VP8 and the device reports VP8 hardware encoding; otherwise it picks
 * VGA. It then writes equal minimum and maximum width and height into the mandatory constraints,
 * plus frame-rate bounds when those are set. initVideo returns early unless that step has run.
 * Otherwise it opens the front camera, or device 0 if there is none, and adds a rendered local
 * track to the stream. stop, restart and close act on the video source that initVideo created.
 */
package com.att.webrtcsdk;

import android.util.Log;

import org.webrtc.MediaCodecVideoEncoder;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaSource;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Default implementation of the {@link VideoHandler} interface. Video constraints from
 * {@link PeerConnectionFactorySettings} and hardware acceleration settings are applied.
 */
public class DefaultVideoHandler implements VideoHandler {
    private static final String TAG = "VideoHandler";

    /**
     * Set by initVideo; addRemoteStream later wraps remoteRender, so initVideo has to run before
     * remote video can be shown.
     */
    private VideoRenderer.Callbacks localRender;
    private VideoRenderer.Callbacks remoteRender;
    private VideoSource videoSource;
    private VideoTrack localVideoTrack;
    private VideoTrack remoteVideoTrack;

    private MediaConstraints videoConstraints;
    /**
     * stop() only acts while this is false and restart() only while it is true, so a repeated call
     * of either one does nothing.
     */
    private boolean videoStopped = false;

    public DefaultVideoHandler() {
        videoConstraints = null;
    }

    /**
     * Chooses a {@link VideoResolution} based on current settings, then
     * applies video media constraints from {@link PeerConnectionFactorySettings}.
     */
    @Override
    public void initMediaConstraints(PeerConnectionFactorySettings factorySettings, MediaConstraints outConstraints) {
        videoConstraints = outConstraints;

        VideoResolution resolution = VideoResolution.VGA;

        // Because && short-circuits, isVp8HwSupported() is only queried when acceleration was
        // requested and the codec is VP8.
        if (factorySettings.shouldAttemptHardwareAcceleration() && (factorySettings.getVideoCodec() == VideoCodec.VP8) && MediaCodecVideoEncoder.isVp8HwSupported()) {
            Log.d(TAG, "Hardware acceleration is supported for VP8");
            resolution = VideoResolution.HD;
        }

        int width = resolution.getWidth();
        int height = resolution.getHeight();

        // names and values are parallel arrays; giving min and max the same value fixes the size,
        // so a width w gives minWidth=w and maxWidth=w.
        String[] names = { "minWidth", "maxWidth", "minHeight", "maxHeight" };
        int[] values = { width, width, height, height };

        for (int i = 0; i < names.length; ++i) {
            MediaConstraints.KeyValuePair pair = new MediaConstraints.KeyValuePair(names[i], Integer.toString(values[i]));
            outConstraints.mandatory.add(pair);
        }

        int minFrameRate = factorySettings.getMinFrameRate();
        int maxFrameRate = factorySettings.getMaxFrameRate();

        // -1 is the Builder default for "not set", so no constraint is added; setFrameRate(30)
        // adds both minFrameRate=30 and maxFrameRate=30.
        if (minFrameRate != -1) {
            MediaConstraints.KeyValuePair pair = new MediaConstraints.KeyValuePair("minFrameRate", Integer.toString(minFrameRate));
            outConstraints.mandatory.add(pair);
        }

        if (maxFrameRate != -1) {
            MediaConstraints.KeyValuePair pair = new MediaConstraints.KeyValuePair("maxFrameRate", Integer.toString(maxFrameRate));
            outConstraints.mandatory.add(pair);
        }
    }

    /**
     * Default video initialization routine.
     */
    @Override
    public void initVideo(PeerConnectionFactory factory, VideoRenderer.Callbacks local, VideoRenderer.Callbacks remote, MediaStream stream) {
        if (videoConstraints == null) {
            Log.e(TAG, "initMediaConstraints() must first be called.");
            return;
        }

        localRender = local;
        remoteRender = remote;

        String frontFacingCamera = VideoCapturerAndroid.getNameOfFrontFacingDevice();

        // Falls back to the first camera the capturer reports when no front-facing device is
        // found.
        if (frontFacingCamera == null) {
            Log.w(TAG, "Unable to find front facing device");
            frontFacingCamera = VideoCapturerAndroid.getDeviceName(0);
        }

        VideoCapturerAndroid videoCapturer = VideoCapturerAndroid.create(frontFacingCamera);
        // The capture size and frame rate come from the constraints filled in by
        // initMediaConstraints.
        videoSource = factory.createVideoSource(videoCapturer, videoConstraints);

        localVideoTrack = factory.createVideoTrack("ARDAMSv0", videoSource);
        localVideoTrack.setEnabled(true);
        localVideoTrack.addRenderer(new VideoRenderer(localRender));

        stream.addTrack(localVideoTrack);
    }

    @Override
    public void addRemoteStream(MediaStream stream) {
        // get(0) needs the stream to have at least one video track; only the first one is
        // rendered.
        remoteVideoTrack = stream.videoTracks.get(0);
        remoteVideoTrack.setEnabled(true);
        remoteVideoTrack.addRenderer(new VideoRenderer(remoteRender));
    }

    @Override
    public void removeRemoteStream(MediaStream stream) {
        // The size check lets a stream without video go through; the field is cleared whether or
        // not a track was disposed.
        if (stream.videoTracks.size() > 0) {
            stream.videoTracks.get(0).dispose();
        }

        remoteVideoTrack = null;
    }

    @Override
    public void stop() {
        if (!videoStopped && videoSource != null) {
            Log.d(TAG, "Stopping video source");

            videoSource.stop();
            // Since the guard needs videoStopped to be false, this flip always sets it to true; in
            // restart() it always sets it to false.
            videoStopped = !videoStopped;
        }
    }

    @Override
    public void restart() {
        if (videoStopped && videoSource != null) {
            Log.d(TAG, "Restarting video source");

            videoSource.restart();
            videoStopped = !videoStopped;
        }
    }

    @Override
    public void close() {
        // A source that is already in the ENDED state is not disposed; if initVideo never ran,
        // videoSource is null and nothing happens.
        if (videoSource != null && (MediaSource.State.ENDED != videoSource.state())) {
            Log.d(TAG, "Closing video source");
            videoSource.dispose();
        }
    }

    @Override
    public boolean isVideoStopped() {
        return videoStopped;
    }
}
