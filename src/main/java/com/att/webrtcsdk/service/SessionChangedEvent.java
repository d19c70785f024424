/*
 * Immutable value holding an access token, a session id and an expiry count. All three are set in
 * the constructor and only read afterwards through getters.
 */
package com.att.webrtcsdk.service;

public class SessionChangedEvent {

    private final String accessToken;
    private final String sessionId;
    private final int expiresIn;

    public SessionChangedEvent(String accessToken, String sessionId, int expiresIn) {
        this.accessToken = accessToken;
        this.sessionId = sessionId;
        this.expiresIn = expiresIn;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getExpiresIn() {
        return expiresIn;
    }
}
