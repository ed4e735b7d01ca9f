/*
 * Opens a word bank exercise inside its lesson, or falls back to a dictionary lookup of the
 * exercise's word when that is not possible. openLearnedExercise and openFavoriteExercise both go
 * through openExercise. It finds the lesson in the content holder, downloads it if needed, then
 * builds a WordBankTarget holding the question position, the word and the lesson data as JSON.
 * launchGameScreen binds that JSON in GlobalContext and starts the game screen for the lesson's
 * game type. The static canShowResult overloads check that a phoneme's or stress marker's index
 * range fits inside a word.
 */
package us.brinonex.elsa.screens.home.fragment.progress;

import android.content.Intent;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.content.server.model.Exercise;
import us.brinonex.elsa.api.content.server.model.LessonData;
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;
import us.brinonex.elsa.api.speech.server.model.receiver.WordStressMarker;
import us.brinonex.elsa.content.holder.ContentHolder;
import us.brinonex.elsa.content.holder.LessonModule;
import us.brinonex.elsa.content.holder.LocalLesson;
import us.brinonex.elsa.game.GameType;
import us.brinonex.elsa.game.QuestionType;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.learning.model.FavoriteExercise;
import us.brinonex.elsa.learning.model.LearnedExercise;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.game.conversation.ConversationGameScreen;
import us.brinonex.elsa.screens.game.conversation.VideoConvoGameScreen;
import us.brinonex.elsa.screens.game.curriculum.CurriculumGameScreenV4;
import us.brinonex.elsa.screens.game.curriculum.WordStressGameScreen;
import us.brinonex.elsa.screens.helper.DictionaryHelper;
import us.brinonex.elsa.screens.helper.SuccessFailureCallback;
import us.brinonex.elsa.screens.level.LevelUtils;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.StringUtils;

public class WordBankHelper {
    /**
     * Hosts the dictionary search, the lesson download and the started game screen; the game
     * screen's result comes back to it.
     */
    private final ScreenBase screen;
    /**
     * Passed to every started game screen as the word bank tab extra.
     */
    private final String wordBankTab;

    WordBankHelper(ScreenBase screen, String wordBankTab) {
        this.screen = screen;
        this.wordBankTab = wordBankTab;
    }

    /**
     * Holds what launchGameScreen needs: a question index that buildTarget never leaves at -1, the
     * word for the dictionary fallback, and the lesson JSON, which is null when no lesson data was
     * found.
     */
    private static final class WordBankTarget {
        private final int questionIndex;
        private final String word;
        private final String lessonJson;

        WordBankTarget(int questionIndex, String word, String lessonJson) {
            this.questionIndex = questionIndex;
            this.word = word;
            this.lessonJson = lessonJson;
        }
    }

    /**
     * Returns the position of the first exercise whose id equals the target, else of the first
     * exercise whose position equals it.
     * Null entries still take a position. Returns -1 when nothing matches or lessonData is null.
     */
    private int findExerciseIndex(int exerciseCurriculumId, LessonData lessonData) {
        int index = 0;
        if (lessonData != null) {
            for (Exercise exercise : lessonData.getExercises()) {
                if (exercise != null && exercise.getId() == exerciseCurriculumId) {
                    return index;
                }
                index++;
            }

            // The second pass restarts counting at zero, so its positions line up with the first
            // pass.
            index = 0;
            for (Exercise exercise : lessonData.getExercises()) {
                if (exercise == null) {
                    index++;
                    continue;
                }

                int exerciseId = exercise.getId();
                // Reached only when no id matches, so a position match is the fallback. For
                // example, target 1 with ids [7, 9, 1] returns 2.
                if (exerciseId == exerciseCurriculumId || index == exerciseCurriculumId) {
                    return index;
                }

                index++;
            }
        }

        return -1;
    }

