/*
 * Holds the columns that the favorites and summary table rows share: FavoriteExercise adds nothing
 * to it, while LearnedExercise adds scores, sound paths, tries, translation and an unlocked flag.
 * Subclasses pass a whole row in column order to the one constructor, every field is set there
 * once, and the getters only read it back.
 */
package us.brinonex.elsa.learning.model;

import java.util.List;

import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;
import us.brinonex.elsa.api.speech.server.model.receiver.WordStressMarker;

/**
 * An exercise as kept in one of the learning tables: when it was stored, its text and where it
 * comes from, the native speaker's audio, and the last score type with its phoneme or stress
 * feedback.
 */
public abstract class SavedExercise {

    /**
     * Null for a LearnedExercise built without a time stamp, until the database stamps it when the
     * row is written.
     */
    private final String timeStamp;
    private final String moduleId;
    private final String lessonId;
    private final int curriculumExerciseId;
    /**
     * Kept as a plain string here, whereas LearnedLesson holds a GameType value.
     */
    private final String gameType;
    private final String exercise;
    private final String elsaSoundPath;
    private final String scoreType;
    /**
     * Both lists are stored as passed in, with no copy made here, so a caller that later changes
     * its list changes this exercise as well.
     */
    private final List<WordStressMarker> stressMarkers;
    private final List<Phoneme> phonemes;

    protected SavedExercise(String timeStamp, String moduleId, String lessonId, int curriculumExerciseId,
                            String gameType, String exercise, String elsaSoundPath, String scoreType,
                            List<WordStressMarker> stressMarkers, List<Phoneme> phonemes) {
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

    /**
     * Returns the stored list itself, or null if the row was built with null.
     */
    public List<WordStressMarker> getStressMarkers() {
        return stressMarkers;
    }

    public List<Phoneme> getPhonemes() {
        return phonemes;
    }
}
