/*
 * Reply to a logout holding one message string from the message key, null when the reply lacks it.
 */
package us.brinonex.elsa.api.user.server.model.receive;

import com.google.gson.annotations.SerializedName;

public class LogoutResult {

    @SerializedName("message")
    private final String message;

    public LogoutResult(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
