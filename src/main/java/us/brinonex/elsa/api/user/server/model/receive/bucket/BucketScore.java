/*
 * One scored attempt inside BucketScores: the score, the spans that were scored and when it was
 * recorded. It reuses WordBankEntryTarget from the post package for the spans, so a change to that
 * class changes both what is sent and what is read here.
 */
package us.brinonex.elsa.api.user.server.model.receive.bucket;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import us.brinonex.elsa.api.user.server.model.post.WordBankEntryTarget;

public class BucketScore {

    /**
     * Boxed Float, so a reply without a score yields null, not 0.
     */
    @SerializedName("score")
    private final Float score;
    @SerializedName("targets")
    private final List<WordBankEntryTarget> targets;
    @SerializedName("created_at")
    private final String createdAt;

    public BucketScore(Float score, List<WordBankEntryTarget> targets, String createdAt) {
        this.score = score;
        this.targets = targets;
        this.createdAt = createdAt;
    }

    public Float getScore() {
        return score;
    }

    public List<WordBankEntryTarget> getTargets() {
        return targets;
    }

    public String getCreatedAt() {
        return createdAt;
    }
}
