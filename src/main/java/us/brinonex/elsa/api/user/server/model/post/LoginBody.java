/*
 * Builds a login request for either email-and-password or facebook-token sign-in, taking the type
 * string from the matching Type constant. Both public constructors go through the private one and
 * leave the unused credentials null.
 */
package us.brinonex.elsa.api.user.server.model.post;

import us.brinonex.elsa.api.user.server.model.Type;

public class LoginBody {

    private final String type;
    private final String email;
    private String password;
    private String facebookToken;

    public LoginBody(String email, String password) {
        // Sets type to "basic"; facebookToken stays null.
        this(Type.BASIC.getType(), email, password, null);
    }

    public LoginBody(String facebookToken) {
        // Sets type to "facebook"; email and password stay null.
        this(Type.FACEBOOK.getType(), null, null, facebookToken);
    }

    private LoginBody(String type, String email, String password, String facebookToken) {
        this.type = type;
        this.email = email;
        this.password = password;
        this.facebookToken = facebookToken;
    }

    public String getEmail() {
        return email;
    }

    public String getFacebookToken() {
        return facebookToken;
    }

    public String getPassword() {
        return password;
    }

    public String getType() {
        return type;
    }

    public void setFacebookToken(String facebookToken) {
        this.facebookToken = facebookToken;
    }

    /**
     * Password and token stay mutable through these setters, while type and email are final.
     */
    public void setPassword(String password) {
        this.password = password;
    }

}
