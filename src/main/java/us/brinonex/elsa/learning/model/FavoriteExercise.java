package us.brinonex.elsa.learning.model;

import java.util.List;

import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;
import us.brinonex.elsa.api.speech.server.model.receiver.WordStressMarker;

/**
 * An exercise the user marked as a favorite, as kept in the favorites table.
 */
public class FavoriteExercise extends SavedExercise {

    /**
     * A favorites table row, in column order.
     */
    public FavoriteExercise(String timeStamp, String moduleId, String lessonId, int curriculumExerciseId,
                            String gameType, String exercise, String elsaSoundPath, String scoreType,
                            List<WordStressMarker> stressMarkers, List<Phoneme> phonemes) {
        super(timeStamp, moduleId, lessonId, curriculumExerciseId, gameType, exercise, elsaSoundPath, scoreType,
                stressMarkers, phonemes);
    }
}
