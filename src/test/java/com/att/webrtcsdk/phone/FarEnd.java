package com.att.webrtcsdk.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import callserver.CallServer;

import com.att.webrtcsdk.apicall.Constants;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Test helper: the far end of a call, a user speaking the replacement server's HTTP and websocket
 * protocol. Loading it starts the server on a free port and points the SDK's Constants at it.
 */
final class FarEnd {
    /**
     * The static block runs once per class load, so every test in the run shares one server and
     * its users, sessions and calls.
     */
    static final String BASE;

    static {
        CallServer server = new CallServer(0);
        try {
            // Timeout 0 sets no socket read timeout, so idle event sockets stay open; the daemon
            // thread does not keep the test JVM alive.
            server.start(0, true);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        BASE = "http://localhost:" + server.getListeningPort();
        Constants.setBaseURL(BASE);
        Constants.setBfURL(BASE);
        Constants.setSocketUrl("ws://localhost:" + server.getListeningPort());
    }

    final String userId;
    private final BlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();
    private final WebSocketClient socket;
    private final String token;
    private final String sessionId;

    /** Fetches a token, ties it to the user, logs in and asks for the session's events. */
    FarEnd(String userId) throws Exception {
        this.userId = userId;
        token = new JSONObject(send(null, "POST", "/tokens", "{}")).getString("accessToken");
        // The token is tied to the user before the session is asked for, since the server refuses
        // sessions for a token tied to no user.
        send(token, "PUT", "/userIds/" + userId, "");
        sessionId = send(token, "POST", "/sessions", "{}");
        socket = new WebSocketClient(new URI(BASE.replace("http", "ws"))) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                // This first message binds the socket to the session; the server then sends any
                // events it queued before the socket existed.
                send("{\"event\":\"event\",\"data\":{\"token\":\"" + token + "\",\"sessionId\":\"" + sessionId + "\"}}");
            }

            @Override
            public void onMessage(String message) {
                try {
                    events.add(new JSONObject(message).getJSONObject("data").getJSONObject("eventObject"));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        // Returns once the handshake is done; events raised meanwhile are still delivered, because
        // the server queues them until the socket binds.
        socket.connectBlocking();
    }

    /** Sends a request with the token; returns the id ending the Location header, or the body. */
    static String send(String token, String method, String path, String body, String... headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        // Extra headers come as name/value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes("UTF-8"));
        }
        if (connection.getResponseCode() >= 300) {
            throw new IOException(method + " " + path + ": " + connection.getResponseCode());
        }
        String location = connection.getHeaderField("Location");
        // The "\\A" delimiter reads the whole body as one token; an empty body makes next() throw
        // NoSuchElementException.
        return location != null ? location.substring(location.lastIndexOf('/') + 1)
                : new Scanner(connection.getInputStream()).useDelimiter("\\A").next();
    }

    /** Calls the user with the offer; returns the call id. */
    String dial(String calledParty, String sdp) throws Exception {
        return send(token, "POST", "/sessions/" + sessionId + "/calls", new JSONObject()
                .put("call", new JSONObject().put("calledParty", calledParty).put("sdp", sdp)).toString());
    }

    /** Answers, holds, resumes or accepts a modification, by x-calls-action. */
    void act(String callId, String action, String sdp, String modId) throws Exception {
        // A null modId is sent as an empty header, which matches no modification on the server.
        send(token, "PUT", "/sessions/" + sessionId + "/calls/" + callId, new JSONObject()
                .put("callsMediaModifications", new JSONObject().put("sdp", sdp)).toString(),
                "x-calls-action", action, "x-modId", modId == null ? "" : modId);
    }

    /** Rejects, cancels or terminates the call, by x-delete-reason. */
    void end(String callId, String reason) throws IOException {
        send(token, "DELETE", "/sessions/" + sessionId + "/calls/" + callId, null, "x-delete-reason", reason);
    }

    /** Takes the next event, which must be in the given state. */
    JSONObject await(String state) throws Exception {
        // Events are taken in arrival order, so a test must await every event the far end gets, in
        // order, or later checks see the wrong state.
        JSONObject event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no " + state + " event", event);
        assertEquals(state, event.getString("state"));
        return event;
    }

    static String callId(JSONObject event) throws JSONException {
        String url = event.getString("resourceURL");
        // The call id is the last path segment of resourceURL, e.g. ".../calls/abc" gives "abc".
        return url.substring(url.lastIndexOf('/') + 1);
    }

    void logout() throws Exception {
        send(token, "DELETE", "/sessions/" + sessionId, null);
        socket.closeBlocking();
    }
}
