/*
 * Holds one assessment's id, creation date and score list under Gson keys. All three fields carry
 * @Expose, so they survive a Gson instance that excludes unannotated fields.
 */
package us.brinonex.elsa.api.user.server.model.post;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AssessmentLessonScore {

    @Expose
    @SerializedName("assessment_id")
    private final String assessmentId;

    @Expose
    @SerializedName("creation_date")
    private final String creationDate;

    /**
     * The list reference is stored and returned as given, so later changes by the caller show
     * through getScores.
     */
    @Expose
    @SerializedName("scores")
    private final List<AssessmentScore> scores;

    public AssessmentLessonScore(String assessmentId, String creationDate, List<AssessmentScore> scores) {
        this.assessmentId = assessmentId;
        this.creationDate = creationDate;
        this.scores = scores;
    }

    public String getAssessmentId() {
        return assessmentId;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public List<AssessmentScore> getScores() {
        return scores;
    }
}
