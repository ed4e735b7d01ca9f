/*
 * Carries an account deletion request's type, password and facebook token under the JSON keys
 * named by the Gson annotations.
 */
package us.brinonex.elsa.api.user.server.model.post;

import com.google.gson.annotations.SerializedName;

public class AccountDeleteBody {

    @SerializedName("type")
    private final String type;
    @SerializedName("password")
    private final String password;
    @SerializedName("facebook_token")
    private final String facebookToken;

    /**
     * The fields are final and have no getters, so the values set here are the ones sent.
     */
    public AccountDeleteBody(String type, String password, String facebookToken) {
        this.type = type;
        this.password = password;
        this.facebookToken = facebookToken;
    }

}
