/*
 * Immutable part of the exercise summary JSON that identifies the module, lesson and sentence
 * played and the attempt number, written under snake_case keys.
 */
package us.brinonex.elsa.api.speech.server.model.post;

import com.google.gson.annotations.SerializedName;

/**
 * Which exercise and which attempt at it, for the exercise summary.
 */
public class ExerciseTrialInfo {
    @SerializedName("module_id")
    private final String moduleId;

    @SerializedName("lesson_id")
    private final String lessonId;

    @SerializedName("sentence")
    private final String sentence;

    /**
     * The attempt number is stored as the caller counts it, with no check that it is positive or
     * starts at 1.
     */
    @SerializedName("try_count")
    private final int tryCount;

    public ExerciseTrialInfo(String moduleId, String lessonId, String sentence, int tryCount) {
        this.moduleId = moduleId;
        this.lessonId = lessonId;
        this.sentence = sentence;
        this.tryCount = tryCount;
    }

    public String getLessonId() {
        return lessonId;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getSentence() {
        return sentence;
    }

}
