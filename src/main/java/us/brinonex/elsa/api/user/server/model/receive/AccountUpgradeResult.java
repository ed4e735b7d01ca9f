/*
 * Reply to an account upgrade holding only the server's message text from the message key, which
 * is null when the reply lacks it.
 */
package us.brinonex.elsa.api.user.server.model.receive;

import com.google.gson.annotations.SerializedName;

public class AccountUpgradeResult {

    @SerializedName("message")
    private final String message;

    public AccountUpgradeResult(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
