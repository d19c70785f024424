/*
 * Immutable record of one server event as WebRTCSocketHandler parses it: type, sender, resource
 * URL and state, plus a modification id, SDP and reason that are null when the frame lacks them.
 * The call id is not stored; it is derived on demand from the resource URL.
 */
package com.att.webrtcsdk.service;

import android.net.Uri;

public final class WebRTCEvent {

    private final String type;
    private final String from;
    private final String resourceUrl;
    private final String modId;
    private final String state;
    private final String sdp;
    private final String reason;

    public WebRTCEvent(String type, String from, String resourceUrl, String modId,
                       String state, String sdp, String reason) {
        this.type = type;
        this.from = from;
        this.resourceUrl = resourceUrl;
        this.modId = modId;
        this.state = state;
        this.sdp = sdp;
        this.reason = reason;
    }

    public String getType() {
        return type;
    }

    public String getFrom() {
        return from;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public String getModId() {
        return this.modId;
    }

    public String getState() {
        return state;
    }

    public String getSdp() {
        return sdp;
    }

    public String getReason() {
        return reason;
    }

    /**
     * Takes the last path segment of the resource URL, so ".../calls/c9" yields "c9".
     */
    public String getCallId() {
        return Uri.parse(getResourceUrl()).getLastPathSegment();
    }

}
