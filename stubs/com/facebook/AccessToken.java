// Stand-in for the Facebook SDK's com.facebook.AccessToken: the signed-in token, kept in memory; no server to refresh it.
package com.facebook;

import android.util.Log;

import java.util.Date;

public class AccessToken {
    public interface AccessTokenRefreshCallback {
        void OnTokenRefreshed(AccessToken accessToken);
        void OnTokenRefreshFailed(FacebookException exception);
    }

    private static AccessToken current = null;
    private final String token;
    private final Date expires;

    public AccessToken(String token, Date expires) {
        this.token = token;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Only the static field changes here; the Facebook SDK also saves the token to its cache and
     * notifies AccessTokenTracker listeners.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public Date getExpires() {
        return expires;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    public static void refreshCurrentAccessTokenAsync() {
        refreshCurrentAccessTokenAsync(null);
    }

    /** There is no server to ask, so every refresh fails. */
    public static void refreshCurrentAccessTokenAsync(AccessTokenRefreshCallback callback) {
        Log.d("AccessToken", "refreshCurrentAccessTokenAsync failed: no server");
        if (callback != null) {
            callback.OnTokenRefreshFailed(new FacebookException("No server to refresh the token"));
        }
    }
}
