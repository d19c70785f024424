/*
 * Replacement for Autobahn|Android's de.tavendo.autobahn.WebSocketConnection (see
 * WebSocketException). The WebSocket protocol is handed on to Java-WebSocket's client.
 */
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.net.URISyntaxException;

public class WebSocketConnection {
    private static final String TAG = "WebSocketConnection";

    private WebSocketClient client;

    /**
     * Starts connecting; the handler's callbacks come on the looper of the calling thread.
     */
    public void connect(String wsUri, final WebSocketHandler handler) throws WebSocketException {
        URI uri;
        try {
            uri = new URI(wsUri);
        } catch (URISyntaxException e) {
            throw new WebSocketException("invalid WebSockets URI: " + e.getMessage());
        }
        if (!"ws".equals(uri.getScheme()) && !"wss".equals(uri.getScheme())) {
            throw new WebSocketException("unsupported scheme for WebSockets URI");
        }
        if (isConnected()) {
            throw new WebSocketException("already connected");
        }

        final Handler callbacks = new Handler(Looper.myLooper());
        client = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                callbacks.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onOpen();
                    }
                });
            }

            @Override
            public void onMessage(final String message) {
                callbacks.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onTextMessage(message);
                    }
                });
            }

            @Override
            public void onClose(final int code, final String reason, boolean remote) {
                callbacks.post(new Runnable() {
                    @Override
                    public void run() {
                        // The code handed on is Java-WebSocket's close code, such as 1000 or 1006.
                        // Autobahn|Android instead gives the handler its own small codes, such as
                        // CLOSE_NORMAL (1) and CLOSE_CANNOT_CONNECT (2).
                        handler.onClose(code, reason);
                    }
                });
            }

            @Override
            public void onError(Exception ex) {
                // Java-WebSocket follows every error with onClose, which tells the handler.
                Log.w(TAG, "WebSocket error", ex);
            }
        };
        client.connect();
    }

    public void disconnect() {
        if (client != null) {
            client.close();
        }
    }

    public boolean isConnected() {
        return client != null && client.isOpen();
    }

    /**
     * Sends the message; one sent on a connection that is not open is dropped.
     */
    public void sendTextMessage(String payload) {
        if (!isConnected()) {
            Log.w(TAG, "Not connected, message dropped");
            return;
        }
        client.send(payload);
    }
}
