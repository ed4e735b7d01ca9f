package us.brinonex.elsa.prefs.model;

import com.google.gson.annotations.SerializedName;

/**
 * A referred friend who accepted the invite, and whether the user has been told about it.
 */
public class ReferredUserAcceptanceStatus {

    @SerializedName("user_id")
    private final String userId;
    @SerializedName("shown")
    private final boolean shown;

    public ReferredUserAcceptanceStatus(String userId, boolean shown) {
        this.userId = userId;
        this.shown = shown;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isShown() {
        return shown;
    }
}
