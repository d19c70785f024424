/*
 * Immutable carrier of a connected call's id and session description, built by EventHandler from a
 * session-open event.
 */
package com.att.webrtcsdk.phone;

/**
 * POJO for a CallConnected event
 */
public final class CallConnectedEvent {


    private final String sdp;
    private final String callId;


    public CallConnectedEvent(String callId, String sdp) {
        this.callId = callId;
        this.sdp = sdp;
    }

    public String getCallId() {
        return callId;
    }

    public String getSdp() {
        return sdp;
    }
}
