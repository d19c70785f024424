package com.att.webrtcsdk;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

/**
 * Interface containing custom default event listeners.
 *
 * Currently, this simply implements some of the events of the W3C webrtc interface.
 */
public interface PeerConnectionEventListener {

    /** Fires whenever a local description is successfully created. */
    void onCreateSuccess();

    /** Fires whenever the local or remote descriptions are set */
    void onSetSuccess(boolean setLocal, boolean setRemote, PeerConnection.IceGatheringState iceGatheringState);

    /** Fires when a new local ICE candidate is found. */
    void onIceCandidate(IceCandidate iceCandidate);

    /** Fires when the peer connection encounters an error. */
    void onPeerConnectionError(String error);

    /**
     * Fires when the ICE connection state has changed. Effectively, this tells us the network
     * connection has changed.
     */
    void onIceConnectionChange(PeerConnection.IceConnectionState state);

    /** Fires whenever the peer connection has been closed. */
    void onPeerConnectionClosed();

    /**
     * Fires when a remote stream with one audio track and one video track has been added.
     */
    void onAddStream(MediaStream stream);

    /** Fires when the remote peer stops its stream. */
    void onRemoveStream(MediaStream stream);

    /** Fires when the ICE gathering state has changed. */
    void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState);
}
