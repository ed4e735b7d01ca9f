/*
 * Immutable part of the exercise summary JSON that gives the user id and native language under
 * snake_case keys, both stored as given with no null or format check.
 */
package us.brinonex.elsa.api.speech.server.model.post;

import com.google.gson.annotations.SerializedName;

/**
 * Who played the exercise, for the exercise summary.
 */
public class ExerciseUserInfo {
    @SerializedName("user_id")
    private final String userId;

    @SerializedName("native_language")
    private final String nativeLanguage;

    public ExerciseUserInfo(String userId, String nativeLanguage) {
        this.userId = userId;
        this.nativeLanguage = nativeLanguage;
    }

    public String getNativeLanguage() {
        return nativeLanguage;
    }

    public String getUserId() {
        return userId;
    }
}
