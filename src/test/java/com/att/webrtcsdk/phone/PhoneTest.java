/*
 * Drives the SDK end to end under Robolectric. Each test logs a fresh user in through ApiRequest
 * and Phone, starts WebRTCSDKService so that server events reach the PhoneRecorder, then works
 * through calls, holds and modifications while FarEnd users act on the server over plain HTTP.
 * Every step waits on a recorder string or a far-end event before going on, because both ends
 * report asynchronously. tearDown logs out the phone and every far end and destroys the service,
 * so no session or call carries into the next test.
 */
package com.att.webrtcsdk.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.att.webrtcsdk.apicall.ApiRequest;
import com.att.webrtcsdk.apicall.Constants;
import com.att.webrtcsdk.model.OAuthToken;
import com.att.webrtcsdk.service.WebRTCSDKService;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Drives Phone, ApiRequest and WebRTCSDKService as an app does, against the replacement server,
 * with FarEnd playing the other party.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
    /**
     * This is the smallest offer the tests use. VIDEO adds an m=video line, which the SDK reports
     * as AUDIO_VIDEO, and ON_HOLD differs only in a=sendonly.
     */
    private static final String AUDIO = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=sendrecv\r\n";
    private static final String VIDEO = AUDIO + "m=video 9 UDP/TLS/RTP/SAVPF 100\r\na=mid:video\r\n";
    private static final String ON_HOLD = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=sendonly\r\n";

    private final Context context = RuntimeEnvironment.getApplication();
    private final PhoneRecorder recorder = new PhoneRecorder();
    private final List<FarEnd> farEnds = new ArrayList<>();
    /**
     * The nanoTime suffix keeps user ids unique across tests, so a stale session for the same user
     * can never receive this test's calls.
     */
    private final String userId = "user" + System.nanoTime();
    private Phone phone;
    private ServiceController<WebRTCSDKService> service;
    private String token;

    @Before
    public void setUp() {
        // FarEnd starts the server and points the SDK at it before the SDK's first request.
        assertTrue(FarEnd.BASE.startsWith("http://localhost:"));
        phone = Phone.getPhone(context);
        phone.registerEventListener(recorder);
    }

    @After
    public void tearDown() throws Exception {
        // Waits for LOGGED_OUT while the recorder is still registered, so the logout finishes
        // before the listener is removed.
        if (phone.loggedIn()) {
            phone.logout();
            recorder.await("phone LOGGED_OUT");
        }
        // Deleting a far end's session also ends any call it still has, notifying the other party.
        for (FarEnd farEnd : farEnds) {
            farEnd.logout();
        }
        if (service != null) {
            service.destroy();
        }
        phone.removeEventListener(recorder);
        // Runs callbacks that are still queued after the listener is removed, so they do not leak
        // into the next test.
        ShadowLooper.idleMainLooper();
    }

    private FarEnd farEnd() throws Exception {
        FarEnd farEnd = new FarEnd("far" + System.nanoTime());
        farEnds.add(farEnd);
        return farEnd;
    }

    /** Fetches a token from the app's server and ties this user to it. */
    private void associate() throws Exception {
        ApiRequest.getInstance().getOAuthToken(recorder, recorder);
        recorder.await("result");
        // The token comes from the server's POST /tokens. The association that follows ties it to
        // userId, and only then can a session be created with it.
        token = ((OAuthToken) recorder.result).getAccessToken();
        phone.associateAccessToken(userId, token, recorder, recorder);
        recorder.await("success");
    }

    /** Logs in and, once the session is ready, starts the event service. */
    private void login() throws Exception {
        associate();
        phone.login(token);
        recorder.await("ready");
        startService();
    }

    private void startService() {
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, as the system would
        // when starting the service.
        service = Robolectric.buildService(WebRTCSDKService.class,
                new Intent(context, WebRTCSDKService.class)).create().startCommand(0, 1);
    }

    /** A call from the far end, answered here; returns the far end. */
    private FarEnd connectedCall() throws Exception {
        FarEnd caller = farEnd();
        caller.dial(userId, AUDIO);
        recorder.await("invitation AUDIO");
        phone.answer(recorder.invitation.getCallId(), AUDIO);
        // The server sends session-open to both parties when the callee answers. The far end's
        // copy is consumed here so that its next await sees a later event.
        caller.await("session-open");
        recorder.await("call CONNECTED");
        return caller;
    }

    @Test
    public void tokenIsFetchedFromTheAppServer() throws Exception {
        ApiRequest.getInstance().getOAuthToken(recorder, recorder);
        recorder.await("result");
        OAuthToken fetched = (OAuthToken) recorder.result;
        assertEquals("Bearer", fetched.getTokenType());
        assertFalse(fetched.isAccessTokenExpired());
    }

    @Test
    public void associateNeedsAKnownToken() throws Exception {
        // The server rejects an unknown token with 401, which reaches the SDK error callback as
        // "failure".
        phone.associateAccessToken(userId, "unknown", recorder, recorder);
        recorder.await("failure");
        associate();
        assertEquals(userId, phone.getUserId());
    }

    @Test
    public void loginCreatesOneSession() throws Exception {
        phone.login("unknown");
        recorder.await("phone LOGGING_IN");
        recorder.await("error CREATE_SESSION");
        recorder.await("phone LOGGED_OUT");

        login();
        recorder.await("phone LOGGED_IN");
        assertTrue(phone.sessionOpen());
        // A second login while logged in is refused with CREATE_SESSION, and the phone stays
        // LOGGED_IN.
        phone.login(token);
        recorder.await("error CREATE_SESSION");
        assertEquals(Phone.PhoneState.LOGGED_IN, phone.getPhoneState());

        // A session reply without x-expires is reported as an error.
        HttpServer noExpiry = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Replies 201 with a Location header but no x-expires. A length of -1 sends no body.
        noExpiry.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Location", "/sessions/s1");
            exchange.sendResponseHeaders(201, -1);
            exchange.close();
        });
        noExpiry.start();
        Constants.setBfURL("http://localhost:" + noExpiry.getAddress().getPort());
        // The instance is built while the base URL points at the bare server, and the URL is
        // restored straight after. The test relies on the instance keeping the URL it saw when
        // constructed.
        ApiRequest request = new ApiRequest();
        Constants.setBfURL(FarEnd.BASE);
        request.createSession(token, recorder, recorder);
        recorder.await("failure");
        noExpiry.stop(0);
    }

    @Test
    public void eventChannelRecoversFromAnErrorAndDeliversEvents() throws Exception {
        associate();
        phone.login(token);
        recorder.await("ready");
        // The server forgets the session, so the channel's request for events is refused.
        FarEnd.send(token, "DELETE", "/sessions/" + phone.getSessionId(), null);
        startService();
        recorder.await("error END_SESSION");
        recorder.await("phone LOGGED_OUT");
        // The service stays running after the error, so the later login can reopen the channel
        // through it.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // Logging in again reopens the channel, and server events reach the listeners.
        phone.login(token);
        recorder.await("phone LOGGED_IN");
        // The far end offers VIDEO, which the invitation reports as AUDIO_VIDEO.
        farEnd().dial(userId, VIDEO);
        recorder.await("invitation AUDIO_VIDEO");
    }

    @Test
    public void outgoingCallConnectsOrEnds() throws Exception {
        login();
        // No such user is logged in, so the server answers the caller at once with
        // session-terminated and "User not found".
        phone.dial("nobody", AUDIO);
        recorder.await("connecting AUDIO");
        recorder.await("user not found");
        recorder.await("call DISCONNECTED");

        FarEnd callee = farEnd();
        phone.dial(callee.userId, AUDIO);
        recorder.await("connecting AUDIO");
        assertEquals(userId, callee.await("invitation-received").getString("from"));
        phone.cancel();
        assertEquals("Call canceled", callee.await("session-terminated").getString("reason"));
        recorder.await("canceled");
        recorder.await("call DISCONNECTED");

        phone.dial(callee.userId, VIDEO);
        recorder.await("connecting AUDIO_VIDEO");
        // The call id is the last segment of resourceURL. The callee's URL names its own session
        // but the same call id.
        String callId = FarEnd.callId(callee.await("invitation-received"));
        callee.act(callId, "call-answer", VIDEO, null);
        recorder.await("connected");
        recorder.await("call CONNECTED");
        assertEquals(Phone.CallType.OUTGOING, phone.getCallType());
    }

    @Test
    public void incomingCallIsRejectedOrAnswered() throws Exception {
        login();
        FarEnd caller = farEnd();
        caller.dial(userId, VIDEO);
        recorder.await("invitation AUDIO_VIDEO");
        assertArrayEquals(new InvitationEvent[] {recorder.invitation}, phone.getInvitationEvents());
        assertEquals(caller.userId, recorder.invitation.getFrom());
        phone.rejectCall(recorder.invitation);
        assertEquals("Call rejected", caller.await("session-terminated").getString("reason"));
        recorder.await("rejected");
        assertEquals(0, phone.getInvitationEvents().length);

        // A call that ends before it is answered leaves the list.
        String callId = caller.dial(userId, AUDIO);
        recorder.await("invitation AUDIO");
        assertEquals(1, phone.getInvitationEvents().length);
        // The far end ends the call before it is answered. The phone reports "ended" and drops the
        // invitation.
        caller.end(callId, "terminate");
        recorder.await("ended");
        assertEquals(0, phone.getInvitationEvents().length);

        connectedCall();
        assertEquals(Phone.CallType.INCOMING, phone.getCallType());
        assertEquals(0, phone.getInvitationEvents().length);
    }

    @Test
    public void hangupFromEitherEndResetsStates() throws Exception {
        login();
        FarEnd farEnd = connectedCall();
        phone.hangup();
        recorder.await("call DISCONNECTING");
        // A plain hang-up carries no reason, unlike a reject or cancel.
        assertFalse(farEnd.await("session-terminated").has("reason"));
        recorder.await("ended");
        recorder.await("call DISCONNECTED");

        farEnd = connectedCall();
        // holdCall returns a receiver for the local SDP. The test supplies ON_HOLD directly
        // instead of generating one.
        phone.holdCall().onSdpReady(ON_HOLD);
        recorder.await("hold HOLD");
        // The far end terminates while the hold is in place. Disconnecting must also reset the
        // hold state to NOHOLD.
        farEnd.end(FarEnd.callId(farEnd.await("mod-received")), "terminate");
        recorder.await("ended");
        recorder.await("call DISCONNECTED");
        recorder.await("hold NOHOLD");
        assertEquals(Phone.CallType.NOCALL, phone.getCallType());
    }

    @Test
    public void holdResumeAndModifications() throws Exception {
        login();
        FarEnd farEnd = connectedCall();
        phone.holdCall().onSdpReady(ON_HOLD);
        recorder.await("hold HOLDING");
        JSONObject hold = farEnd.await("mod-received");
        assertTrue(hold.getString("sdp").contains("a=sendonly"));
        recorder.await("hold HOLD");
        String callId = FarEnd.callId(hold);
        // The far end accepts, echoing the modId it was given. The server forwards mod-terminated
        // with that same id.
        farEnd.act(callId, "accept-call-mod", AUDIO, hold.getString("modId"));
        recorder.await("mod terminated");
        assertEquals(hold.getString("modId"), recorder.mod.getModId());
        phone.resumeCall().onSdpReady(AUDIO);
        recorder.await("hold RESUMING");
        recorder.await("hold NOHOLD");
        // The resume also reaches the far end as a modification. It is consumed here, since the
        // far end's await takes events strictly in arrival order.
        farEnd.await("mod-received");

        // The far end holds this end, which accepts the modification.
        farEnd.act(callId, "initiate-call-hold", ON_HOLD, null);
        recorder.await("mod received");
        recorder.await("hold HELD");
        recorder.await("mod INITMODIFICATION");
        // Stands in for the media layer confirming the remote SDP, which moves the modification
        // state from INITMODIFICATION to MODIFICATION.
        recorder.modCallback.onSetRemoteSuccess();
        recorder.await("mod MODIFICATION");
        // Accepting with the received modId completes the modification. The far end then sees
        // mod-terminated carrying that id.
        phone.acceptModification(AUDIO, recorder.mod.getModId());
        recorder.await("mod NOMODIFICATION");
        assertEquals(recorder.mod.getModId(), farEnd.await("mod-terminated").getString("modId"));
        farEnd.act(callId, "initiate-call-resume", AUDIO, null);
        recorder.await("hold NOHOLD");
    }

    @Test
    public void logoutClosesTheChannelAndStopsTheService() throws Exception {
        login();
        // Polls for up to 1000 rounds of about 5 ms each until the event socket is open, so that
        // logout has an open channel to close.
        for (int i = 0; i < 1000 && !EventHandler.getInstance().isWebsocketOpen(); i++) {
            idle();
        }
        phone.logout();
        recorder.await("phone LOGGING_OUT");
        recorder.await("logged out");
        recorder.await("phone LOGGED_OUT");
        assertFalse(phone.sessionOpen());
        // Waits for the socket to close before checking that the service has stopped itself.
        for (int i = 0; i < 1000 && EventHandler.getInstance().isWebsocketOpen(); i++) {
            idle();
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /**
     * Uses the same idle-and-sleep step as PhoneRecorder.await, without any event to match.
     */
    private static void idle() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        Thread.sleep(5);
    }
}
