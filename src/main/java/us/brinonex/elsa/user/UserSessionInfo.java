package us.brinonex.elsa.user;

/**
 * Fields are final, so a new token needs a new instance. On logout, onLogout stores null rather
 * than a logged-out instance.
 */
public class UserSessionInfo {

    // Whether the user is logged in.
    private final boolean userLoggedIn;
    // Current session token.
    private final String sessionToken;
    // Token used to refresh the session.
    private final String refreshToken;
    // Last updated/modified time of the session info.
    private final long lastUpdatedTimeMillis;

    public UserSessionInfo(boolean userLoggedIn, String sessionToken, String refreshToken, long lastUpdatedTimeMillis) {
        this.userLoggedIn = userLoggedIn;
        this.sessionToken = sessionToken;
        this.refreshToken = refreshToken;
        this.lastUpdatedTimeMillis = lastUpdatedTimeMillis;
    }

    public long getLastUpdatedTimeMillis() {
        return lastUpdatedTimeMillis;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public boolean isUserLoggedIn() {
        return userLoggedIn;
    }
}
