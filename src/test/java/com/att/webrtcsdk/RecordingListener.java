/*
 * Listens for peer connection events, turning create, set, error and close callbacks into strings
 * on one queue and added streams onto another, so a test thread can take them in order with a
 * timeout. ICE, removal and gathering callbacks are ignored.
 */
package com.att.webrtcsdk;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * Test helper: records peer connection events as short strings, and waits for the wrapper's
 * executor to reach a point.
 */
class RecordingListener implements PeerConnectionEventListener {
    /**
     * Holds strings such as "set local=true remote=false" or "error: " plus the message, in
     * callback order.
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    final BlockingQueue<MediaStream> streams = new LinkedBlockingQueue<>();

    /** Takes the next event, failing if it is not the expected one. */
    void expect(String event) throws InterruptedException {
        // poll returns null after five seconds, so a missing event fails as expected-versus-null
        // rather than hanging.
        assertEquals(event, events.poll(5, TimeUnit.SECONDS));
    }

    /** Returns the local description once every task queued before this call has run. */
    static SessionDescription localDescription(PeerConnectionWrapper wrapper) throws InterruptedException {
        // A one-element array lets the callback pass the description out, and the latch makes that
        // write visible to this thread.
        final SessionDescription[] result = new SessionDescription[1];
        final CountDownLatch done = new CountDownLatch(1);
        wrapper.getLocalDescription(new PeerConnectionCallbacks.LocalDescriptionCallback() {
            @Override
            public void onLocalDescription(SessionDescription localDescription) {
                result[0] = localDescription;
                done.countDown();
            }
        });
        // The result of await is ignored, so on timeout null is returned rather than an exception
        // thrown.
        done.await(5, TimeUnit.SECONDS);
        return result[0];
    }

    @Override
    public void onCreateSuccess() {
        events.add("created");
    }

    @Override
    public void onSetSuccess(boolean setLocal, boolean setRemote, PeerConnection.IceGatheringState state) {
        // The flags print as true or false, matching the strings the tests expect.
        events.add("set local=" + setLocal + " remote=" + setRemote);
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
    }

    @Override
    public void onPeerConnectionError(String error) {
        events.add("error: " + error);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
    }

    @Override
    public void onPeerConnectionClosed() {
        events.add("closed");
    }

    @Override
    public void onAddStream(MediaStream stream) {
        streams.add(stream);
    }

    @Override
    public void onRemoveStream(MediaStream stream) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
    }
}
