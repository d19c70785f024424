package com.att.webrtcsdk;

import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoRenderer;

/**
 *For handing video media and creating media constraints based on user-defined criteria
 *(e.g. A minimum streaming resolution required for all devices)
 */
public interface VideoHandler {
    /**
     * Called on the caller's thread, only when video is on, before initVideo.
     */
    void initMediaConstraints(PeerConnectionFactorySettings peerConnectionFactorySettings,
                              MediaConstraints videoConstraints);

    /**
     * Runs on the executor thread; expected to add the local video track to localStream.
     */
    void initVideo(PeerConnectionFactory factory,
                   VideoRenderer.Callbacks localRenderer,
                   VideoRenderer.Callbacks remoteRenderer,
                   MediaStream localStream);

    /**
     * Runs on the executor; the stream comes from PeerConnectionWrapper.addRemoteStream.
     */
    void addRemoteStream(MediaStream remoteStream);

    void removeRemoteStream(MediaStream remoteStream);

    void stop();

    void restart();

    void close();

    boolean isVideoStopped();
}
