/*
 * Drives one side of a real audio call against a server named by system properties, with
 * Robolectric standing in for the device. run points every URL at that server, fetches an OAuth
 * token, ties it to the user and logs in; from there the phone listener and the SDP listener move
 * the call along between them. The caller creates an offer once the session is ready and dials
 * with it, while the callee sets an incoming offer, creates an answer and answers with it. Any end
 * of the call logs out, and the session disconnect then closes the peer connection and stops the
 * polling loop in run.
 */
package com.att.webrtcsdk;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.att.webrtcsdk.apicall.ApiRequest;
import com.att.webrtcsdk.apicall.Constants;
import com.att.webrtcsdk.apicall.SdkCallbacks;
import com.att.webrtcsdk.model.OAuthToken;
import com.att.webrtcsdk.phone.CallConnectedEvent;
import com.att.webrtcsdk.phone.InvitationEvent;
import com.att.webrtcsdk.phone.Phone;
import com.att.webrtcsdk.phone.PhoneCallbacks;
import com.att.webrtcsdk.phone.PhoneErrorType;
import com.att.webrtcsdk.phone.PhoneEventAdapter;
import com.att.webrtcsdk.service.WebRTCSDKService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * The app's part of an audio call, against a running replacement server (see README). Robolectric
 * hosts it as the Android device. System properties: example.user (the user id), example.callee
 * (dial this user; without it, wait for a call and answer it), example.server (default
 * localhost:9000).
 */
@RunWith(RobolectricTestRunner.class)
public class CallExample {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Null when example.callee is unset, which switches every branch below to the answering role.
     */
    private final String callee = System.getProperty("example.callee");
    private Phone phone;
    private PeerConnectionWrapper peerConnection;
    /**
     * Set in onInvitationReceived before createAnswer is called, so it is non-null by the time the
     * answer's local description is set and answer reads its call id.
     */
    private InvitationEvent invitation;
    /**
     * Keeps the description from being sent twice: the caller sees onSetSuccess with setLocal true
     * again after the remote answer is set, and without this flag it would dial a second time.
     */
    private boolean sdpSent;
    /**
     * Written by onSessionReady and read by the loop in run, which starts the service once and
     * clears the flag.
     */
    private boolean startService;
    /**
     * Ends the loop in run; it is set only by the session disconnect or by a token or association
     * failure.
     */
    private boolean done;

    private static void print(String event) {
        System.out.println("[example] " + event);
    }

