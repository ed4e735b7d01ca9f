package us.brinonex.elsa.learning;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import us.brinonex.elsa.game.GameType;
import us.brinonex.elsa.learning.model.LearnedLesson;

/**
 * Keeps the played lessons ("learned lessons") in the lessons table of LearningDB, with an
 * in-memory copy per game type that is reloaded after each change.
 */
class LLDBHelper {
    private final LearningDB db;
    private final Map<GameType, List<LearnedLesson>> lessonsByGameType = new HashMap<>();

    LLDBHelper(LearningDB db) {
        this.db = db;
    }

    /**
     * Forgets the in-memory lessons; the table itself is cleared by LearningDB.clearAll.
     */
    void clearLL() {
        lessonsByGameType.clear();
    }

    /**
     * The lessons played with the game type, newest first. Null gives an empty list.
     */
    List<LearnedLesson> getLearnedLessons(GameType gameType) {
        if (gameType == null) {
            return new ArrayList<>();
        }
        List<LearnedLesson> lessons = lessonsByGameType.get(gameType);
        if (lessons == null) {
            lessons = db.loadLessons(Collections.singletonList(gameType.getGameType()));
            lessonsByGameType.put(gameType, lessons);
        }
        return lessons;
    }

    /**
     * Stores one play of a lesson. Scores the server did not send are stored as 0, except the
     * linkage score, which is -1 when absent (as is the dropping score, never sent here).
     */
    void onLessonFinished(String moduleId, String lessonId, Integer lessonNumericId, GameType gameType,
                          Integer totalPoints, Float regularScore, Float advancedScore, Float onsScore,
                          Float nsScore, Float epsScore, Float wssScore, Float sisScore, Float lisScore,
                          Float flsScore, Float lnkScore) {
        if (moduleId == null || lessonId == null || gameType == null) {
            return;
        }
        LearnedLesson lesson = new LearnedLesson(String.valueOf(System.currentTimeMillis()),
                moduleId,
                lessonId,
                lessonNumericId != null ? lessonNumericId : 0,
                gameType,
                totalPoints != null ? totalPoints : 0,
                toScore(regularScore, 0),
                toScore(advancedScore, 0),
                toScore(epsScore, 0),
                toScore(onsScore, 0),
                toScore(nsScore, 0),
                toScore(wssScore, 0),
                toScore(sisScore, 0),
                toScore(lisScore, 0),
                toScore(flsScore, 0),
                toScore(lnkScore, -1),
                -1);
        db.insertLesson(lesson);
        lessonsByGameType.remove(gameType);
    }

    private static int toScore(Float score, int defaultValue) {
        return score != null ? Math.round(score) : defaultValue;
    }
}