    private WordBankTarget buildTarget(String resourcePath, String word, int exerciseCurriculumId) {
        LessonData lessonData = LevelUtils.getLessonData(resourcePath);
        int questionIndex = findExerciseIndex(exerciseCurriculumId, lessonData);
        // A null lessonJson later sends launchGameScreen to the dictionary fallback.
        String lessonJson = lessonData == null ? null : GsonFactory.get().toJson(lessonData);

        // An exercise not found in the lesson opens at the first question instead of at -1.
        return new WordBankTarget(questionIndex == -1 ? 0 : questionIndex, word, lessonJson);
    }

    private WordBankTarget buildFavoriteTarget(FavoriteExercise favorite, String resourcePath) {
        return buildTarget(resourcePath, favorite.getExercise(), favorite.getCurriculumExerciseId());
    }

    private WordBankTarget buildLearnedTarget(LearnedExercise learned, String resourcePath) {
        return buildTarget(resourcePath, learned.getExercise(), learned.getCurriculumExerciseId());
    }

    void openLearnedExercise(LearnedExercise learned) {
        // Each entry point passes exactly one non-null exercise, and openLesson uses the favorite
        // when present, otherwise the learned exercise.
        openExercise(learned.getModuleId(), learned.getLessonId(), learned, null);
    }

    void openFavoriteExercise(FavoriteExercise favorite) {
        openExercise(favorite.getModuleId(), favorite.getLessonId(), null, favorite);
    }

    private void openExercise(final String moduleId, final String lessonId,
                              final LearnedExercise learned, final FavoriteExercise favorite) {
        // Without a content holder the click does nothing, not even a dictionary lookup.
        ContentHolder contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);
        if (contentHolder == null) {
            return;
        }

        final LocalLesson lesson = contentHolder.getLessonFromId(moduleId, lessonId);
        // A missing or locked lesson is not opened. Its word is looked up in the dictionary
        // instead, flagged when the module id equals the ASK_ELSA module, ignoring case.
        if (lesson == null || !lesson.isUnlocked()) {
            boolean askElsaModule = !StringUtils.isNullOrEmpty(moduleId) &&
                    moduleId.equalsIgnoreCase(LessonModule.ASK_ELSA.getModule());
            String word = "";
            if (learned != null) {
                word = learned.getExercise();
            } else if (favorite != null) {
                word = favorite.getExercise();
            }

            searchDictionary(word, askElsaModule);
            return;
        }

