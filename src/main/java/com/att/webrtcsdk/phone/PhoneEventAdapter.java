/*
 * Gives an empty body for every PhoneEventListener method, so a subclass overrides only the events
 * it needs. Phone calls these on its handler thread. Methods left unoverridden simply ignore their
 * event, including state changes and errors.
 */
package com.att.webrtcsdk.phone;

import com.att.webrtcsdk.MediaType;
import com.att.webrtcsdk.service.WebRTCEvent;

public abstract class PhoneEventAdapter implements PhoneEventListener {
    public void onError(final PhoneErrorType type, final String error) { }
    public void onWarning(final String warning) { }
    public void onSuccess() { }
    public void onCallStateChange(final Phone.CallState callState) { }
    public void onPhoneStateChange(final Phone.PhoneState phoneState) { }
    public void onSessionReady() { }
    public void onSessionDisconnected() { }
    public void onSessionExpired() { }
    public void onInvitationReceived(final InvitationEvent event) { }
    public void onCallConnecting(final MediaType mediaType) { }
    public void onCallConnected(CallConnectedEvent event) { }
    public void onCallCanceled(String callId) { }
    public void onCallRejected(String callId) { }
    public void onCallDisconnected(String callId) { }
    public void onCallUserNotFound() { }
    /**
     * A subclass that handles modifications should call modificationCallback.onSetRemoteSuccess()
     * once the remote SDP is applied; otherwise the state stays INITMODIFICATION.
     */
    public void onModReceived(final WebRTCEvent event, final PhoneCallbacks.ModificationCallback modificationCallback) { }
    public void onModTerminated(WebRTCEvent event) { }
    /**
     * previousHoldState is the value just before this change. It can equal holdState when the call
     * is not connected.
     */
    public void onHoldStateChange(final Phone.HoldState holdState, final Phone.HoldState previousHoldState) { }
    public void onModStateChange(final Phone.ModificationState modificationState) { }
}
