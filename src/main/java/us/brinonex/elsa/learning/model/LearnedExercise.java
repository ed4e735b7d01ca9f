package us.brinonex.elsa.learning.model;

import java.util.List;

import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;
import us.brinonex.elsa.api.speech.server.model.receiver.WordStressMarker;

/**
 * One practised exercise as kept in the summary table: its text, where it comes from, the native
 * speaker's audio, the last score type with its phoneme or stress feedback, the first and the
 * latest score, the number of tries and the translation.
 */
public class LearnedExercise extends SavedExercise {

    private final int initialScore;
    private final String initialSoundPath;
    private final int latestScore;
    private final String bestSoundPath;
    private final int numberOfTry;
    private final String translation;
    private boolean unlocked;

    /**
     * A summary table row, in column order.
     */
    public LearnedExercise(String timeStamp, String moduleId, String lessonId, int curriculumExerciseId,
                           String gameType, String exercise, String elsaSoundPath, String scoreType,
                           List<WordStressMarker> stressMarkers, List<Phoneme> phonemes,
                           int initialScore, String initialSoundPath, int latestScore, String bestSoundPath,
                           int numberOfTry, String translation) {
        super(timeStamp, moduleId, lessonId, curriculumExerciseId, gameType, exercise, elsaSoundPath, scoreType,
                stressMarkers, phonemes);
        this.initialScore = initialScore;
        this.initialSoundPath = initialSoundPath;
        this.latestScore = latestScore;
        this.bestSoundPath = bestSoundPath;
        this.numberOfTry = numberOfTry;
        this.translation = translation;
    }

    /**
     * A record not stored yet; the database stamps it when it is written.
     */
    public LearnedExercise(String moduleId, String lessonId, int curriculumExerciseId,
                           String gameType, String exercise, String elsaSoundPath, String scoreType,
                           List<WordStressMarker> stressMarkers, List<Phoneme> phonemes,
                           int initialScore, String initialSoundPath, int latestScore, String bestSoundPath,
                           int numberOfTry, String translation) {
        this(null, moduleId, lessonId, curriculumExerciseId, gameType, exercise, elsaSoundPath, scoreType,
                stressMarkers, phonemes, initialScore, initialSoundPath, latestScore, bestSoundPath,
                numberOfTry, translation);
    }

    public int getInitialScore() {
        return initialScore;
    }

    public String getInitialSoundPath() {
        return initialSoundPath;
    }

    public int getLatestScore() {
        return latestScore;
    }

    public String getBestSoundPath() {
        return bestSoundPath;
    }

    public int getNumberOfTry() {
        return numberOfTry;
    }

    public String getTranslation() {
        return translation;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }
}
