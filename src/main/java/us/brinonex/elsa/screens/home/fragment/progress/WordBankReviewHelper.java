/*
 * Steps through a private copy of the word list with currentIndex, which starts at -1 and is
 * advanced by startNext before each word. For each word, startNext looks up its lesson and passes
 * over it when the lesson is missing, locked or not a playable game type. It downloads the lesson
 * first when needed. launch then binds the lesson data in GlobalContext and opens the matching
 * game screen. On a continue press, recordCurrent stores the played word with its latest learned
 * state in finishedData before the next word starts.
 */
package us.brinonex.elsa.screens.home.fragment.progress;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.content.server.model.Exercise;
import us.brinonex.elsa.api.content.server.model.LessonData;
import us.brinonex.elsa.content.holder.ContentHolder;
import us.brinonex.elsa.content.holder.LocalLesson;
import us.brinonex.elsa.game.GameType;
import us.brinonex.elsa.game.QuestionType;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.learning.LearningEngine;
import us.brinonex.elsa.learning.model.LearnedExercise;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.game.conversation.ConversationGameScreen;
import us.brinonex.elsa.screens.game.conversation.VideoConvoGameScreen;
import us.brinonex.elsa.screens.game.curriculum.CurriculumGameScreenV4;
import us.brinonex.elsa.screens.game.curriculum.WordStressGameScreen;
import us.brinonex.elsa.screens.helper.SuccessFailureCallback;
import us.brinonex.elsa.screens.home.ReviewSummaryScreen;
import us.brinonex.elsa.screens.home.model.ReviewExerciseData;
import us.brinonex.elsa.screens.level.LevelUtils;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.StringUtils;

/**
 * Runs a word bank review: each word opens its lesson's game on that exercise; the game screen
 * hands back through onContinueButtonPress / onSkipWordBankEntry. Words whose lesson can't be
 * played are passed over. With showSummary the review ends on the review summary screen.
 */
public class WordBankReviewHelper {
    /**
     * A copy of the caller's list, so later changes to that list can't shift the indexes used
     * here.
     */
    private final List<LearnedExercise> exercises;
    private final boolean showSummary;
    private final boolean mastered;
    private final View loadingView;
    /**
     * One entry per continued word, in play order. Passed-over words add nothing, and neither does
     * the word left through onSkipWordBankEntry.
     */
    private final List<ReviewExerciseData> finishedData = new ArrayList<>();
    /**
     * -1 before the first start. It reaches exercises.size() once the run has ended.
     */
    private int currentIndex = -1;

    public WordBankReviewHelper(List<LearnedExercise> exercises, boolean showSummary, boolean mastered, View loadingView) {
        this.exercises = exercises != null ? new ArrayList<>(exercises) : new ArrayList<LearnedExercise>();
        this.showSummary = showSummary;
        this.mastered = mastered;
        this.loadingView = loadingView;
    }

    public boolean isMastered() {
        return mastered;
    }

    public List<ReviewExerciseData> getFinishedData() {
        return finishedData;
    }

    /**
     * An empty review never counts as finished. Example: 3 words and masteredCount 3 gives true;
     * masteredCount 2 gives false.
     */
    public boolean isFinished(int masteredCount) {
        return !exercises.isEmpty() && masteredCount >= exercises.size();
    }

    public int getTotalExercise() {
        return exercises.size();
    }

    public int getCurrentExerciseCount() {
        // 1-based position of the current word, 0 before the first start. Passed-over words are
        // counted too, since currentIndex steps over them.
        return currentIndex + 1;
    }

    public void startFirstExercise(ScreenBase activity) {
        startFirstExercise(activity, true);
    }

