package us.brinonex.elsa.prefs.model;

import com.google.gson.annotations.SerializedName;

/**
 * The Firestore user id and the Firebase token it was read from.
 */
public class FireStoreData {

    @SerializedName("fs_user_id")
    private final String fsUserId;
    @SerializedName("token")
    private final String token;

    public FireStoreData(String fsUserId, String token) {
        this.fsUserId = fsUserId;
        this.token = token;
    }

    public String getFsUserId() {
        return fsUserId;
    }

    public String getToken() {
        return token;
    }
}
