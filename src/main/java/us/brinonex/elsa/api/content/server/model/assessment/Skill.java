package us.brinonex.elsa.api.content.server.model.assessment;

/**
 * A skill an assessment measures; skillId is the id of the theme (planet) that trains it.
 */
public class Skill {
    private final String skillId;
    private final String name;
    private final String description;

    public Skill(String skillId, String name, String description) {
        this.skillId = skillId;
        this.name = name;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public String getSkillId() {
        return skillId;
    }
}
