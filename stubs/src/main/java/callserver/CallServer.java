/*
 * Replacement for the servers the SDK talks to, which cannot be had here: the call API (users,
 * sessions, calls, modifications), the app's own token/websocket server and the event websocket,
 * all on one port. Everything is kept in memory. Run it with the port as the only argument
 * (default 9000, as in the SDK's Constants).
 */
package callserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoWSD;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CallServer extends NanoWSD {
    private static final int EXPIRES_IN = 3600;

    /** A logged-in user's session, its event socket, and the events waiting for that socket. */
    private static final class Session {
        final String id = newId();
        final String token;
        final String userId;
        final List<String> pending = new ArrayList<>();
        WebSocket socket;

        Session(String token, String userId) {
            this.token = token;
            this.userId = userId;
        }
    }

    /** A call between two sessions, and the modifications each side has offered. */
    private static final class Call {
        final String id = newId();
        final Session caller;
        final Session callee;
        final Map<String, Session> modifications = new HashMap<>();

        Call(Session caller, Session callee) {
            this.caller = caller;
            this.callee = callee;
        }

        Session other(Session session) {
            return session == caller ? callee : caller;
        }
    }

    /** Token to the user it is tied to ("" until one is). */
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Session> sessionsByUser = new HashMap<>();
    private final Map<String, Call> calls = new HashMap<>();

    public CallServer(int port) {
        super(port);
    }

    public static void main(String[] args) throws IOException {
        CallServer server = new CallServer(args.length > 0 ? Integer.parseInt(args[0]) : 9000);
        // No read timeout: event sockets stay open while idle.
        server.start(0, false);
        System.out.println("Call server listening on port " + server.getListeningPort());
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static Response json(Response.Status status, JsonObject body) {
        return newFixedLengthResponse(status, "application/json", body.toString());
    }

    private static Response error(Response.Status status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        return json(status, body);
    }

    private static JsonObject readBody(IHTTPSession request) throws IOException {
        String length = request.getHeaders().get("content-length");
        byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
        InputStream in = request.getInputStream();
        for (int read = 0; read < body.length; ) {
            int n = in.read(body, read, body.length - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
        String text = new String(body, "UTF-8").trim();
        return text.isEmpty() ? new JsonObject() : new JsonParser().parse(text).getAsJsonObject();
    }

    private static String bearer(IHTTPSession request) {
        String authorization = request.getHeaders().get("authorization");
        return authorization != null && authorization.startsWith("Bearer ")
                ? authorization.substring("Bearer ".length()) : null;
    }

    private static String string(JsonObject object, String member) {
        return object != null && object.has(member) ? object.get(member).getAsString() : null;
    }

    private String base() {
        return "http://localhost:" + getListeningPort();
    }

    /** Sends the event to the session's socket, or keeps it until the socket asks for events. */
    private void send(Session to, String state, Call call, String from, String sdp, String reason,
                      String modId) {
        JsonObject event = new JsonObject();
        event.addProperty("type", "calls");
        event.addProperty("from", from);
        event.addProperty("resourceURL", base() + "/sessions/" + to.id + "/calls/" + call.id);
        event.addProperty("state", state);
        if (sdp != null) {
            event.addProperty("sdp", sdp);
        }
        if (reason != null) {
            event.addProperty("reason", reason);
        }
        if (modId != null) {
            event.addProperty("modId", modId);
        }
        JsonObject data = new JsonObject();
        data.add("eventObject", event);
        JsonObject message = new JsonObject();
        message.addProperty("event", state);
        message.add("data", data);
        to.pending.add(message.toString());
        flush(to);
    }

    private void flush(Session session) {
        if (session.socket == null) {
            return;
        }
        try {
            for (String message : session.pending) {
                session.socket.send(message);
            }
            session.pending.clear();
        } catch (IOException e) {
            session.socket = null;
        }
    }

    /** Ends the call, telling the given parties why (no reason for a plain hang-up). */
    private void end(Call call, String reason, Session... notify) {
        calls.remove(call.id);
        for (Session session : notify) {
            send(session, "session-terminated", call, call.other(session).userId, null, reason, null);
        }
    }

    @Override
    protected synchronized Response serveHttp(IHTTPSession request) {
        try {
            String[] path = request.getUri().replaceAll("^/+|/+$", "").split("/");
            Method method = request.getMethod();
            JsonObject body = readBody(request);
            if (method == Method.POST && path[0].equals("tokens")) {
                return createToken();
            } else if (method == Method.PUT && path[0].equals("userIds") && path.length == 2) {
                return associate(path[1], bearer(request));
            } else if (method == Method.POST && path[0].equals("websocket")) {
                Session session = sessions.get(string(body, "sessionId"));
                return session != null && session.token.equals(string(body, "token"))
                        ? json(Response.Status.OK, new JsonObject())
                        : error(Response.Status.UNAUTHORIZED, "Unknown session or token");
            } else if (method == Method.POST && path[0].equals("sessions") && path.length == 1) {
                return createSession(bearer(request));
            } else if (!path[0].equals("sessions") || path.length < 2) {
                return error(Response.Status.NOT_FOUND, "No such resource");
            }

            Session session = sessions.get(path[1]);
            if (session == null) {
                return error(Response.Status.NOT_FOUND, "No such session");
            } else if (!session.token.equals(bearer(request))) {
                return error(Response.Status.UNAUTHORIZED, "Token does not own the session");
            } else if (method == Method.DELETE && path.length == 2) {
                return deleteSession(session);
            } else if (method == Method.POST && path.length == 3 && path[2].equals("calls")) {
                JsonObject call = body.getAsJsonObject("call");
                return startCall(session, string(call, "calledParty"), string(call, "sdp"));
            }

            Call call = path.length == 4 && path[2].equals("calls") ? calls.get(path[3]) : null;
            if (call == null || (call.caller != session && call.callee != session)) {
                return error(Response.Status.NOT_FOUND, "No such call");
            } else if (method == Method.PUT) {
                String sdp = string(body.getAsJsonObject("callsMediaModifications"), "sdp");
                return modifyCall(session, call, request.getHeaders().get("x-calls-action"), sdp,
                        request.getHeaders().get("x-modid"));
            } else if (method == Method.DELETE) {
                return deleteCall(session, call, request.getHeaders().get("x-delete-reason"));
            }
            return error(Response.Status.METHOD_NOT_ALLOWED, "Method not allowed");
        } catch (IOException | RuntimeException e) {
            return error(Response.Status.BAD_REQUEST, "Bad request: " + e);
        }
    }

    private Response createToken() {
        JsonObject token = new JsonObject();
        String accessToken = newId();
        tokens.put(accessToken, "");
        token.addProperty("accessToken", accessToken);
        token.addProperty("tokenType", "Bearer");
        token.addProperty("expiresIn", EXPIRES_IN);
        token.addProperty("refreshToken", newId());
        return json(Response.Status.OK, token);
    }

    private Response associate(String userId, String token) {
        if (!tokens.containsKey(token)) {
            return error(Response.Status.UNAUTHORIZED, "Unknown token");
        }
        tokens.put(token, userId);
        return json(Response.Status.OK, new JsonObject());
    }

    private Response createSession(String token) {
        String userId = tokens.get(token);
        if (userId == null || userId.isEmpty()) {
            return error(Response.Status.UNAUTHORIZED, "Token unknown or tied to no user");
        }
        Session session = new Session(token, userId);
        sessions.put(session.id, session);
        sessionsByUser.put(userId, session);
        Response response = json(Response.Status.CREATED, new JsonObject());
        response.addHeader("Location", base() + "/sessions/" + session.id);
        response.addHeader("x-expires", Integer.toString(EXPIRES_IN));
        return response;
    }

    private Response deleteSession(Session session) {
        for (Call call : new ArrayList<>(calls.values())) {
            if (call.caller == session || call.callee == session) {
                end(call, null, call.other(session));
            }
        }
        sessions.remove(session.id);
        sessionsByUser.remove(session.userId, session);
        return json(Response.Status.OK, new JsonObject());
    }

    private Response startCall(Session caller, String calledParty, String sdp) {
        Session callee = sessionsByUser.get(calledParty);
        boolean busy = false;
        for (Call other : calls.values()) {
            busy |= other.caller == callee || other.callee == callee;
        }
        Call call = new Call(caller, callee);
        if (callee == null) {
            send(caller, "session-terminated", call, calledParty, null, "User not found", null);
        } else if (busy) {
            send(caller, "session-terminated", call, calledParty, null, "User busy", null);
        } else {
            calls.put(call.id, call);
            send(callee, "invitation-received", call, caller.userId, sdp, null, null);
        }
        Response response = json(Response.Status.CREATED, new JsonObject());
        response.addHeader("Location", base() + "/sessions/" + caller.id + "/calls/" + call.id);
        return response;
    }

    private Response modifyCall(Session session, Call call, String action, String sdp, String modId) {
        Session other = call.other(session);
        if ("call-answer".equals(action) && session == call.callee) {
            send(call.caller, "session-open", call, session.userId, sdp, null, null);
            send(call.callee, "session-open", call, other.userId, sdp, null, null);
        } else if ("initiate-call-hold".equals(action) || "initiate-call-resume".equals(action)) {
            String newModId = newId();
            call.modifications.put(newModId, session);
            send(other, "mod-received", call, session.userId, sdp, null, newModId);
        } else if ("accept-call-mod".equals(action) && call.modifications.get(modId) == other) {
            call.modifications.remove(modId);
            send(other, "mod-terminated", call, session.userId, sdp, null, modId);
        } else if ("accept-call-mod".equals(action)) {
            return error(Response.Status.NOT_FOUND, "No such modification");
        } else {
            return error(Response.Status.BAD_REQUEST, "Unknown call action: " + action);
        }
        return json(Response.Status.OK, new JsonObject());
    }

    private Response deleteCall(Session session, Call call, String reason) {
        if ("reject".equals(reason)) {
            end(call, "Call rejected", call.caller);
        } else if ("cancel".equals(reason)) {
            end(call, "Call canceled", call.callee);
        } else if ("terminate".equals(reason)) {
            end(call, null, call.caller, call.callee);
        } else {
            return error(Response.Status.BAD_REQUEST, "Unknown delete reason: " + reason);
        }
        return json(Response.Status.OK, new JsonObject());
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        return new WebSocket(handshake) {
            @Override
            protected void onOpen() {
            }

            @Override
            protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean remote) {
                synchronized (CallServer.this) {
                    for (Session session : sessions.values()) {
                        if (session.socket == this) {
                            session.socket = null;
                        }
                    }
                }
            }

            /** {"event":"event","data":{"token","sessionId"}} binds this socket to the session. */
            @Override
            protected void onMessage(WebSocketFrame frame) {
                synchronized (CallServer.this) {
                    try {
                        JsonObject data = new JsonParser().parse(frame.getTextPayload())
                                .getAsJsonObject().getAsJsonObject("data");
                        Session session = sessions.get(string(data, "sessionId"));
                        if (session != null && session.token.equals(string(data, "token"))) {
                            session.socket = this;
                            flush(session);
                        } else {
                            send("{\"error\":{\"message\":\"Unknown session or token\"}}");
                        }
                    } catch (IOException | RuntimeException e) {
                        System.err.println("Bad event request: " + e);
                    }
                }
            }

            @Override
            protected void onPong(WebSocketFrame pong) {
            }

            @Override
            protected void onException(IOException exception) {
            }
        };
    }
}
