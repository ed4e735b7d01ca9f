package us.brinonex.elsa.api.user.server.model.receive.referral;

import com.google.gson.annotations.SerializedName;

/**
 * A lesson unlocked by a referral reward, by the numeric module and lesson ids; 0 means unknown.
 */
public class ReferralUnlockedLesson {

    @SerializedName("module_id")
    private final int moduleId;
    @SerializedName("lesson_id")
    private final int lessonId;
    @SerializedName("is_latest")
    private final boolean latest;

    public ReferralUnlockedLesson(int moduleId, int lessonId, boolean latest) {
        this.moduleId = moduleId;
        this.lessonId = lessonId;
        this.latest = latest;
    }

    public int getModuleId() {
        return moduleId;
    }

    public int getLessonId() {
        return lessonId;
    }

    public boolean isLatest() {
        return latest;
    }
}
