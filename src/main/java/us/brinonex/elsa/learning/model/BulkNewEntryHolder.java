package us.brinonex.elsa.learning.model;

/**
 * An exercise from the server's word bank that is not stored yet, with the time of its latest
 * score, to be inserted in one batch.
 */
public class BulkNewEntryHolder {

    private final LearnedExercise learnedExercise;
    private final String createdAt;

    public BulkNewEntryHolder(LearnedExercise learnedExercise, String createdAt) {
        this.learnedExercise = learnedExercise;
        this.createdAt = createdAt;
    }

    public LearnedExercise getLearnedExercise() {
        return learnedExercise;
    }

    public String getCreatedAt() {
        return createdAt;
    }
}
