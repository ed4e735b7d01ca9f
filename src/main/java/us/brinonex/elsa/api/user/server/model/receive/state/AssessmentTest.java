/*
 * Holds one assessment record received from the user server as JSON; Gson fills each final field
 * from the key named in its @SerializedName, and the getters return those values unchanged. The
 * constructor and getters copy references only, so the results list is the same object the caller
 * passed in or that Gson built.
 */
package us.brinonex.elsa.api.user.server.model.receive.state;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import us.brinonex.elsa.api.user.server.model.post.AssessmentSkillResult;

public class AssessmentTest {

    @Expose
    @SerializedName(value = "id")
    private final String id;

    @Expose
    @SerializedName(value = "creation_date")
    private final String creationDate;

    /**
     * The scores are boxed Float rather than float, so when Gson leaves a field unset because its
     * key is absent, it stays null rather than 0; callers must check for null before unboxing.
     */
    @Expose
    @SerializedName(value = "overall_score")
    private final Float overallScore;

    @Expose
    @SerializedName(value = "results")
    private final List<AssessmentSkillResult> results;

    @Expose
    @SerializedName(value = "wss")
    private final Float wss;

    @Expose
    @SerializedName(value = "fls")
    private final Float fls;

    @Expose
    @SerializedName(value = "ons")
    private final Float ons;

    @Expose
    @SerializedName(value = "sis")
    private final Float sis;

    @Expose
    @SerializedName(value = "lis")
    private final Float lis;

    @Expose
    @SerializedName(value = "eps")
    private final Float eps;

    @Expose
    @SerializedName(value = "ielts")
    private final Float ielts;

    /**
     * The parameters follow the field order exactly, and every argument is stored as given, so
     * null scores and a null results list are kept without any check.
     */
    public AssessmentTest(String id, String creationDate, Float overallScore,
                          List<AssessmentSkillResult> results, Float wss,
                          Float fls, Float ons, Float sis, Float lis, Float eps, Float ielts) {
        this.id = id;
        this.creationDate = creationDate;
        this.overallScore = overallScore;
        this.results = results;
        this.wss = wss;
        this.fls = fls;
        this.ons = ons;
        this.sis = sis;
        this.lis = lis;
        this.eps = eps;
        this.ielts = ielts;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public Float getEps() {
        return eps;
    }

    public Float getFls() {
        return fls;
    }

    public String getId() {
        return id;
    }

    public Float getIelts() {
        return ielts;
    }

    public Float getLis() {
        return lis;
    }

    public Float getOns() {
        return ons;
    }

    public Float getOverallScore() {
        return overallScore;
    }

    /**
     * Returns the stored list itself, not a copy, so anything added or removed through it changes
     * this record.
     */
    public List<AssessmentSkillResult> getResults() {
        return results;
    }

    public Float getSis() {
        return sis;
    }

    public Float getWss() {
        return wss;
    }
}
