/*
 * Replacement for Autobahn|Android's de.tavendo.autobahn.WebSocketHandler (see
 * WebSocketException).
 */
package de.tavendo.autobahn;

/**
 * Receives a connection's events on the looper of the thread that connected it.
 */
public class WebSocketHandler {
    public void onOpen() {
    }

    public void onTextMessage(String payload) {
    }

    /**
     * Called when the connection closes, and when it could not be made at all.
     */
    public void onClose(int code, String reason) {
    }
}
