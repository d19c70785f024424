/*
 * Callbacks through which Phone reports session events and its own state changes to the app. Phone
 * runs them on its handler thread in the order they were queued. A listener registered later does
 * not receive callbacks queued before it was added.
 */
package com.att.webrtcsdk.phone;

import com.att.webrtcsdk.MediaType;
import com.att.webrtcsdk.service.WebRTCEvent;

/**
 * Listener for Phone events.
 */
public interface PhoneEventListener {
    void onError(final PhoneErrorType type, final String error);
    void onWarning(final String warning);
    void onSuccess();
    void onCallStateChange(final Phone.CallState callState);
    void onPhoneStateChange(final Phone.PhoneState phoneState);
    /**
     * Gives the new state and the one it replaced; both are captured when the change happens.
     */
    void onHoldStateChange(final Phone.HoldState holdState, final Phone.HoldState previousHoldState);
    void onModStateChange(final Phone.ModificationState modificationState);
    void onSessionReady();
    void onSessionDisconnected(); // logout
    void onSessionExpired();
    void onInvitationReceived(final InvitationEvent event);
    void onCallConnecting(final MediaType mediaType);
    void onCallConnected(CallConnectedEvent event);
    void onCallCanceled(String callId);
    void onCallRejected(String callId);
    void onCallDisconnected(String callId);
    void onCallUserNotFound();
    /**
     * The callback given is Phone's shared instance. Calling onSetRemoteSuccess() on it marks the
     * modification as MODIFICATION.
     */
    void onModReceived(final WebRTCEvent event, final PhoneCallbacks.ModificationCallback modificationCallback);
    void onModTerminated(WebRTCEvent event);
}
