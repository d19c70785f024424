package com.att.webrtcsdk;

import org.webrtc.SessionDescription;

/**
 * Interface containing callbacks used for setting local and remote descriptions.
 */
public interface PeerConnectionCallbacks {
    /**
     * Receives a session description once it is ready, separate from listeners.
     */
    interface LocalDescriptionCallback {
        void onLocalDescription(SessionDescription localDescription);
    }

    /**
     * Same shape as the local callback, for the remote session description.
     */
    interface RemoteDescriptionCallback {
        void onRemoteDescription(SessionDescription remoteDescription);
    }
}