    /** Dials with the local offer, or answers the invitation with the local answer. */
    private final PeerConnectionEventListener sdpListener = new PeerConnectionEventListener() {
        @Override
        public void onSetSuccess(boolean setLocal, boolean setRemote, PeerConnection.IceGatheringState state) {
            // Remote-only sets report setLocal false and are skipped; for the callee, setting the
            // offer gives (false, true), and only the local set that follows createAnswer gives
            // (true, true).
            if (setLocal && !sdpSent) {
                sdpSent = true;
                // The description is read back through the wrapper, since onSetSuccess carries
                // only the two flags and the gathering state.
                peerConnection.getLocalDescription(new PeerConnectionCallbacks.LocalDescriptionCallback() {
                    @Override
                    public void onLocalDescription(SessionDescription localDescription) {
                        if (callee != null) {
                            phone.dial(callee, localDescription.description);
                        } else {
                            phone.answer(invitation.getCallId(), localDescription.description);
                        }
                    }
                });
            }
        }

        @Override public void onCreateSuccess() { }
        @Override public void onIceCandidate(IceCandidate iceCandidate) { }
        @Override public void onPeerConnectionError(String error) { print("peer connection error: " + error); }
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) { }
        @Override public void onPeerConnectionClosed() { }
        @Override public void onAddStream(MediaStream stream) { }
        @Override public void onRemoveStream(MediaStream stream) { }
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) { }
    };

    private final PhoneEventAdapter phoneListener = new PhoneEventAdapter() {
        // Logging out is how a finished call ends the run; the loop then waits for
        // onSessionDisconnected to close the peer connection and set done.
        private void ended() {
            phone.logout();
        }

        @Override
        public void onError(PhoneErrorType type, String error) {
            print("onError " + type + ": " + error);
        }

        @Override
        public void onPhoneStateChange(Phone.PhoneState phoneState) {
            print("onPhoneStateChange " + phoneState);
        }

        @Override
        public void onCallStateChange(Phone.CallState callState) {
            print("onCallStateChange " + callState);
        }

        @Override
        public void onSessionReady() {
            print("onSessionReady");
            // The service is flagged here rather than started, so the loop in run builds it on its
            // own pass after this callback returns.
            startService = true;
            if (callee != null) {
                // Only the caller makes an offer; the callee waits for onInvitationReceived
                // instead.
                peerConnection.createOffer();
            }
        }

        @Override
        public void onInvitationReceived(InvitationEvent event) {
            print("onInvitationReceived from " + event.getFrom() + " " + event.getMediaType());
            invitation = event;
            // The invitation's SDP is applied as the remote offer first, so createAnswer has an
            // offer to answer.
            peerConnection.setRemoteDescription(new SessionDescription(SessionDescription.Type.OFFER, event.getSdp()));
            peerConnection.createAnswer();
        }

        @Override
        public void onCallConnecting(MediaType mediaType) {
            print("onCallConnecting " + mediaType);
        }

        @Override
        public void onCallConnected(CallConnectedEvent event) {
            print("onCallConnected " + event.getCallId());
            // The caller applies the answer carried by the connected event and hangs up at once,
            // so a successful run is a connect followed by a hang-up; the callee does nothing here
            // and waits for the far end to end the call.
            if (callee != null) {
                peerConnection.setRemoteDescription(new SessionDescription(SessionDescription.Type.ANSWER, event.getSdp()));
                phone.hangup();
            }
        }

        @Override
        public void onCallDisconnected(String callId) {
            print("onCallDisconnected " + callId);
            ended();
        }

        @Override
        public void onCallUserNotFound() {
            print("onCallUserNotFound");
            ended();
        }

        @Override
        public void onCallRejected(String callId) {
            print("onCallRejected " + callId);
            ended();
        }

        @Override
        public void onCallCanceled(String callId) {
            print("onCallCanceled " + callId);
            ended();
        }

        @Override
        public void onSessionDisconnected() {
            print("onSessionDisconnected");
            // Closed here rather than in ended, so the peer connection is torn down only once the
            // session itself has gone.
            peerConnection.close();
            done = true;
        }
    };

    @Test
    public void run() throws Exception {
        // Defaults to localhost:9000; example.user has no default and goes to associateAccessToken
        // as it is.
        String server = System.getProperty("example.server", "localhost:9000");
        final String user = System.getProperty("example.user");
        // All three endpoints share one host and port, with REST over plain http and the socket
        // over ws.
        Constants.setBaseURL("http://" + server);
        Constants.setBfURL("http://" + server);
        Constants.setSocketUrl("ws://" + server);

        phone = Phone.getPhone(context);
        phone.registerEventListener(phoneListener);
        // Audio-only settings with sdpListener as the only peer connection listener, so dial and
        // answer are driven solely by its onSetSuccess.
        peerConnection = new PeerConnectionWrapper(
                new PeerConnectionFactorySettings.Builder(MediaType.AUDIO).addEventListener(sdpListener).build());
        peerConnection.initializePeerConnectionFactory(context, null);
        peerConnection.initializePeerConnection(null, null,
                new PeerConnectionSettings.Builder().setAudioConstraints(new MediaConstraints()).build(),
                context.getSystemService(AudioManager.class));

        // Shared by the token request and the association, so either failure prints and stops the
        // loop.
        final SdkCallbacks.ErrorCallback failed = new SdkCallbacks.ErrorCallback() {
            @Override
            public void onError(String error) {
                print("failed: " + error);
                done = true;
            }
        };
        // Chained in order: token, then associating it with the user, then login with the same
        // token; login runs only if the association succeeds.
        ApiRequest.getInstance().getOAuthToken(new SdkCallbacks.SuccessCallback() {
            @Override
            public void onSuccess(Object token) {
                final String accessToken = ((OAuthToken) token).getAccessToken();
                phone.associateAccessToken(user, accessToken, new PhoneCallbacks.SuccessCallback() {
                    @Override
                    public void onSuccess() {
                        phone.login(accessToken);
                    }
                }, new PhoneCallbacks.ErrorCallback() {
                    @Override
                    public void onError(String error) {
                        failed.onError(error);
                    }
                });
            }
        }, failed);

        // Android's main loop: Phone events and network results are delivered here.
        while (!done) {
            if (startService) {
                // The app starts the event service once logged in; Robolectric stands in for Android.
                startService = false;
                // create followed by startCommand with flags 0 and start id 1, the calls Android
                // makes when a service is started.
                Robolectric.buildService(WebRTCSDKService.class,
                        new Intent(context, WebRTCSDKService.class)).create().startCommand(0, 1);
            }
            // Runs every task queued on the main looper, where the callbacks above are delivered,
            // then sleeps briefly before checking done again.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
