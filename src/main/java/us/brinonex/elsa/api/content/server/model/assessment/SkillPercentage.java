/*
 * Immutable result row that pairs a skill's id, name and description with the user's score in that
 * skill.
 */
package us.brinonex.elsa.api.content.server.model.assessment;

/**
 * A skill with the user's score in it, as a percentage.
 */
public class SkillPercentage {
    private final String skillId;
    private final String name;
    private final String description;
    /**
     * Stored exactly as passed, with no rounding or range check, so 0.5 stays 0.5 and 120 stays
     * 120.
     */
    private final float score;

    public SkillPercentage(String skillId, String name, String description, float score) {
        this.skillId = skillId;
        this.name = name;
        this.description = description;
        this.score = score;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public float getScore() {
        return score;
    }

    public String getSkillId() {
        return skillId;
    }
}