        // A fully downloaded lesson opens at once. Otherwise the download runs first and the
        // lesson opens from its success callback; a failed download only shows a toast.
        if (LevelUtils.isLessonDownloadedFully(lesson)) {
            openLesson(lesson, learned, favorite);
        } else {
            LevelUtils.downloadLesson(screen, lesson.getLessonId(), lesson.getModuleId(), true, new SuccessFailureCallback() {
                @Override
                public void onSuccess() {
                    openLesson(lesson, learned, favorite);
                }

                @Override
                public void onFailure() {
                    AlertUtils.showToast(screen.getString(R.string.failed_to_load_lesson));
                }
            });
        }
    }

    private void searchDictionary(String word, boolean askElsaModule) {
        // A null or empty word leaves nothing to look up, so the click has no further effect.
        if (StringUtils.isNullOrEmpty(word)) {
            return;
        }

        DictionaryHelper dictHelper = new DictionaryHelper(screen);
        dictHelper.searchWord(word, askElsaModule);
    }

    private void openLesson(final LocalLesson lesson, LearnedExercise learned,
                            FavoriteExercise favorite) {
        //Build the target from the favorite if present, else from the learned exercise
        WordBankTarget target;
        if (favorite != null) {
            target = buildFavoriteTarget(favorite, lesson.getResourcePath());
        } else {
            target = buildLearnedTarget(learned, lesson.getResourcePath());
        }

        //Start the lesson screen
        launchGameScreen(lesson, target);
    }

    private void launchGameScreen(LocalLesson lesson, WordBankTarget target) {
        // The dictionary fallback also covers lessons with no serialized data and lessons whose
        // game type is not playable, for example a pronunciation linkage lesson.
        if (target == null || StringUtils.isNullOrEmpty(target.lessonJson) ||
                !isPlayableType(lesson.getGameType())) {
            if (target != null && !StringUtils.isNullOrEmpty(target.word)) {
                boolean askElsaModule = lesson != null &&
                        !StringUtils.isNullOrEmpty(lesson.getModuleId()) &&
                        lesson.getModuleId().equalsIgnoreCase(LessonModule.ASK_ELSA.getModule());
                searchDictionary(target.word, askElsaModule);
            }

            return;
        }

        GameType gameType = lesson.getGameType();
        // The lesson JSON is bound to the global holder before the intent is sent, so it is in
        // place by the time the game screen starts.
        GlobalContext.bind(GlobalContext.LESSON_DATA_HOLDER, target.lessonJson);
        Class<?> targetScreenClass;
        if (gameType == GameType.VIDEO_CONVERSATION) {
            targetScreenClass = VideoConvoGameScreen.class;
        } else if (gameType == GameType.CONVERSATION || gameType == GameType.CONVERSATION_LINKAGE) {
            targetScreenClass = ConversationGameScreen.class;
        } else if (gameType == GameType.PRONUNCIATION || gameType == GameType.PRONUNCIATION_LINKAGE) {
            targetScreenClass = CurriculumGameScreenV4.class;
        } else if (gameType == GameType.WORD_STRESS) {
            targetScreenClass = WordStressGameScreen.class;
        } else {
            targetScreenClass = CurriculumGameScreenV4.class;
        }

        Intent intent = new Intent(screen, targetScreenClass);
        // These extras open the lesson in word bank mode at target.questionIndex, and carry the
        // module, lesson, tab and resource path.
        intent.putExtra("is.from.word.bank", true);
        intent.putExtra("module.id.key", lesson.getModuleId());
        intent.putExtra("lesson.id.key", lesson.getLessonId());
        intent.putExtra("word.bank.question.index", target.questionIndex);
        intent.putExtra("question.type.key", QuestionType.WORD_BANK.toString());
        intent.putExtra("word.bank.tab", wordBankTab);
        intent.putExtra("resource.path", lesson.getResourcePath());
        // Only plain conversation gets the play-selected flag; video conversation does not.
        if (gameType == GameType.CONVERSATION) {
            intent.putExtra("is.convo.game.play.selected", true);
        }
        // The result is delivered to the screen's onActivityResult with request code 20.
        screen.startActivityForResult(intent, 20);
    }

    /**
     * Accepts exactly four types; null and the linkage types are rejected.
     */
    private boolean isPlayableType(GameType gameType) {
        if (gameType == null) {
            return false;
        }

        return gameType == GameType.PRONUNCIATION ||
                gameType == GameType.WORD_STRESS ||
                gameType == GameType.CONVERSATION ||
                gameType == GameType.VIDEO_CONVERSATION;
    }

    /**
     * Both ends must lie between 0 and length minus one. For example, on the word cat a range of 0
     * to 2 passes and 0 to 3 fails. The start is not required to come before the end.
     */
    public static boolean canShowResult(Phoneme phoneme, String word) {
        return phoneme != null && !StringUtils.isNullOrEmpty(word)
                && phoneme.getStartIndex() >= 0 && phoneme.getStartIndex() < word.length()
                && phoneme.getEndIndex() >= 0 && phoneme.getEndIndex() < word.length();
    }

    /**
     * Applies the same bounds check as the phoneme overload, here to a stress marker's start and
     * end indexes.
     */
    public static boolean canShowResult(WordStressMarker wordStressMarker, String word) {
        return wordStressMarker != null && !StringUtils.isNullOrEmpty(word)
                && wordStressMarker.getStartIndex() >= 0 && wordStressMarker.getStartIndex() < word.length()
                && wordStressMarker.getEndIndex() >= 0 && wordStressMarker.getEndIndex() < word.length();
    }
}
