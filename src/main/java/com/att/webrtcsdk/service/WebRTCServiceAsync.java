/*
 * Thin wrapper that pairs one WebSocketConnection with one WebRTCSocketHandler for a fixed URI.
 * Connect, disconnect and listener changes pass straight through, and startPolling sends the only
 * outgoing message.
 */
package com.att.webrtcsdk.service;

import android.util.Log;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;

import org.json.JSONException;
import org.json.JSONObject;

public final class WebRTCServiceAsync {

    private static final String TAG = "WebRTCServiceAsync";
    private final String wsuri;
    private final WebSocketConnection connection;
    private final WebRTCSocketHandler socketHandler;

    private void logJsonError(Throwable t) {
        Log.wtf(TAG, "Unable to create JSON object", t);
    }

    public WebRTCServiceAsync(String wsuri) {
        this.wsuri = wsuri;

        connection = new WebSocketConnection();
        socketHandler = new WebRTCSocketHandler();
    }

    public void connect() throws WebSocketException {
        // The same handler instance serves every connect, so its listener list survives
        // reconnects.
        connection.connect(wsuri, socketHandler);
    }

    public void disconnect() {
        connection.disconnect();
    }

    public boolean isConnected() {
        return connection.isConnected();
    }

    public void addListener(WebRTCListener listener) {
        socketHandler.addListener(listener);
    }

    public void clearListeners() {
        socketHandler.clearListeners();
    }

    /**
     * Sends {"event":"event","data":{"token":…,"sessionId":…}} as one text frame; if building the
     * JSON throws, the error is only logged and nothing is sent.
     */
    public void startPolling(String accessToken, String sessionId) {
        try {
            JSONObject apiRequest = new JSONObject();
            apiRequest.put("token", accessToken);
            apiRequest.put("sessionId", sessionId);
            JSONObject websocketMessage = new JSONObject()
                    .put("event", "event")
                    .put("data", apiRequest);
            connection.sendTextMessage(websocketMessage.toString());
        } catch (JSONException e) {
            logJsonError(e);
        }
    }
}
