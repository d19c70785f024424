package com.att.webrtcsdk;

import android.util.Log;

import java.util.List;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.LooperExecutor;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

/**
 * Observes the webrtc peer connection and forwards its events to the
 * registered event listeners.
 */
public final class PeerConnectionObserver implements PeerConnection.Observer {
    private static final String TAG = "PeerConnectionObserver";

    private final List<PeerConnectionEventListener> eventListeners;
    private final LooperExecutor looperExecutor;

    private void onError(String desc) {
        // Runs on the caller's thread; callers are already on the looper executor.
        for (PeerConnectionEventListener listener : eventListeners) {
            listener.onPeerConnectionError(desc);
        }
    }

    /**
     * Creates an observer that notifies the given listeners on the looper executor.
     */
    public PeerConnectionObserver(List<PeerConnectionEventListener> eventListeners, LooperExecutor looperExecutor) {
        this.eventListeners = eventListeners;
        this.looperExecutor = looperExecutor;
    }

    /**
     * Callback fired when the signaling state has changed.
     */
    @Override
    public void onSignalingChange(PeerConnection.SignalingState newState) {
        Log.d(TAG, "SignalingState: " + newState);
    }

    /**
     * Callback fired once when ICE connection state has changed.
     */
    @Override
    public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
        Log.d(TAG, "onIceConnectionChange(): " + newState);

        // Native callbacks are posted to the looper so listeners always run on one thread.
        looperExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (PeerConnectionEventListener listener : eventListeners) {
                    listener.onIceConnectionChange(newState);
                }
            }
        });
    }

    /**
     * Callback fired once when ICE gathering state has changed.
     */
    @Override
    public void onIceGatheringChange(final PeerConnection.IceGatheringState newState) {
        Log.d(TAG, "onIceGatheringChange(): " + newState);

        looperExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (PeerConnectionEventListener listener : eventListeners) {
                    listener.onIceGatheringChange(newState);
                }
            }
        });
    }

    /**
     * Callback fired once when local ICE candidate discovered. Passes
     * discovered candidates to the event listeners.
     */
    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        Log.d(TAG, "onIceCandidate(): " + candidate.sdp);

        looperExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (PeerConnectionEventListener listener : eventListeners) {
                    listener.onIceCandidate(candidate);
                }
            }
        });
    }

    /**
     * Callback fired when a new remote stream is added.
     */
    @Override
    public void onAddStream(final MediaStream stream) {
        Log.d(TAG, "onAddStream()");

        looperExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // check if only one audio track exists
                if (stream.audioTracks.size() != 1) {
                    onError("Required number of audio tracks not found.");
                    return;
                }

                // at most one video track is allowed
                if (stream.videoTracks.size() > 1) {
                    onError("Invalid number of video tracks");
                    return;
                }

                // if there are no video tracks, this is an audio call
                if (stream.videoTracks.size() == 0) {
                    Log.d(TAG, "Audio only stream, ignoring...");
                    return;
                }

                // Only reached with one audio and one video track, matching the listener's
                // contract.
                for (PeerConnectionEventListener listener : eventListeners) {
                    listener.onAddStream(stream);
                }
            }
        });
    }

    /**
     * Callback fired when a remote stream is removed.
     */
    @Override
    public void onRemoveStream(final MediaStream stream) {
        Log.d(TAG, "onRemoveStream()");

        looperExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Removal is forwarded without the track checks done on add.
                for (PeerConnectionEventListener listener : eventListeners) {
                    listener.onRemoveStream(stream);
                }
            }
        });
    }

    /**
     * Callback fired when data channel is remotely connected. Data channels are not handled.
     */
    @Override
    public void onDataChannel(DataChannel dataChannel) {
    }

    @Override
    public void onRenegotiationNeeded() {
        // Only logged; no new offer is started here.
        Log.d(TAG, "onRenegotiationNeeded()");
    }
}
