/*
 * Reply to a login: a session token, a refresh token and the user's Profile, read from the keys
 * session_token, refresh_token and profile.
 */
package us.brinonex.elsa.api.user.server.model.receive;

import com.google.gson.annotations.SerializedName;

public class LoginResult {

    /**
     * Either token is null when its key is absent; profile is read as a nested Profile object
     * under the same rules.
     */
    @SerializedName("session_token")
    private final String sessionToken;
    @SerializedName("refresh_token")
    private final String refreshToken;
    @SerializedName("profile")
    private final Profile profile;

    public LoginResult(String sessionToken, String refreshToken, Profile profile) {
        this.sessionToken = sessionToken;
        this.refreshToken = refreshToken;
        this.profile = profile;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Profile getProfile() {
        return profile;
    }
}
