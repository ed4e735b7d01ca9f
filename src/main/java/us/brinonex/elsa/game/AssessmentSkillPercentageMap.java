package us.brinonex.elsa.game;

import us.brinonex.elsa.api.content.server.model.assessment.Skill;

/**
 * A skill of a finished assessment with the user's percentage in it.
 */
public class AssessmentSkillPercentageMap {
    private final Skill skill;
    private final float percentage;

    public AssessmentSkillPercentageMap(Skill skill, float percentage) {
        this.skill = skill;
        this.percentage = percentage;
    }

    public float getPercentage() {
        return percentage;
    }

    public Skill getSkill() {
        return skill;
    }
}
