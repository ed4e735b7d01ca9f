/*
 * Holds the outcome of a finished assessment as references set once by the constructor and read
 * through getters; nothing is computed here.
 */
package us.brinonex.elsa.game;

import java.util.List;

import us.brinonex.elsa.api.content.server.model.assessment.Skill;

/**
 * Everything the assessment result screens show: the skills tested, one entry per sentence, the
 * percentage per skill and the overall EPS and IELTS scores.
 */
public class AssessmentGameFinishedData {
    /**
     * The lists are stored as passed in, not copied, so a caller that changes a list afterwards
     * changes what the getter returns.
     */
    private final List<Skill> skills;
    private final List<AssessmentGameResultEntry> assessmentGameResultEntries;
    private final List<AssessmentSkillPercentageMap> skillPercentages;
    /**
     * epsPercentage and ieltsScore are plain floats with no range check; they hold whatever the
     * caller computed, and the getters return them unchanged.
     */
    private final float epsPercentage;
    private final float ieltsScore;

    public AssessmentGameFinishedData(List<Skill> skills, List<AssessmentGameResultEntry> assessmentGameResultEntries,
                                      List<AssessmentSkillPercentageMap> skillPercentages, float epsPercentage,
                                      float ieltsScore) {
        this.skills = skills;
        this.assessmentGameResultEntries = assessmentGameResultEntries;
        this.skillPercentages = skillPercentages;
        this.epsPercentage = epsPercentage;
        this.ieltsScore = ieltsScore;
    }

    public List<AssessmentGameResultEntry> getAssessmentGameResultEntries() {
        return assessmentGameResultEntries;
    }

    public float getEpsPercentage() {
        return epsPercentage;
    }

    public List<AssessmentSkillPercentageMap> getSkillPercentages() {
        return skillPercentages;
    }

    public List<Skill> getSkills() {
        return skills;
    }

    public float getIeltsScore() {
        return ieltsScore;
    }
}