    public void startFirstExercise(ScreenBase activity, boolean showLoading) {
        // Clears the previous run, so calling this again starts over from the first word.
        finishedData.clear();
        currentIndex = -1;
        if (showLoading && loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        // finishCurrent is false here, so the starting screen stays open under the first game.
        startNext(activity, false);
    }

    public void onContinueButtonPress(Activity activity) {
        // Recorded before startNext, because startNext advances currentIndex away from the word
        // just played.
        recordCurrent();
        if (activity instanceof ScreenBase) {
            startNext((ScreenBase) activity, true);
        } else {
            // A caller that is not a ScreenBase can't start the next word, so the review ends
            // there without a summary.
            activity.finish();
        }
    }

    public void onSkipWordBankEntry(Activity activity) {
        // Ends the whole review without recording the current word. The summary still opens if
        // earlier words were recorded.
        if (showSummary && !finishedData.isEmpty()) {
            activity.startActivity(new Intent(activity, ReviewSummaryScreen.class));
        }
        activity.finish();
    }

    private void recordCurrent() {
        // Guards calls made before the first start or after the run has ended.
        if (currentIndex < 0 || currentIndex >= exercises.size()) {
            return;
        }
        LearnedExercise played = exercises.get(currentIndex);
        LearningEngine engine = GlobalContext.get(GlobalContext.LEARNING_ENGINE);
        // Falls back to the list's own copy when there is no engine or the engine has no stored
        // entry.
        LearnedExercise latest = played;
        // Stays null without an engine, so the summary entry carries an unknown mastered state
        // rather than false.
        Boolean isMastered = null;
        if (engine != null) {
            LearnedExercise stored = engine.getLearnedExercise(played.getModuleId(), played.getLessonId(), played.getCurriculumExerciseId());
            if (stored != null) {
                latest = stored;
            }
            isMastered = contains(engine.getExercises(LearningEngine.LearnedCategory.MASTERED), latest);
        }
        finishedData.add(new ReviewExerciseData(isMastered, latest));
    }

    private boolean contains(List<LearnedExercise> list, LearnedExercise exercise) {
        if (list == null) return false;
        for (LearnedExercise item : list) {
            // Matched by module id, lesson id and curriculum exercise id rather than by reference,
            // so an equal entry held as another object still matches.
            if (item != null && StringUtils.equals(item.getModuleId(), exercise.getModuleId())
                    && StringUtils.equals(item.getLessonId(), exercise.getLessonId())
                    && item.getCurriculumExerciseId() == exercise.getCurriculumExerciseId()) {
                return true;
            }
        }
        return false;
    }

    private void startNext(final ScreenBase activity, final boolean finishCurrent) {
        // Incremented first, so a passed-over word still moves the index on.
        currentIndex++;
        if (currentIndex >= exercises.size()) {
            hideLoading();
            // No summary when nothing was recorded, for example when every word was passed over.
            if (showSummary && !finishedData.isEmpty()) {
                activity.startActivity(new Intent(activity, ReviewSummaryScreen.class));
            }
            // Closes only a game screen that called in; a run begun by startFirstExercise leaves
            // its starting screen open.
            if (finishCurrent) {
                activity.finish();
            }
            return;
        }
        LearnedExercise exercise = exercises.get(currentIndex);
        ContentHolder contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);
        final LocalLesson lesson = contentHolder != null ? contentHolder.getLessonFromId(exercise.getModuleId(), exercise.getLessonId()) : null;
        if (lesson == null || !lesson.isUnlocked() || !isPlayable(lesson.getGameType())) {
            // Moves on with the same finishCurrent. A run of unplayable words recurses once per
            // word.
            startNext(activity, finishCurrent);
            return;
        }
        if (LevelUtils.isLessonDownloadedFully(lesson)) {
            launch(activity, lesson, exercise, finishCurrent);
        } else {
            LevelUtils.downloadLesson(activity, lesson.getLessonId(), lesson.getModuleId(), true, new SuccessFailureCallback() {
                @Override
                public void onSuccess() {
                    launch(activity, lesson, exercises.get(currentIndex), finishCurrent);
                }

                @Override
                public void onFailure() {
                    // A failed download shows a toast and moves on to the next word instead of
                    // ending the review.
                    AlertUtils.showToast(activity.getString(R.string.failed_to_load_lesson));
                    startNext(activity, finishCurrent);
                }
            });
        }
    }

    private void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    private boolean isPlayable(GameType gameType) {
        return gameType == GameType.PRONUNCIATION || gameType == GameType.PRONUNCIATION_LINKAGE
                || gameType == GameType.WORD_STRESS || gameType == GameType.CONVERSATION
                || gameType == GameType.CONVERSATION_LINKAGE || gameType == GameType.VIDEO_CONVERSATION;
    }

    /**
     * Gives the question index: the position of the exercise inside the lesson's exercise list.
     */
    private int findQuestionIndex(LessonData lessonData, int curriculumExerciseId) {
        if (lessonData == null || lessonData.getExercises() == null) {
            return 0;
        }
        int index = 0;
        for (Exercise exercise : lessonData.getExercises()) {
            if (exercise != null && exercise.getId() == curriculumExerciseId) {
                return index;
            }
            index++;
        }
        // When no exercise has that id, the id itself is used as a position if it is in range,
        // otherwise 0. Example: id 7 in a lesson of 5 exercises gives 0, while id 2 gives 2.
        return curriculumExerciseId >= 0 && curriculumExerciseId < lessonData.getExercises().size() ? curriculumExerciseId : 0;
    }

    private void launch(ScreenBase activity, LocalLesson lesson, LearnedExercise exercise, boolean finishCurrent) {
        LessonData lessonData = LevelUtils.getLessonData(lesson.getResourcePath());
        // Lesson data that can't be loaded is treated like an unplayable lesson, and the word is
        // passed over.
        if (lessonData == null) {
            startNext(activity, finishCurrent);
            return;
        }
        hideLoading();
        GlobalContext.bind(GlobalContext.LESSON_DATA_HOLDER, GsonFactory.get().toJson(lessonData));
        GameType gameType = lesson.getGameType();
        Class<?> screenClass;
        // PRONUNCIATION and PRONUNCIATION_LINKAGE both reach the final branch, since startNext
        // only lets the six isPlayable types get here.
        if (gameType == GameType.VIDEO_CONVERSATION) {
            screenClass = VideoConvoGameScreen.class;
        } else if (gameType == GameType.CONVERSATION || gameType == GameType.CONVERSATION_LINKAGE) {
            screenClass = ConversationGameScreen.class;
        } else if (gameType == GameType.WORD_STRESS) {
            screenClass = WordStressGameScreen.class;
        } else {
            screenClass = CurriculumGameScreenV4.class;
        }
        Intent intent = new Intent(activity, screenClass);
        intent.putExtra("is.from.word.bank", true);
        intent.putExtra("module.id.key", lesson.getModuleId());
        intent.putExtra("lesson.id.key", lesson.getLessonId());
        intent.putExtra("word.bank.question.index", findQuestionIndex(lessonData, exercise.getCurriculumExerciseId()));
        intent.putExtra("question.type.key", QuestionType.WORD_BANK.toString());
        // An English tab name chosen by the mastered flag given at construction.
        intent.putExtra("word.bank.tab", mastered ? "Mastered" : "Needs Work");
        intent.putExtra("resource.path", lesson.getResourcePath());
        activity.startActivity(intent);
        if (finishCurrent) {
            activity.finish();
        }
    }
}
