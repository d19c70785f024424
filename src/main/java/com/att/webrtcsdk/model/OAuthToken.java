/*
 * Immutable holder for an OAuth token that derives its absolute expiry, in seconds since the
 * epoch, as expiresIn plus creationTime. Expiry is checked against the current epoch second. An
 * expiresIn of NO_EXPIRATION marks a token that never expires.
 */
package com.att.webrtcsdk.model;

public final class OAuthToken {

    /**
     * Sentinel for expiresIn; getAccessTokenExpiry passes it through unchanged instead of adding
     * creationTime to it.
     */
    public static final long NO_EXPIRATION = -1;

    private final String accessToken;

    private final String tokenType;

    private final long expiresIn;

    private final String refreshToken;

    private final long creationTime;


    public OAuthToken(String accessToken, String tokenType, long expiresIn, String refreshToken, long creationTime) {
        this.accessToken = accessToken;
        this.tokenType = tokenType;
        this.expiresIn = expiresIn;
        this.refreshToken = refreshToken;
        this.creationTime = creationTime;
    }

    public OAuthToken(){
        // Empty token stamped with the current second; with expiresIn 0 its expiry equals
        // creationTime, so it counts as expired at once.
        this(null, null, 0, null, xtimestamp());
    }

    private static int xtimestamp(){
        // Current time in whole seconds since the epoch, the unit creationTime and expiresIn are
        // compared in.
        return (int) (System.currentTimeMillis()/1000);
    }

    public boolean isAccessTokenExpired() {
        // For example, a token created at second 1000 with expiresIn 3600 is expired from second
        // 4600 on, while a NO_EXPIRATION token never is.
        return getAccessTokenExpiry() != NO_EXPIRATION && xtimestamp() >= getAccessTokenExpiry();
    }

    public long getAccessTokenExpiry() {
        if (expiresIn == NO_EXPIRATION)
            return NO_EXPIRATION;
        return expiresIn + creationTime;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getCreationTime() {
        return creationTime;
    }
}
