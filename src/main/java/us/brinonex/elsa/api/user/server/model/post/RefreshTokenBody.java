/*
 * Holds a refresh token for a request body and offers no getter.
 */
package us.brinonex.elsa.api.user.server.model.post;

public class RefreshTokenBody {

    private final String refreshToken;

    public RefreshTokenBody(String refreshToken) {
        this.refreshToken = refreshToken;
    }

}
