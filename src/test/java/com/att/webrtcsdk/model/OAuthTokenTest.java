/*
 * Checks that OAuthToken derives its expiry from issue time plus lifetime, and that
 * OAuthTokenHandler persists a token so that a second handler on the same application context can
 * load it, until it is cleared. Robolectric supplies that application context.
 */
package com.att.webrtcsdk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OAuthTokenTest {
    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    @Test
    public void expiry() {
        assertFalse(new OAuthToken("a", "Bearer", 3600, "r", now()).isAccessTokenExpired());
        // Issued one full lifetime ago, so by the time of the check the 3600 seconds have run out.
        assertTrue(new OAuthToken("a", "Bearer", 3600, "r", now() - 3600).isAccessTokenExpired());
        OAuthToken forever = new OAuthToken("a", "Bearer", OAuthToken.NO_EXPIRATION, "r", 0);
        assertEquals(OAuthToken.NO_EXPIRATION, forever.getAccessTokenExpiry());
        assertFalse(forever.isAccessTokenExpired());
        // A token built without arguments has no expiry data, and it reports itself expired.
        assertTrue(new OAuthToken().isAccessTokenExpired());
    }

    @Test
    public void handlerSavesLoadsAndClears() {
        OAuthTokenHandler handler = new OAuthTokenHandler(RuntimeEnvironment.getApplication());
        // Storage starts empty here, and a load then gives null rather than an empty token.
        assertNull(handler.loadToken());
        handler.saveToken(new OAuthToken("access", "Bearer", 3600, "refresh", 1000));

        // A new handler reads what the first one saved, so the stored token outlives the handler
        // instance.
        OAuthToken loaded = new OAuthTokenHandler(RuntimeEnvironment.getApplication()).loadToken();
        assertEquals("access", loaded.getAccessToken());
        assertEquals("refresh", loaded.getRefreshToken());
        // Issued at 1000 with a lifetime of 3600, which gives an expiry of 1000 + 3600 = 4600.
        assertEquals(4600, loaded.getAccessTokenExpiry());

        handler.clearToken();
        assertNull(handler.loadToken());
    }
}
