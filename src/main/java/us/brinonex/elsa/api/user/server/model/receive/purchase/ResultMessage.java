/*
 * Generic reply holding one message string from the message key, null when that key is absent.
 */
package us.brinonex.elsa.api.user.server.model.receive.purchase;

import com.google.gson.annotations.SerializedName;

public class ResultMessage {

    @SerializedName("message")
    private final String message;

    public ResultMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
