/*
 * Replacement for Autobahn|Android's de.tavendo.autobahn.WebSocketException: Autobahn|Android is
 * not served, so this package holds the members the SDK calls, over Java-WebSocket.
 */
package de.tavendo.autobahn;

public class WebSocketException extends Exception {
    public WebSocketException(String message) {
        super(message);
    }
}
