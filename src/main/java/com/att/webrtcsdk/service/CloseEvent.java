package com.att.webrtcsdk.service;

/**
 * Posted on the event bus when the websocket has closed, with the close code and reason.
 */
public class CloseEvent {

    private final int code;
    private final String reason;

    /**
     * The code and reason are stored exactly as given, with no checks.
     */
    public CloseEvent(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }
}
