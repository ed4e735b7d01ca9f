/*
 * Reply to a password recovery request holding one message string from the message key, null when
 * the key is absent.
 */
package us.brinonex.elsa.api.user.server.model.receive;

import com.google.gson.annotations.SerializedName;

public class PasswordRecoverResult {

    @SerializedName("message")
    private final String message;

    public PasswordRecoverResult(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
