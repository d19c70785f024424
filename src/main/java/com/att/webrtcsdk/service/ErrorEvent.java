package com.att.webrtcsdk.service;

/**
 * Posted on the event bus when the websocket reports an error or cannot connect.
 */
public class ErrorEvent {

    private final String error;

    /**
     * The error text is stored as given, including null.
     */
    public ErrorEvent(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
