// Stand-in for the Facebook SDK's AccessToken: the current token is null until a login sets one; changes are reported to the AccessTokenTrackers.
package com.facebook;

import java.util.Date;

public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;
    private final Date expires;

    public AccessToken(String accessToken, String applicationId, String userId, Date expirationTime) {
        this.token = accessToken;
        this.expires = expirationTime;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken oldAccessToken;
        synchronized (AccessToken.class) {
            oldAccessToken = currentAccessToken;
            currentAccessToken = accessToken;
        }
        if (oldAccessToken != accessToken) {
            AccessTokenTracker.notifyChanged(oldAccessToken, accessToken);
        }
    }

    public String getToken() {
        return token;
    }

    public boolean isExpired() {
        return expires != null && new Date().after(expires);
    }
}
