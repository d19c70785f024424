/*
 * Acts as the one listener and callback object that PhoneTest hands to both ApiRequest and Phone.
 * Each report becomes a fixed string in events, and the last payload of interest (result,
 * invitation, modification and its callback) is kept in a field that the test reads after the
 * matching await. Because await removes a single matching string, each wait consumes exactly one
 * occurrence. Waits do not check the order in which events arrived.
 */
package com.att.webrtcsdk.phone;

import static org.junit.Assert.fail;

import com.att.webrtcsdk.MediaType;
import com.att.webrtcsdk.apicall.SdkCallbacks;
import com.att.webrtcsdk.service.WebRTCEvent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLooper;

/**
 * Test helper: records what Phone and the SDK's callbacks report, as short strings, on the main
 * looper; await() runs that looper until an event is seen.
 */
class PhoneRecorder extends PhoneEventAdapter implements SdkCallbacks.SuccessCallback,
        SdkCallbacks.ErrorCallback, PhoneCallbacks.SuccessCallback, PhoneCallbacks.ErrorCallback {
    /**
     * Strings are compared whole, for example "call CONNECTED" or "invitation AUDIO_VIDEO".
     * Duplicates are kept, so two identical reports satisfy two awaits.
     */
    final List<String> events = new ArrayList<>();
    /**
     * Holds the last onSuccess(Object) payload. PhoneTest casts it to OAuthToken after awaiting
     * "result".
     */
    Object result;
    InvitationEvent invitation;
    WebRTCEvent mod;
    PhoneCallbacks.ModificationCallback modCallback;

    /** Runs the main looper until the event is recorded, and takes it. */
    void await(String event) throws InterruptedException {
        // Allows ten seconds. fail throws AssertionError, which is what ends the loop on timeout.
        long deadline = System.currentTimeMillis() + 10000;
        // remove(Object) drops only the first equal string and returns whether one was found. An
        // event recorded before this call therefore matches at once, without running the looper.
        while (!events.remove(event)) {
            if (System.currentTimeMillis() > deadline) {
                fail("no '" + event + "' in " + events);
            }
            // Under Robolectric, callbacks posted to the main looper run only when it is idled.
            // The sleep gives network and socket threads time to post more.
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }

    @Override
    public void onSuccess(Object object) {
        result = object;
        events.add("result");
    }

    @Override
    public void onSuccess() {
        events.add("success");
    }

    @Override
    public void onError(String error) {
        events.add("failure");
    }

    @Override
    public void onError(PhoneErrorType type, String error) {
        // Phone errors include their type, for example "error CREATE_SESSION".
        events.add("error " + type);
    }

    @Override
    public void onCallStateChange(Phone.CallState callState) {
        events.add("call " + callState);
    }

    @Override
    public void onPhoneStateChange(Phone.PhoneState phoneState) {
        events.add("phone " + phoneState);
    }

    @Override
    public void onHoldStateChange(Phone.HoldState holdState, Phone.HoldState previousHoldState) {
        events.add("hold " + holdState);
    }

    @Override
    public void onModStateChange(Phone.ModificationState modificationState) {
        events.add("mod " + modificationState);
    }

    @Override
    public void onSessionReady() {
        events.add("ready");
    }

    @Override
    public void onSessionDisconnected() {
        events.add("logged out");
    }

    @Override
    public void onInvitationReceived(InvitationEvent event) {
        invitation = event;
        events.add("invitation " + event.getMediaType());
    }

    @Override
    public void onCallConnecting(MediaType mediaType) {
        events.add("connecting " + mediaType);
    }

    @Override
    public void onCallConnected(CallConnectedEvent event) {
        events.add("connected");
    }

    @Override
    public void onCallCanceled(String callId) {
        events.add("canceled");
    }

    @Override
    public void onCallRejected(String callId) {
        events.add("rejected");
    }

    @Override
    public void onCallDisconnected(String callId) {
        events.add("ended");
    }

    @Override
    public void onCallUserNotFound() {
        events.add("user not found");
    }

    @Override
    public void onModReceived(WebRTCEvent event, PhoneCallbacks.ModificationCallback modificationCallback) {
        mod = event;
        // Keeps the callback so that the test can call onSetRemoteSuccess itself, standing in for
        // the media layer.
        modCallback = modificationCallback;
        events.add("mod received");
    }

    @Override
    public void onModTerminated(WebRTCEvent event) {
        // Overwrites mod with the terminating event, whose modId the test compares with the one it
        // offered.
        mod = event;
        events.add("mod terminated");
    }
}
