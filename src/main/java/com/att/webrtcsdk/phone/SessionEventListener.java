/*
 * Receives every result Session reports, from session lifecycle and typed errors to call progress
 * and media modification events. Session holds one implementation at a time and calls it from its
 * request and event callbacks.
 */
package com.att.webrtcsdk.phone;

import com.att.webrtcsdk.MediaType;
import com.att.webrtcsdk.service.WebRTCEvent;

public interface SessionEventListener {

    void onSessionCreated();

    void onSessionDisconnected();

    void onError(PhoneErrorType phoneError, String s);
    void onInvitationReceived(InvitationEvent event);
    void onCallRejected(String callId);
    void onCallCanceled(String callId);
    void onCallHold();

    void onCallResumed();

    void onCallDisconnected(String callId);

    void onCallConnecting(MediaType mediaType);

    void  onCallConnected(CallConnectedEvent callConnectedEvent);

    void onCallUserNotFound();

    void onModReceived(WebRTCEvent webRTCEvent);

    void onModTerminated(WebRTCEvent event);

    void onModAccepted();
}
