/*
 * Immutable incoming-call record whose media type is computed once, at construction, from the
 * offered SDP.
 */
package com.att.webrtcsdk.phone;

import com.att.webrtcsdk.MediaType;
import com.att.webrtcsdk.SdpTransformer;

/**
 * POJO for an event indicating an incoming call
 */
public final class InvitationEvent {


    private final String from;

    private final String sdp;

    private final String callId;

    private final MediaType mediaType;

    public InvitationEvent(String from, String callId, String sdp) {
        this.from = from;
        this.callId = callId;
        this.sdp = sdp;
        // Derived here rather than on demand, so getMediaType only returns the stored value.
        mediaType = checkMediaType(sdp);
    }

    private MediaType checkMediaType(String sdp) {
        SdpTransformer sdpTransformer = new SdpTransformer(sdp);
        // Any video in the offer classifies the call as audio-video; an offer without video is
        // treated as audio-only.
        if(sdpTransformer.containsVideo()) {
            return MediaType.AUDIO_VIDEO;
        } else {
            return MediaType.AUDIO;
        }
    }

    public String getFrom() {
        return from;
    }

    public String getCallId() {
        return callId;
    }

    public String getSdp() {
        return sdp;
    }

    public MediaType getMediaType() {
        return mediaType;
    }
}
