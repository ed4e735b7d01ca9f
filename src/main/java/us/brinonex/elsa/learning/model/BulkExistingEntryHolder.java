package us.brinonex.elsa.learning.model;

/**
 * A newer server copy of a stored exercise, to be updated in one batch. The stored row is found by
 * its current question index, which the update replaces with the exercise's curriculum id.
 */
public class BulkExistingEntryHolder {

    private final LearnedExercise learnedExercise;
    private final int existingQuestionIndex;
    private final String createdAt;

    public BulkExistingEntryHolder(LearnedExercise learnedExercise, int existingQuestionIndex, String createdAt) {
        this.learnedExercise = learnedExercise;
        this.existingQuestionIndex = existingQuestionIndex;
        this.createdAt = createdAt;
    }

    public LearnedExercise getLearnedExercise() {
        return learnedExercise;
    }

    public int getExisitngQuestionIndex() {
        return existingQuestionIndex;
    }

    public String getCreatedAt() {
        return createdAt;
    }
}
