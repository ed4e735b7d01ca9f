package us.brinonex.elsa.prefs.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The lessons finished in the current session, under the session's token. The list is changed in place
 * as lessons finish.
 */
public class LessonSessionDataHolder {

    @SerializedName("session_token")
    private final String sessionToken;
    @SerializedName("lesson_data")
    private final List<LessonData> lessonData;
    @SerializedName("session_finished")
    private boolean sessionFinished;

    public LessonSessionDataHolder(String sessionToken, List<LessonData> lessonData) {
        this.sessionToken = sessionToken;
        this.lessonData = lessonData;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public List<LessonData> getLessonData() {
        return lessonData;
    }

    public boolean isSessionFinished() {
        return sessionFinished;
    }

    public void setSessionFinished(boolean sessionFinished) {
        this.sessionFinished = sessionFinished;
    }
}
