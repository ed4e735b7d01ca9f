/*
 * Immutable pair of an assessment id and the Assessment loaded for it. The id is kept apart from
 * the Assessment's own assessmentId, and the constructor does not check that the two match.
 */
package us.brinonex.elsa.api.content.server.model.assessment;

/**
 * The content server's answer for one assessment id.
 */
public class AssessmentTestResource {
    private final String assessmentId;
    private final Assessment assessment;

    public AssessmentTestResource(String assessmentId, Assessment assessment) {
        this.assessmentId = assessmentId;
        this.assessment = assessment;
    }

    public Assessment getAssessment() {
        return assessment;
    }

    public String getAssessmentId() {
        return assessmentId;
    }
}
