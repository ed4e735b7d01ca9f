package us.brinonex.elsa.screens.home.model;

import us.brinonex.elsa.learning.model.LearnedExercise;

/**
 * How one word bank exercise went in a review: whether it is now mastered and the exercise as last
 * played.
 */
public class ReviewExerciseData {
    private final Boolean mastered;
    private final LearnedExercise latestExercise;

    public ReviewExerciseData(Boolean mastered, LearnedExercise latestExercise) {
        this.mastered = mastered;
        this.latestExercise = latestExercise;
    }

    public LearnedExercise getLatestExercise() {
        return latestExercise;
    }

    public Boolean isMastered() {
        return mastered;
    }
}
