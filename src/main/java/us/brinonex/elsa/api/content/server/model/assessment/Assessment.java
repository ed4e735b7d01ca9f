package us.brinonex.elsa.api.content.server.model.assessment;

import java.util.List;

/**
 * An assessment test (its assessment.json): the sentences to say and the skills they measure.
 */
public class Assessment {
    private String assessmentId;
    private List<AssessmentSentence> sentences;
    private List<Skill> skills;

    public String getAssessmentId() {
        return assessmentId;
    }

    public List<AssessmentSentence> getSentences() {
        return sentences;
    }

    public List<Skill> getSkills() {
        return skills;
    }
}
