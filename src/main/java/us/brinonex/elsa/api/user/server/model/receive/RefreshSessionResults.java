/*
 * Reply to a session refresh: the new session from key session and a refresh token from
 * refresh_token; the key here is session, not session_token as in LoginResult.
 */
package us.brinonex.elsa.api.user.server.model.receive;

import com.google.gson.annotations.SerializedName;

public class RefreshSessionResults {

    @SerializedName("session")
    private final String session;
    @SerializedName("refresh_token")
    private final String refreshToken;

    public RefreshSessionResults(String session, String refreshToken) {
        this.session = session;
        this.refreshToken = refreshToken;
    }

    public String getSession() {
        return session;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
