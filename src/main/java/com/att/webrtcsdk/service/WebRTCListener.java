/*
 * Callbacks that WebRTCSocketHandler sends for open, parsed events, close and errors.
 */
package com.att.webrtcsdk.service;

/**
 * Listener for websocket events.
 */
public interface WebRTCListener {

    void onEvent(WebRTCEvent event);

    void onOpen();

    void onClose(int code, String s);

    void onError(String s);

}
