/*
 * Immutable JSON body for the last lesson played, written with the snake_case keys given by
 * SerializedName. The constructor takes all four ids and stores them without checks. It is left to
 * the caller which of themeId or topicId is filled, and nothing prevents both or neither from
 * being set.
 */
package us.brinonex.elsa.api.firebase.firestore.model.lastplayed;

import com.google.gson.annotations.SerializedName;

/**
 * The last lesson played from a planet (themeId set) or a topic (topicId set).
 */
public class LastPlayedBody {
    @SerializedName("module_id")
    private final String moduleId;

    @SerializedName("lesson_id")
    private final String lessonId;

    @SerializedName("theme_id")
    private final String themeId;

    @SerializedName("topic_id")
    private final String topicId;

    public LastPlayedBody(String moduleId, String lessonId, String themeId, String topicId) {
        this.moduleId = moduleId;
        this.lessonId = lessonId;
        this.themeId = themeId;
        this.topicId = topicId;
    }

    public String getLessonId() {
        return lessonId;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getThemeId() {
        return themeId;
    }

    public String getTopicId() {
        return topicId;
    }
}
