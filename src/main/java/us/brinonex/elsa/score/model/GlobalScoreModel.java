/*
 * Holds a user's overall speaking scores: a native-speaker percentage, seven float scores, a
 * per-skill score map and a bootstrap flag. getDefaultConstructor fills it from the stored
 * preference and falls back to 100% and zeros when no positive average native score is recorded.
 * resetProgress builds a zeroed starting state. Only the percentage getter changes the value it
 * returns, clamping it to 0–100.
 */
package us.brinonex.elsa.score.model;

import java.util.HashMap;

import us.brinonex.elsa.api.user.server.model.receive.lesson.SkillScore;
import us.brinonex.elsa.api.user.server.model.receive.state.UserState;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.user.UserProfile;

public class GlobalScoreModel {
    private final float globalNativeSpeakerPercentage;
    private final float ons;
    private final float wss;
    private final float sis;
    private final float fls;
    private final float lis;
    private final float eps;
    /**
     * Keyed by skill. Both factory methods store a non-null map, but the constructor stores
     * whatever it is given.
     */
    private final HashMap<String, SkillScore> skillScores;
    private final float ielts;
    private final boolean bootstrap;

    public GlobalScoreModel(float globalNativeSpeakerPercentage, boolean bootstrap, float ons, float wss, float sis, float fls,
                            float lis, float eps, HashMap<String, SkillScore> skillScores, float ielts) {
        this.globalNativeSpeakerPercentage = globalNativeSpeakerPercentage;
        this.bootstrap = bootstrap;
        this.ons = ons;
        this.wss = wss;
        this.sis = sis;
        this.fls = fls;
        this.lis = lis;
        this.eps = eps;
        this.skillScores = skillScores;
        this.ielts = ielts;
    }

    /**
     * Each source is optional: a null preference, profile or state leaves the defaults in place.
     * State scores are copied only when the average native score is positive, so a state reporting
     * 0 keeps 100% and all-zero scores rather than mixing in partial values. The bootstrap flag is
     * read from the profile either way.
     */
    public static GlobalScoreModel getDefaultConstructor(Preference preference) {
        float globalNativeSpeakerPercentage = 100f;
        float ons = 0f;
        float wss = 0f;
        float sis = 0f;
        float fls = 0f;
        float lis = 0f;
        float eps = 0f;
        float ielts = 0f;
        // Evaluates to false.
        boolean bootstrap = 0 != 0;
        HashMap<String, SkillScore> skillScores = null;

        if (preference != null) {
            UserProfile userProfile = preference.getUserProfile();

            if (userProfile != null) {
                bootstrap = userProfile.isBootstrap();
            }

            UserState userState = preference.getUserState();

            if (userState != null) {
                float avgNativeScore = userState.getAverageNativeScore();
                if (avgNativeScore > 0) {
                    globalNativeSpeakerPercentage = avgNativeScore;
                    ons = userState.getOns();
                    wss = userState.getWss();
                    sis = userState.getSis();
                    fls = userState.getFls();
                    lis = userState.getLis();
                    eps = userState.getEps();
                    ielts = userState.getIELTS();
                    skillScores = userState.getSkillScores();

                    // Values in the (0, 1] range are fractions and get scaled to a percentage;
                    // larger values are already percentages and are used as they are.
                    if (globalNativeSpeakerPercentage <= 1 && globalNativeSpeakerPercentage > 0) {
                        // For example, 0.85 becomes 85, exactly 1 becomes 100, and 85 stays 85.
                        globalNativeSpeakerPercentage = globalNativeSpeakerPercentage * 100;
                    }
                }
            }
        }

        // Replaces a missing map with an empty one, so getSkillScores on the result is never null.
        if (skillScores == null) {
            skillScores = new HashMap<>();
        }

        return new GlobalScoreModel(globalNativeSpeakerPercentage, bootstrap, ons, wss, sis, fls, lis, eps, skillScores, ielts);
    }

    // Call Only to Reset Progress
    public static GlobalScoreModel resetProgress() {
        // Unlike the default with no stored state, bootstrap is true here.
        return new GlobalScoreModel(100f, true, 0f, 0f, 0f, 0f,
                0f, 0f, new HashMap<>(), 0f);
    }

    public float getEps() {
        return eps;
    }

    public float getFls() {
        return fls;
    }

    /**
     * Clamps rather than rejects out-of-range values: 130 reads as 100 and -5 as 0. The field
     * itself keeps the raw value.
     */
    public float getGlobalNativeSpeakerPercentage() {
        float correctScoreValue = globalNativeSpeakerPercentage;
        if (correctScoreValue > 100) {
            correctScoreValue = 100;
        }
        if (correctScoreValue < 0) {
            correctScoreValue = 0;
        }

        return correctScoreValue;
    }

    public float getIELTS() {
        return ielts;
    }

    public float getLis() {
        return lis;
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
