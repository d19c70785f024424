package com.att.webrtcsdk;

import android.util.Log;

import java.util.List;

import org.webrtc.LooperExecutor;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Implementation detail: observe SDP negotiation events.
 *
 * Sets local description in the peer connection and calls the peer connection event listeners' event handler
 * when the local session description is generated locally.
 */
public final class LocalSdpObserver implements SdpObserver {
    private static final String TAG = "LocalSdpObserver";

    private final LooperExecutor looperExecutor;
    private final PeerConnection peerConnection;
    private final List<PeerConnectionEventListener> eventListeners;
    private final boolean initiator;
    private final PeerConnectionFactorySettings factorySettings;

    private SessionDescription sdp;

    public LocalSdpObserver(LooperExecutor looperExecutor, PeerConnection peerConnection, List<PeerConnectionEventListener> eventListeners, boolean initiator, PeerConnectionFactorySettings factorySettings) {
        this.looperExecutor = looperExecutor;
        this.peerConnection = peerConnection;
        this.eventListeners = eventListeners;
        this.initiator = initiator;
        this.factorySettings = factorySettings;

        this.sdp = null;
    }

    /**
     * Transform the newly created session description, call the SDP success events,
     * then set the local description in the peer connection.
     */
    @Override
    public void onCreateSuccess(SessionDescription originalSdp) {
        // The observer is captured so the runnable can pass it as the callback for
        // setLocalDescription.
        final SdpObserver sdpObserver = this;
        Log.d(TAG, "onCreateSuccess(): " + originalSdp.description);

        // A second creation only logs a warning; the new description replaces the old one.
        if (sdp != null ) {
            Log.w(TAG, "onCreateSuccess(): existing sdp is already set");
        }

        // Codec preferences from the settings are applied before listeners hear of success or the
        // description is set.
        sdp = SdpTransformer.transformCodecs(originalSdp, factorySettings);

        // Notify listeners regardless of caller or callee
        for (PeerConnectionEventListener listener : eventListeners) {
            listener.onCreateSuccess();
        }

        // setLocalDescription runs on the looper executor; its result comes back to this
        // observer's onSetSuccess.
        looperExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "setLocalDescription type: " + sdp.type);
                peerConnection.setLocalDescription(sdpObserver, sdp);
            }
        });
    }

    /**
     * Dispatches the SDP set success event to the listeners on the looper executor.
     */
    @Override
    public void onSetSuccess() {
        // This callback fires for both local and remote descriptions set with this observer, so
        // both are read back.
        looperExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Both flags are read on the executor so listeners see the state after the set
                // completed.
                final boolean hasRemoteDescription = peerConnection.getRemoteDescription() != null;
                final boolean hasLocalDescription = peerConnection.getLocalDescription() != null;

                Log.d(TAG, "onSetSuccess()");

                for (PeerConnectionEventListener listener : eventListeners) {
                    listener.onSetSuccess(hasLocalDescription, hasRemoteDescription, peerConnection.iceGatheringState());
                }
            }
        });
    }

    /**
     * Failures are only logged; listeners get no event for them.
     */
    @Override
    public void onCreateFailure(final String error) {
        Log.e(TAG, "onCreateFailure(): " + error);
    }

    @Override
    public void onSetFailure(final String error) {
        Log.e(TAG, "onSetFailure(): " + error);
    }
}
