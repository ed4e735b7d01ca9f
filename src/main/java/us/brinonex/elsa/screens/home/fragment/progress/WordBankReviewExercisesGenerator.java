package us.brinonex.elsa.screens.home.fragment.progress;

import java.util.ArrayList;
import java.util.List;

import us.brinonex.elsa.learning.model.LearnedExercise;

/**
 * Picks the words of a word bank review: unlocked words only, at most the review count.
 */
public class WordBankReviewExercisesGenerator {
    private final List<LearnedExercise> exercises;

    public WordBankReviewExercisesGenerator(List<LearnedExercise> exercises) {
        this.exercises = exercises;
    }

    public List<LearnedExercise> getUnlockedExercise(List<LearnedExercise> list) {
        List<LearnedExercise> unlocked = new ArrayList<>();
        if (list != null) {
            for (LearnedExercise exercise : list) {
                if (exercise != null && exercise.isUnlocked()) {
                    unlocked.add(exercise);
                }
            }
        }
        return unlocked;
    }

    public List<LearnedExercise> getReviewList() {
        List<LearnedExercise> unlocked = getUnlockedExercise(exercises);
        int count = Math.min(unlocked.size(), WordBankReviewCountGenerator.getReviewCount());
        return new ArrayList<>(unlocked.subList(0, count));
    }

    /**
     * The unlocked words from the tapped position on, at most the review count. Empty when the
     * tapped word is locked or the position is out of range.
     */
    public List<LearnedExercise> getExercisesFromPosition(int position) {
        List<LearnedExercise> result = new ArrayList<>();
        if (exercises == null || position < 0 || position >= exercises.size()) {
            return result;
        }
        LearnedExercise tapped = exercises.get(position);
        if (tapped == null || !tapped.isUnlocked()) {
            return result;
        }
        List<LearnedExercise> rest = getUnlockedExercise(exercises.subList(position, exercises.size()));
        int count = Math.min(rest.size(), WordBankReviewCountGenerator.getReviewCount());
        result.addAll(rest.subList(0, count));
        return result;
    }
}
