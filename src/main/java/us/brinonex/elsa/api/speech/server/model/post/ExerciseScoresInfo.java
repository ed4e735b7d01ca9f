/*
 * Immutable part of the exercise summary JSON, holding a score type string and a float nativeness
 * score under the snake_case keys from SerializedName.
 */
package us.brinonex.elsa.api.speech.server.model.post;

import com.google.gson.annotations.SerializedName;

/**
 * The scores shown for the attempt, for the exercise summary.
 */
public class ExerciseScoresInfo {
    /**
     * Plain string; nothing here ties it to an enum's names.
     */
    @SerializedName("score_type")
    private final String scoreType;

    @SerializedName("nativeness_score")
    private final float nativenessScore;

    public ExerciseScoresInfo(String scoreType, float nativenessScore) {
        this.scoreType = scoreType;
        this.nativenessScore = nativenessScore;
    }

    public float getNativenessScore() {
        return nativenessScore;
    }

    public String getScoreType() {
        return scoreType;
    }
}
