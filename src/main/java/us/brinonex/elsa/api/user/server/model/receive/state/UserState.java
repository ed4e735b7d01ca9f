/*
 * Holds the user's overall state as returned by the user server: lists of modules and assessment
 * tests, a map of skill scores, and a set of top-level float scores plus a bootstrap flag. Gson
 * fills the final fields by their @SerializedName keys, and the getters hand back the same
 * references and values. Each assessment test in the list carries its own per-test scores,
 * separate from the top-level ones here.
 */
package us.brinonex.elsa.api.user.server.model.receive.state;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;

import us.brinonex.elsa.api.user.server.model.receive.lesson.SkillScore;

public class UserState {

    @Expose
    @SerializedName(value = "modules")
    private final List<UserStateModule> modules;

    /**
     * Declared as a concrete HashMap rather than Map, so Gson builds a HashMap for it, and
     * getSkillScores returns that same mutable map.
     */
    @Expose
    @SerializedName(value = "skills_scores")
    private final HashMap<String, SkillScore> skillScores;

    @Expose
    @SerializedName(value = "assessment_tests")
    private final List<AssessmentTest> assessmentTests;

    /**
     * Unlike AssessmentTest, the scores here are primitive floats, so when Gson leaves a field
     * unset because its key is absent it reads as 0 and can't be told apart from a real 0.
     */
    @Expose
    @SerializedName(value = "average_native_score")
    private final float averageNativeScore;

    @Expose
    @SerializedName(value = "ons")
    private final float ons;

    @Expose
    @SerializedName(value = "wss")
    private final float wss;

    @Expose
    @SerializedName(value = "sis")
    private final float sis;

    @Expose
    @SerializedName(value = "fls")
    private final float fls;

    @Expose
    @SerializedName(value = "lis")
    private final float lis;

    @Expose
    @SerializedName(value = "eps")
    private final float eps;

    @Expose
    @SerializedName(value = "ielts")
    private final float ielts;

    /**
     * An absent key leaves this false.
     */
    @Expose
    @SerializedName(value = "bootstrap")
    private final boolean bootstrap;

    /**
     * The parameter order puts lis before fls, which differs from the field order, so positional
     * callers must pass them in the order given here; for example, the ninth argument is stored in
     * lis.
     */
    public UserState(List<UserStateModule> modules, HashMap<String, SkillScore> skillScores,
                     List<AssessmentTest> assessmentTests, float averageNativeScore,
                     float ons, float wss, float sis, float lis, float fls, float eps, float ielts, boolean bootstrap) {
        this.modules = modules;
        this.skillScores = skillScores;
        this.assessmentTests = assessmentTests;
        this.averageNativeScore = averageNativeScore;
        this.ons = ons;
        this.wss = wss;
        this.sis = sis;
        this.fls = fls;
        this.lis = lis;
        this.eps = eps;
        this.ielts = ielts;
        this.bootstrap = bootstrap;
    }

    public List<AssessmentTest> getAssessmentTests() {
        return assessmentTests;
    }

    public float getAverageNativeScore() {
        return averageNativeScore;
    }

    public float getEps() {
        return eps;
    }

    public float getFls() {
        return fls;
    }

    /**
     * Unlike the other score getters, this one is named getIELTS in capitals, so callers must use
     * that name.
     */
    public float getIELTS() {
        return ielts;
    }

    public float getLis() {
        return lis;
    }

    public List<UserStateModule> getModules() {
        return modules;
    }

    public float getOns() {
        return ons;
    }

    public float getSis() {
        return sis;
    }

    public HashMap<String, SkillScore> getSkillScores() {
        return skillScores;
    }

    public float getWss() {
        return wss;
    }

    public boolean isBootstrap() {
        return bootstrap;
    }
}
