/*
 * Pairs a skill id with a score kept as text, and orders results by that score read as a float,
 * lowest first.
 */
package us.brinonex.elsa.api.user.server.model.post;

import us.brinonex.elsa.utils.StringUtils;

public class AssessmentSkillResult implements Comparable<AssessmentSkillResult> {

    private final String skillId;
    private final String score;

    public AssessmentSkillResult(String skillId, String score) {
        this.skillId = skillId;
        this.score = score;
    }

    private String getScore() {
        return score;
    }

    @Override
    public int compareTo(AssessmentSkillResult assessmentSkillResult) {
        return Float.compare(this.getFloatScore(), assessmentSkillResult.getFloatScore());
    }

    /**
     * Returns 0 when StringUtils.isNullOrEmpty flags the score or Float.parseFloat rejects it. So
     * "abc" and "0" compare as equal, while "7.5" gives 7.5 and sorts after both.
     */
    public float getFloatScore() {
        if (StringUtils.isNullOrEmpty(score)) {
            return 0f;
        }

        try {
            return Float.parseFloat(score);
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    public String getSkillId() {
        return skillId;
    }
}
