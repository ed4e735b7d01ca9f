/*
 * Splits the exercises the learning engine reports as practised today into a mastered list and a
 * needs-work list, and exposes the lists and their counts. The constructor does all the work once,
 * so the results reflect the engine's state when the object was built. The no-argument constructor
 * passes null lessons through to the engine.
 */
package us.brinonex.elsa.screens.helper;

import java.util.ArrayList;
import java.util.List;

import us.brinonex.elsa.content.holder.LocalLesson;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.learning.LearningEngine;
import us.brinonex.elsa.learning.model.LearnedExercise;
import us.brinonex.elsa.score.ScoreType;
import us.brinonex.elsa.utils.StringUtils;

public class DayWordsChecker {
    private List<LocalLesson> lessons;
    private List<LearnedExercise> mastered;
    private List<LearnedExercise> needsWork;
    private List<LearnedExercise> practicedWords;

    public DayWordsChecker() {
        this(null);
    }

    public DayWordsChecker(List<LocalLesson> lessons) {
        this.lessons = lessons;
        practicedWords = new ArrayList<>();
        needsWork = new ArrayList<>();
        mastered = new ArrayList<>();
        loadPracticedWords();
    }

    /**
     * An exercise with a CORRECT score type (in any letter case) is mastered, any other non-empty
     * type needs work, and a null or empty type goes in neither list. So the total can exceed the
     * two counts: 5 words with 3 CORRECT, 1 other and 1 blank give 3 mastered, 1 needing work and
     * 5 in total.
     */
    private void loadPracticedWords() {
        LearningEngine learningEngine = GlobalContext.get(GlobalContext.LEARNING_ENGINE);
        // Without a registered learning engine, every list stays empty and every count is zero.
        practicedWords = learningEngine == null ? new ArrayList<>() : learningEngine.getTodaysPracticedWords(lessons);

        for (LearnedExercise practicedExercise : practicedWords) {
            String scoreType = practicedExercise.getScoreType();

            if (!StringUtils.isNullOrEmpty(scoreType)) {
                if (scoreType.equalsIgnoreCase(ScoreType.CORRECT.getScoreType())) {
                    mastered.add(practicedExercise);
                } else {
                    needsWork.add(practicedExercise);
                }
            }
        }
    }

    public List<LearnedExercise> getLearnedExercises() {
        return practicedWords == null ? new ArrayList<>() : practicedWords;
    }

    public List<LearnedExercise> getMastered() {
        return mastered;
    }

    public int getMasteredWordCount() {
        return mastered != null ? mastered.size() : 0;
    }

    public List<LearnedExercise> getNeededWork() {
        return needsWork;
    }

    public int getNeedsWorkCount() {
        return needsWork != null ? needsWork.size() : 0;
    }

    public int getTotalCount() {
        return practicedWords != null ? practicedWords.size() : 0;
    }
}
