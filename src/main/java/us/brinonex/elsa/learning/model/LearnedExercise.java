package us.brinonex.elsa.learning.model;

import java.util.List;

import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;
import us.brinonex.elsa.api.speech.server.model.receiver.WordStressMarker;

/**
 * One practised exercise as kept in the summary table: its text, where it comes from, the native
 * speaker's audio, the last score type with its phoneme or stress feedback, the first and the
 * latest score, the number of tries and the translation.
 */
public class LearnedExercise {

    private final String timeStamp;
    private final String moduleId;
    private final String lessonId;
    private final int curriculumExerciseId;
    private final String gameType;
    private final String exercise;
    private final String elsaSoundPath;
    private final String scoreType;
    private final List<WordStressMarker> stressMarkers;
    private final List<Phoneme> phonemes;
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
        this.timeStamp = timeStamp;
        this.moduleId = moduleId;
        this.lessonId = lessonId;
        this.curriculumExerciseId = curriculumExerciseId;
        this.gameType = gameType;
        this.exercise = exercise;
        this.elsaSoundPath = elsaSoundPath;
        this.scoreType = scoreType;
        this.stressMarkers = stressMarkers;
        this.phonemes = phonemes;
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

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getLessonId() {
        return lessonId;
    }

    public int getCurriculumExerciseId() {
        return curriculumExerciseId;
    }

    public String getGameType() {
        return gameType;
    }

    public String getExercise() {
        return exercise;
    }

    public String getElsaSoundPath() {
        return elsaSoundPath;
    }

    public String getScoreType() {
        return scoreType;
    }

    public List<WordStressMarker> getStressMarkers() {
        return stressMarkers;
    }

    public List<Phoneme> getPhonemes() {
        return phonemes;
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
