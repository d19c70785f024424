/*
 * Parses each websocket text frame into a WebRTCEvent or an error string and passes it to every
 * registered WebRTCListener, along with open and close notifications. Frames with an "error"
 * object, "data" objects carrying "message", and text that fails to parse become onError calls.
 * Other "event" frames become events, and anything else is only logged.
 */
package com.att.webrtcsdk.service;

import android.util.Log;

import de.tavendo.autobahn.WebSocketHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class WebRTCSocketHandler extends WebSocketHandler {

    private final String TAG = "WebRTCSocketHandler";

    /**
     * Listeners are called in the order they were added; adding one twice makes it receive each
     * callback twice.
     */
    protected final List<WebRTCListener> listeners;

    private void propagateEvent(WebRTCEvent event) {
        for (WebRTCListener listener : listeners) {
            listener.onEvent(event);
        }
    }

    private void propagateError(String s) {
        for (WebRTCListener listener : listeners) {
            listener.onError(s);
        }
    }

    public WebRTCSocketHandler() {
        listeners = new ArrayList<WebRTCListener>();
    }

    @Override
    public void onOpen() {
        Log.d(TAG, "onOpen()");
        for (WebRTCListener listener : listeners) {
            listener.onOpen();
        }
    }

    @Override
    public void onTextMessage(String payload) {
        try {
            JSONObject jpayload = new JSONObject(payload);

            // "error" is checked before "event", so a frame that has both is handled as an error.
            if (jpayload.has("error")) {
                JSONObject jevent = jpayload.getJSONObject("error");
                propagateError(jevent.toString());
            } else if (jpayload.has("event")){
                Log.d(TAG, "onTextMessage(): " + payload);
                // The event body lives under "data", not under the "event" key that was tested.
                JSONObject jevent = jpayload.getJSONObject("data");

                // A "message" inside the data marks a server-side error instead of an event.
                if (jevent.has("message")) {
                    propagateError(jevent.getString("message"));
                } else {
                    // type, from, resourceURL and state are required; if any is missing, a
                    // JSONException is thrown and reported to listeners as an error. modId, sdp
                    // and reason are optional and are null when absent.
                    JSONObject jeventObject = jevent.getJSONObject("eventObject");
                    String type = jeventObject.getString("type");
                    String from = jeventObject.getString("from");
                    String resourceUrl = jeventObject.getString("resourceURL");
                    String modId = jeventObject.has("modId") ? jeventObject.getString("modId"):null;
                    String sdp = jeventObject.has("sdp") ? jeventObject.getString("sdp") : null;
                    String reason = jeventObject.has("reason") ? jeventObject.getString("reason") : null;
                    String state = jeventObject.getString("state");

                    WebRTCEvent event = new WebRTCEvent(type, from, resourceUrl, modId, state, sdp, reason);
                    propagateEvent(event);
                }
            } else {
                Log.e(TAG, "Unknown text message: " + payload);
            }

        } catch (JSONException e) {
            // A parse failure reaches listeners as the exception's message text.
            Log.e(TAG, "Unable to parse JSON payload", e);
            propagateError(e.getMessage());
        }
    }

    @Override
    public void onClose(int code, String reason) {
        Log.d(TAG, "onClose()");
        for (WebRTCListener listener : listeners) {
            listener.onClose(code, reason);
        }
    }

    public void addListener(WebRTCListener eventListener) {
        listeners.add(eventListener);
    }

    public void clearListeners() {
        listeners.clear();
    }

}
