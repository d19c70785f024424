/*
 * Persists the five fields of one OAuthToken in a private SharedPreferences file and rebuilds the
 * token from it on load. Whether the access-token key is present decides whether a token exists.
 * Because clearToken removes only that key, loadToken returns null afterwards even though the
 * other keys stay stored.
 */
package com.att.webrtcsdk.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * OAuth Token Handler.  Saves and retrieves tokens
 */
public class OAuthTokenHandler {
    private static final String ACCESS_TOKEN = "ACCESS_TOKEN";
    private static final String TOKEN_TYPE = "TOKEN_TYPE";
    private static final String EXPIRES_IN = "EXPIRES_IN";
    private static final String REFRESH_TOKEN = "REFRESH_TOKEN";
    private static final String CREATION_TIME = "CREATION_TIME";
    private static final String TAG = OAuthTokenHandler.class.getSimpleName();

    private final SharedPreferences sharedPreferences;

    public OAuthTokenHandler(Context context) {
        // The file is named after the class's simple name, so every handler instance reads and
        // writes the same stored token.
        sharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    public void saveToken(OAuthToken token) {
        Log.d(TAG, "Saving token...");
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so a following loadToken sees the new values.
        sharedPreferences
                .edit()
                .putString(ACCESS_TOKEN, token.getAccessToken())
                .putString(TOKEN_TYPE, token.getTokenType())
                .putString(REFRESH_TOKEN, token.getRefreshToken())
                .putLong(EXPIRES_IN, token.getExpiresIn())
                .putLong(CREATION_TIME, token.getCreationTime())
                .apply();
    }

    public OAuthToken loadToken() {
        Log.d(TAG, "Loading token...");
        // The access-token key alone signals a stored token; leftover keys from a cleared token
        // are ignored.
        if (!sharedPreferences.contains(ACCESS_TOKEN)) return null;

        // Missing numeric keys fall back to -1, so an absent expiresIn reads as NO_EXPIRATION and
        // the rebuilt token never expires.
        return new OAuthToken(
                sharedPreferences.getString(ACCESS_TOKEN, null),
                sharedPreferences.getString(TOKEN_TYPE, null),
                sharedPreferences.getLong(EXPIRES_IN, -1),
                sharedPreferences.getString(REFRESH_TOKEN, null),
                sharedPreferences.getLong(CREATION_TIME, -1)
        );
    }

    public void clearToken() {
        Log.d(TAG, "Clearing token...");
        // Removing just this key is enough for loadToken to report no token; the refresh token,
        // type and times remain in storage.
        sharedPreferences
                .edit()
                .remove(ACCESS_TOKEN)
                .apply();
    }
}
