/*
 * Collects per-exercise results while a lesson is played, posts them to the user server when the
 * game ends, and sends the computed score to local stores and to the next screen. During play,
 * updateResultEntry keeps one GameResultEntry per stream sentence in resultEntryList.
 * onGameFinished turns that list, or the stored word list entries for word list games, into
 * Scores, wraps them in a LessonScore, and enqueues the POST behind a non-cancelable progress
 * dialog. A good response goes to onScoreReceived, which updates the learning engine, global
 * scores, content holder, user state, coach helper and analytics, then notifies the listener or
 * opens the result screen. A failure shows a retry dialog that runs onGameFinished again; shared
 * state passes through GlobalContext bindings.
 */
package us.brinonex.elsa.screens.game.base;

import android.content.Intent;
import android.text.SpannableString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.ServerRequestEventTracker;
import us.brinonex.elsa.api.content.server.model.Topic;
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;
import us.brinonex.elsa.api.speech.server.model.receiver.WordStressMarker;
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.client.UserServerClientInterface;
import us.brinonex.elsa.api.user.server.model.post.LessonScore;
import us.brinonex.elsa.api.user.server.model.post.Scores;
import us.brinonex.elsa.api.user.server.model.receive.lesson.DiscreteScore;
import us.brinonex.elsa.api.user.server.model.receive.lesson.ServerComputedScore;
import us.brinonex.elsa.api.user.server.model.receive.lesson.SkillScore;
import us.brinonex.elsa.api.user.server.model.receive.state.UserState;
import us.brinonex.elsa.content.holder.ContentHolder;
import us.brinonex.elsa.content.holder.LessonModule;
import us.brinonex.elsa.game.FinishedGameData;
import us.brinonex.elsa.game.Game;
import us.brinonex.elsa.game.GameResultEntry;
import us.brinonex.elsa.game.GameType;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.learning.LearningEngine;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.prefs.helper.LessonTracker;
import us.brinonex.elsa.prefs.helper.WordListDataPrefsHandler;
import us.brinonex.elsa.prefs.model.WordListExerciseEntry;
import us.brinonex.elsa.retrofit.CustomCallback;
import us.brinonex.elsa.score.GlobalScoreHandler;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.dialogs.SignUpScreenShowHelper;
import us.brinonex.elsa.screens.ftue.d0.chatbot.ChatActivity;
import us.brinonex.elsa.screens.game.curriculum.model.Linkage;
import us.brinonex.elsa.screens.game.result.GameScoreScreen;
import us.brinonex.elsa.screens.helper.InfluencerTopicsHelper;
import us.brinonex.elsa.screens.helper.LessonSessionHandler;
import us.brinonex.elsa.screens.helper.UserStateHandler;
import us.brinonex.elsa.screens.home.coach.CoachHelper;
import us.brinonex.elsa.screens.home.word.list.WordListReviewScreen;
import us.brinonex.elsa.screens.level.celebrity.InfluencerRewardScreen;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.CustomProgressDialog;
import us.brinonex.elsa.utils.DateUtils;
import us.brinonex.elsa.utils.ListUtils;
import us.brinonex.elsa.utils.NetworkUtils;
import us.brinonex.elsa.utils.StringUtils;

/**
 * Game handler that is used to save the result data for the finished game.
 */

public class GameHandler {

    /**
     * Screen hosting the game: it supplies strings, launch intent extras and elapsed time, and it
     * is finished once results move to the next screen.
     */
    protected final ScreenBase activity;
    protected final Game game;
    /**
     * One entry per distinct stream sentence, filled by updateResultEntry and read by buildScores,
     * getTotalScore and FinishedGameData; onRestartButtonPress empties it.
     */
    protected final List<GameResultEntry> resultEntryList;
    protected final boolean isFromD0Initiative;
    protected final boolean isFromExplore;
    private final boolean isWordListGame;
    private final boolean isOnboardingGame;
    private final String topicId;
    private final String source;
    /**
     * Set only through onGameFinished(boolean) and forwarded to the analytics level end event.
     */
    protected boolean isZoomCall = false;
    protected final boolean isFromCoach;
    protected final boolean isFromPlanet;
    /**
     * Assigned in buildScores only for word list games, so onScoreReceived can call onGameFinish
     * on it; onGameFinished builds scores before posting, which keeps that order.
     */
    private WordListDataPrefsHandler wordListPrefsHandler;

    /**
     * Regular lesson entry point: not a word list or onboarding game, and the topic id is empty.
     */
    public GameHandler(ScreenBase activity, Game game, boolean isFromD0Initiative, boolean isFromCoach, boolean isFromPlanet,
                       boolean isFromExplore, String source) {
        this(activity, game, false, false, "", isFromD0Initiative, isFromCoach, isFromPlanet, isFromExplore, source);
    }

    /**
     * Full constructor, reachable only from this package, for word list or onboarding mode and a
     * topic id; the result list always starts empty.
     */
    GameHandler(ScreenBase activity, Game game, boolean wordListGame, boolean onboardingGame, String topicId,
                boolean isFromD0Initiative, boolean isFromCoach, boolean isFromPlanet, boolean isFromExplore, String source) {
        this.activity = activity;
        this.game = game;
        isWordListGame = wordListGame;
        isOnboardingGame = onboardingGame;
        this.isFromD0Initiative = isFromD0Initiative;
        this.isFromCoach = isFromCoach;
        this.isFromPlanet = isFromPlanet;
        this.isFromExplore = isFromExplore;
        this.topicId = topicId;
        this.source = source;
        resultEntryList = new ArrayList<>();
    }

    /**
     * Picks which score block's lesson value counts as the lesson score for the game type, falling
     * back to 0 when the block or its lesson value is null. For example WORD_STRESS with a
     * wssTarget lesson of 72.5 returns 72.5, while a null wssTarget returns 0.
     */
    private float getLessonScore(GameType gameType, ServerComputedScore score) {
        float lessonScore = 0;

        // For onboarding lesson.
        if (isOnboardingGame) {
            // Onboarding games read the native-score block whatever the game type, so they never
            // reach the switch.
            if (score.getNsUser() != null && score.getNsUser().getLesson() != null) {
                lessonScore = score.getNsUser().getLesson();
            }

            return lessonScore;
        }

        // Every game type not named below falls to the default branch and reads the ons block.
        switch (gameType) {
            case PRONUNCIATION:
            case ASSESSMENT:
            case CONVERSATION:
            case VIDEO_CONVERSATION:
                // Get lesson score for pronunciation/assessment/chat exercises.
                if (score.getNsUser() != null && score.getNsUser().getLesson() != null) {
                    lessonScore = score.getNsUser().getLesson();
                }
                break;
            case PRONUNCIATION_LINKAGE:
            case CONVERSATION_LINKAGE:
                // Get lesson score for pronunciation/chat(linkage) exercises.
                if (score.getLnk() != null && score.getLnk().getLesson() != null) {
                    lessonScore = score.getLnk().getLesson();
                }
                break;
            case WORD_STRESS:
                // Get lesson score for word stress exercises.
                if (score.getWssTarget() != null && score.getWssTarget().getLesson() != null) {
                    lessonScore = score.getWssTarget().getLesson();
                }
                break;
            case SENTENCE_STRESS:
                // Get lesson score for sentence stress exercises.
                if (score.getSis() != null && score.getSis().getLesson() != null) {
                    lessonScore = score.getSis().getLesson();
                }
                break;
            case LISTEN_AUDIO2TEXT:
            case LISTEN_TEXT2AUDIO:
                // Get lesson score for listen minimal pair exercises.
                if (score.getLis() != null && score.getLis().getLesson() != null) {
                    lessonScore = score.getLis().getLesson();
                }
                break;
            default:
                // Get lesson score for other exercises
                if (score.getOns() != null && score.getOns().getLesson() != null) {
                    lessonScore = score.getOns().getLesson();
                }
        }

        return lessonScore;
    }

    /**
     * Builds the POST payload rows from one of two sources, depending on word list mode.
     */
    private List<Scores> buildScores() {
        List<Scores> scores = new ArrayList<>();

        // When prefs are unavailable, a word list game falls through to the else branch and uses
        // resultEntryList instead.
        if (isWordListGame && GlobalContext.get(GlobalContext.PREFS) != null) {
            // Cached in the field so onScoreReceived can report the finished word list session to
            // the same handler.
            wordListPrefsHandler = GlobalContext.get(GlobalContext.PREFS).getWordListDataPrefsHandler();

            // Build scores for word list practice.
            for (WordListExerciseEntry e : wordListPrefsHandler.getEntries()) {
                // Word list rows send total and max scores of 0, only the ons score, and null for
                // every detailed metric; sentence length is 0 for a null or empty sentence, and
                // "Hi there" gives 8.
                int sentenceLength = StringUtils.isNullOrEmpty(e.getSentence()) ? 0 : e.getSentence().length();
                Scores s = new Scores(e.getExerciseId(), 0, 0, e.getStreamId(), e.getOnsScore(),
                        null, null, null, null, null, null, null, null, null, null, sentenceLength, null, null, null);

                scores.add(s);
            }
        } else {
            // Build scores for scores other than word list practice.
            for (GameResultEntry e : resultEntryList) {
                int sentenceLength = StringUtils.isNullOrEmpty(e.getStreamSentence()) ? 0 : e.getStreamSentence().length();
                // Positional constructor: the argument order must match the Scores signature
                // exactly, because several neighbouring arguments share a type and a swap would
                // still compile.
                Scores s = new Scores(e.getExerciseId(), e.getTotalScore(), e.getMaxScore(), e.getStreamId(),
                        e.getOverallNativeScorePercentage(), e.getTargetPhonesScorePercentage(),
                        e.getTargetPhonesScorePercetageUser(), e.getTargetPhonesScoreCount(),
                        e.getWordStressScorePercentage(), e.getWordStresScoreCount(),
                        e.getTargetStressScorePercentage(), e.getTargetStressScoreCount(),
                        e.getSentenceProminenceScorePercentage(), e.getSentenceProminenceScoreCount(),
                        e.getSentenceFluencyScorePercentage(), sentenceLength, e.getOverallNativeScorePercentageUser(),
                        e.getTargetLinkageScorePercentageUser(), e.getFluencyScoreConfidence());

                scores.add(s);
            }
        }

        return scores;
    }

    /**
     * Turns the server's computed score into local updates and navigation; it runs on the callback
     * thread only after a successful, non-empty response.
     */
    private void onScoreReceived(ServerComputedScore finalScore, String lessonId, String moduleId,
                                 GameType gameType, ChatActivity.ExercisesFinishedListener listener) {
        // Points are truncated, not rounded: a lesson value of 12.9 gives 12, and a missing points
        // block gives 0.
        int elsaPoints = finalScore.getPoints() != null && finalScore.getPoints().getLesson() != null ?
                (int) finalScore.getPoints().getLesson().floatValue() : 0;

        // Kept as a nullable Float so downstream stores can tell a missing user ons score from a
        // real 0.
        Float onsUserScore;
        DiscreteScore onsUser = finalScore.getOnsUser();
        if (onsUser != null && finalScore.getOnsUser().getLesson() != null) {
            onsUserScore = finalScore.getOnsUser().getLesson();
        } else {
            onsUserScore = null;
        }
        // The primitive eps and ons values default to 0 when the server omits them.
        float epsScore = (finalScore.getEpsUser() != null && finalScore.getEpsUser().getLesson() != null) ?
                finalScore.getEpsUser().getLesson().floatValue() : 0;
        float userOns = finalScore.getOns() != null && finalScore.getOns().getLesson() != null ?
                finalScore.getOns().getLesson().floatValue() : 0;

        // Get lesson score (old lesson score).
        float lessonScore = getLessonScore(gameType, finalScore);

        // For conversation & linkage lesson, get native pronunciation score.
        if (GameType.isConversationGame(gameType) || GameType.isLinkageGame(gameType)) {
            // Conversation and linkage games show the eps user score; the others prefer the user
            // ons score when present and otherwise keep the ons lesson value. For example ons 60,
            // onsUser 70, eps 50 gives 70 for pronunciation and 50 for conversation.
            userOns = epsScore;
        } else {
            if (onsUserScore != null) {
                // Display user's overall native score.
                userOns = onsUserScore;
                epsScore = userOns;
            }
        }

        // User's EPS score.
        Float epsUser = (finalScore.getEpsUser() != null && finalScore.getEpsUser().getLesson() != null) ?
                finalScore.getEpsUser().getLesson() : null;

        // User's native lesson score.
        Float epsUserNative = (finalScore.getNsUser() != null && finalScore.getNsUser().getLesson() != null) ?
                finalScore.getNsUser().getLesson() : null;

        // User's word stress lesson score.
        Float epsUserWordStress = (finalScore.getWssTarget() != null && finalScore.getWssTarget().getLesson() != null) ?
                finalScore.getWssTarget().getLesson() : null;

        // User's sentence stress lesson score.
        Float epsUserSentenceStress = (finalScore.getSis() != null && finalScore.getSis().getLesson() != null) ?
                finalScore.getSis().getLesson() : null;

        // User's listen lesson score.
        Float epsUserListen = (finalScore.getLis() != null && finalScore.getLis().getLesson() != null) ?
                finalScore.getLis().getLesson() : null;

        // User's fluency lesson score.
        Float epsUserFluency = (finalScore.getFls() != null && finalScore.getFls().getLesson() != null) ?
                finalScore.getFls().getLesson() : null;

        // User's linkage lesson score (average).
        Float epsUserLinkageScore = (finalScore.getLnk() != null && finalScore.getLnk().getLesson() != null) ?
                finalScore.getLnk().getLesson() : null;

        // Word list games skip the content holder, learning engine and global score updates and go
        // straight to the review screen.
        if (isWordListGame) { // Word list game
            // Null when prefs were missing while scores were built.
            if (wordListPrefsHandler != null) {
                wordListPrefsHandler.onGameFinish(userOns);
            }

            // Bound globally because the review screen reads the finished data from GlobalContext,
            // not from the intent.
            FinishedGameData data = new FinishedGameData(game.getModuleId(), game.getLessonId(),
                    game.getGameType(), resultEntryList, elsaPoints, lessonScore, userOns,
                    game.getLessonDifficultyLevel(), game.getOrderId(), finalScore.getStars(),
                    epsUser, epsUserNative, onsUserScore, epsUserWordStress, epsUserSentenceStress,
                    epsUserListen, epsUserFluency);
            GlobalContext.bind(GlobalContext.FINISHED_GAME_DATA, data);

            Intent intent = new Intent(activity, WordListReviewScreen.class);
            // Title and button text are copied from the intent that launched this game.
            intent.putExtra("word.list.review.title",
                    activity.getIntent().getStringExtra("word.list.review.title"));
            intent.putExtra("word.list.review.button.text",
                    activity.getIntent().getStringExtra("word.list.review.button.text"));
            activity.startActivity(intent);
            // The activity is finished and CURRENT_GAME is cleared, so the back stack does not
            // return to the played game.
            activity.finish();

            // Remove the word list game.
            removeGame();
        } else { // Other learning modules - pronuncition, word stress, sentence stress, conversation etc
            // Check if the lesson is in the lesson list or not?
            // If the lesson details is missing (incorrect) in the lesson card, we do not show
            // next screen (score screen).
            ContentHolder holder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);

            // A regular lesson whose module and lesson ids are not found in the content holder
            // just closes the screen, before any score is saved or any screen is shown; onboarding
            // games skip this check.
            if (!isOnboardingGame && (holder == null || holder.getLessonFromId(moduleId, lessonId) == null)) {
                activity.finish();
                return;
            }

            // On lesson finished save all the scores in the learning engine.
            LearningEngine learningEngine = GlobalContext.get(GlobalContext.LEARNING_ENGINE);
            // The learning engine receives every per-skill lesson score, each possibly null, when
            // it is bound.
            if (learningEngine != null) {
                learningEngine.onLessonFinished(moduleId, lessonId, game.getLessonNumericId(), gameType,
                        elsaPoints, lessonScore, userOns, onsUserScore, epsUserNative, epsUser,
                        epsUserWordStress, epsUserSentenceStress, epsUserListen, epsUserFluency, epsUserLinkageScore);
            }

            if (finalScore != null) {
                // Saves overall native score in global score handler.
                GlobalScoreHandler globalScoreHandler = new GlobalScoreHandler();
                // Global values, one per skill, default to 0 when the server omits them.
                float onsUserGlobal = (finalScore.getOns() != null && finalScore.getOns().getGlobal() != null) ?
                        finalScore.getOns().getGlobal() : 0;
                float wssGlobal = (finalScore.getWss() != null && finalScore.getWss().getGlobal() != null) ?
                        finalScore.getWss().getGlobal() : 0;
                float sisGlobal = (finalScore.getSis() != null && finalScore.getSis().getGlobal() != null) ?
                        finalScore.getSis().getGlobal() : 0;
                float flsGlobal = (finalScore.getFls() != null && finalScore.getFls().getGlobal() != null) ?
                        finalScore.getFls().getGlobal() : 0;
                float lisGlobal = (finalScore.getLis() != null && finalScore.getLis().getGlobal() != null) ?
                        finalScore.getLis().getGlobal() : 0;
                float eps = finalScore.getEps();
                float ielts = finalScore.getIelts();
                // A missing skills map becomes an empty map, so the score handler never receives
                // null.
                HashMap<String, SkillScore> scoresJson = finalScore.getSkillsScores() == null ?
                        new HashMap<>() : finalScore.getSkillsScores();
                LessonSessionHandler lessonSessionHandler = GlobalContext.get(GlobalContext.LESSON_SESSION_HANDLER);
                // Read before GlobalScoreHandler.onLessonFinished stores the new scores, so it is
                // the skill score before this lesson and is sent as "prev.skill.score".
                float skillScore = globalScoreHandler.getSkillScoreByModuleId(moduleId);

                if (lessonSessionHandler != null) {
                    lessonSessionHandler.onLessonFinished(lessonId, moduleId, gameType.toString());
                }

                // Saves the new global skill, eps and ielts values together with the bootstrap
                // flag and per-skill map.
                new GlobalScoreHandler().onLessonFinished(onsUserGlobal, onsUserGlobal, wssGlobal, sisGlobal, flsGlobal, lisGlobal, eps, ielts,
                        finalScore.isBootstrap(), scoresJson);

                Topic topic = null;
                int numberOfLessonsPlayed = 0;
                // Set to true only by LessonTracker for onboarding lessons; regular lessons keep
                // false, so the user state update below always runs when prefs exist.
                boolean isLessonFinishedWithLocalData = false;

                Preference prefs = GlobalContext.get(GlobalContext.PREFS);
                if (prefs != null) {
                    if (!isOnboardingGame) {
                        // Record lesson finished event.
                        numberOfLessonsPlayed = holder.getLessonsPlayedCountInTopic(topicId);
                        holder.onLessonFinished(game.getModuleId(), game.getLessonId(),
                                elsaPoints, lessonScore, userOns, activity.getElapsedTime(),
                                finalScore.getStars(), isFromPlanet, isFromD0Initiative, isFromCoach);

                        // Runs after the holder records the lesson, so the stored lesson list
                        // includes this result.
                        saveLessonsLocally();
                    } else {
                        // Update lesson count for onboarding lesson.
                        isLessonFinishedWithLocalData = LessonTracker.onLessonFinished(game.getLessonId(),
                                game.getModuleId(), "", activity.getElapsedTime());
                    }

                    // Points are added to the user state unless the onboarding tracker reports the
                    // lesson as already handled locally.
                    if (!isLessonFinishedWithLocalData) {
                        // Update lesson info in the user state.
                        new UserStateHandler(activity, prefs).updateLessonInfo(elsaPoints);
                    }
                }

                // Onboarding and coach lessons keep a null topic, which also turns off the
                // influencer screen.
                if (!isOnboardingGame && !isFromCoach) {
                    topic = holder.getTopicFromId(topicId);
                }

                boolean isInfluencerTopicEnabled = topic != null
                        && (new InfluencerTopicsHelper(topic)).isInfluencerTopicEnabled();

                // -1 means "not a coach lesson" for both counts sent to analytics.
                int totalLessonsPlayed = -1;
                int dailyLessonsPlayed = -1;

                if (isFromCoach) {
                    CoachHelper coachHelper = GlobalContext.get(GlobalContext.COACH_HELPER);
                    // The lesson is recorded with the coach before the counts are read, so both
                    // counts include this lesson.
                    coachHelper.onLessonPlayed(game.getLessonId(), game.getModuleId(), finalScore.getStars());
                    dailyLessonsPlayed = coachHelper.getDailyLessonsCount();
                    totalLessonsPlayed = coachHelper.getLessonsPlayedCount();
                }

                if (GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) != null) {
                    GlobalContext.get(GlobalContext.ANALYTICS_TRACKER).
                            recordLevelEndEvent(game.getModuleId(), game.getLessonId(), finalScore,
                                    source, dailyLessonsPlayed, totalLessonsPlayed, isFromExplore, isZoomCall);
                }

                // A listener takes over the flow and no screen is opened here; without one, the
                // score or influencer screen follows.
                if (listener != null) {
                    listener.onAllExercisesFinished();
                } else {
                    // Show next screen (score screen).
                    showNextScreen(finalScore.getStars(), elsaPoints, userOns, lessonScore,
                            onsUserGlobal, finalScore.getDifficulty(),
                            numberOfLessonsPlayed, isInfluencerTopicEnabled, skillScore,
                            epsUser, epsUserNative, onsUserScore, epsUserWordStress,
                            epsUserSentenceStress, epsUserListen, epsUserFluency);
                }
            } else {
                showError(listener);
            }
        }
    }

    /**
     * True only when a user state exists and its assessment test list is non-empty.
     */
    private boolean hasAssessmentTests() {
        Preference preference = GlobalContext.get(GlobalContext.PREFS);
        UserState userState = preference.getUserState();
        return userState != null && !ListUtils.isNullOrEmpty(userState.getAssessmentTests());
    }

    /**
     * Persists the content holder's full lesson list into content prefs.
     */
    private void saveLessonsLocally() {
        GlobalContext.get(GlobalContext.PREFS).getContentPrefs()
                .saveLocalLessons(GlobalContext.get(GlobalContext.CONTENT_HOLDER).getAllLessons());
    }

    /**
     * Skips closed activities and dialogs already gone; an IllegalStateException from cancel is
     * logged instead of being thrown.
     */
    protected void cancelProgressDialog(CustomProgressDialog progressDialog) {
        try {
            if (!activity.isActivityClosed() && progressDialog.isShowing()) {
                progressDialog.cancel(); // cancel as well as notify
            }
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the index of the first entry whose stream sentence equals the given one, or -1 if
     * none does; this is the key updateResultEntry uses to replace an entry instead of adding one.
     */
    protected int getPrevIndex(String streamSentence) {
        int index = -1;
        for (GameResultEntry e : resultEntryList) {
            if (e.getStreamSentence().equals(streamSentence)) {
                index = resultEntryList.indexOf(e);
                break;
            }
        }

        return index;
    }


    /**
     * Linear search by question index; returns the first match or null when that question has no
     * entry yet.
     */
    public GameResultEntry getResultEntry(int questionIndex) {
        GameResultEntry entry = null;
        for (GameResultEntry e : resultEntryList) {
            if (e.getQuestionIndex() == questionIndex) {
                entry = e;
                break;
            }
        }

        return entry;
    }

    //Get the total score
    public int getTotalScore() {
        // Sum of every entry's total score; 0 for an empty list.
        int total = 0;

        for (GameResultEntry e : resultEntryList) {
            total += e.getTotalScore();
        }

        return total;
    }

    public boolean isFromCoach() {
        return isFromCoach;
    }

    public boolean isFromPlanet() {
        return isFromPlanet;
    }

    /**
     * True once at least one exercise result has been recorded.
     */
    public boolean isOneEntryAvailable() {
        return resultEntryList.size() > 0;
    }

    // Report lesson results to the server.
    public void onGameFinished() {
        // No listener means a successful response ends on the score screen.
        onGameFinished(null);
    }

    /**
     * Posts the lesson results; with a listener, the listener is told when processing is done
     * instead of a screen opening.
     */
    public void onGameFinished(ChatActivity.ExercisesFinishedListener listener) {
        final CustomProgressDialog progressDialog = AlertUtils.getCustomProgressDialog(activity,
                activity.getString(R.string.calculating_score));
        // Not cancelable, so the player cannot leave the waiting state before the request
        // completes; the callbacks close the dialog.
        progressDialog.setCancelable(false);
        progressDialog.show();

        final String lessonId = game.getLessonId();
        final String moduleId = game.getModuleId();

        Preference preference = GlobalContext.get(GlobalContext.PREFS);
        // The last played theme is updated only when this game has a non-empty theme id.
        if (preference != null && !StringUtils.isNullOrEmpty(game.getThemeId())) {
            preference.updateLastPlayedThemeId(game.getThemeId());
        }

        UserServerClientInterface userServerInterface = UserServerClientConfig.getUserServerInterface(20);
        // Tracks the "POST lesson/results" request; each outcome path below closes it with success
        // or an error reason.
        final ServerRequestEventTracker tracker = new ServerRequestEventTracker("POST", "lesson/results");
        // Track event when api is passed to retrofit
        tracker.onStart(false);
        // Built before the request is enqueued, which also caches wordListPrefsHandler for the
        // response handler.
        List<Scores> scores = buildScores();

        ContentHolder holder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);
        // Both module flags are false for onboarding games or when no content holder is bound.
        boolean isFirstLessonForModule = !isOnboardingGame && holder != null &&
                holder.isNoLessonPlayedOnModule(game.getModuleId());

        boolean isLastLessonForModule = !isOnboardingGame && holder != null &&
                holder.isLastLessonPlayedOnModule(game.getModuleId());

        // Play date is taken from the device clock when the results are sent, not when the game
        // started.
        String playedDate = DateUtils.getYMDTNonSeparatedFormat(System.currentTimeMillis());
        String gameType = game.getGameType().getServerGameType();

        // Stays null unless set to true: initiative lessons always set it, and coach lessons only
        // when the coach helper reports D0D7, and neither applies when the user already has
        // assessment tests.
        Boolean isD0D7 = null;
        if ((isFromCoach || isFromD0Initiative) && !hasAssessmentTests()) {
            if (isFromD0Initiative) {
                // For initiative lesson, is_d0_d7 flag = true.
                isD0D7 = true;
            } else {
                CoachHelper coachHelper = GlobalContext.get(GlobalContext.COACH_HELPER);
                if (coachHelper != null && coachHelper.isFromD0D7()) {
                    isD0D7 = true;
                }
            }
        }

        // The final flag is true only for coach lessons whose source is exactly "recommender".
        LessonScore lessonScore = new LessonScore(scores, moduleId, game.getModuleNumericId(), lessonId,
                game.getLessonNumericId(), game.getThemeId(), game.getTopicId(),
                gameType, activity.getElapsedTime(), isFirstLessonForModule,
                isLastLessonForModule, playedDate, isD0D7, DateUtils.getDefaultTimeZone(),
                isFromCoach && StringUtils.equals(source, "recommender"));

        // Asynchronous: both callbacks run later and can find the activity already closed.
        userServerInterface.postLessonResults(lessonScore).enqueue(new CustomCallback<ServerComputedScore>() {
            @Override
            public void response(Call<ServerComputedScore> call, Response<ServerComputedScore> response) {
                // A closed activity drops the response entirely, including the dialog cancel.
                if (activity.isActivityClosed()) {
                    return;
                }

                if (response.isSuccessful() && response.body() != null) {
                    // Track successful response event
                    tracker.onFinish();

                    //Increment lesson finished count
                    Preference preference = GlobalContext.get(GlobalContext.PREFS);
                    // The lesson-finished counter for sign-up prompts is incremented only on a
                    // successful, non-empty response.
                    SignUpScreenShowHelper signUpScreenShowHelper = new SignUpScreenShowHelper(activity, preference);
                    signUpScreenShowHelper.updateLessonFinishedCount();

                    // Uses the game's own GameType, not the server game type string sent in the
                    // request.
                    onScoreReceived(response.body(), lessonId, moduleId, game.getGameType(), listener);
                } else {
                    // Track Bad response
                    tracker.onFinish("NOT OK", response.toString(), response.code());
                    showError(listener);
                }

                // Cancelled after either path has run, so the dialog stays up while the score is
                // processed or the error dialog opens.
                cancelProgressDialog(progressDialog);
            }

            @Override
            public void failure(Call<ServerComputedScore> call, Throwable t) {
                if (activity.isActivityClosed()) {
                    return;
                }

                // On transport failure the dialog is cancelled before the error dialog appears.
                cancelProgressDialog(progressDialog);

                NetworkUtils.isNetworkAvailable(true);
                tracker.onFinish("NOT OK", t.toString());

                showError(listener);
            }
        });
    }

    /**
     * Stores the zoom-call flag for the analytics event, then follows the plain finish path
     * without a listener.
     */
    public void onGameFinished(boolean isZoomCall) {
        this.isZoomCall = isZoomCall;
        onGameFinished(null);
    }

    /**
     * Drops all recorded results so a replayed game starts counting from an empty list.
     */
    public void onRestartButtonPress() {
        resultEntryList.clear();
    }

    protected void removeGame() {
        // Remove the current game.
        GlobalContext.bind(GlobalContext.CURRENT_GAME, null);
    }

    /**
     * Retry reruns the whole finish flow, rebuilding scores and reposting with the same listener;
     * declining finishes the activity only when no listener is waiting.
     */
    protected void showError(ChatActivity.ExercisesFinishedListener listener) {
        AlertUtils.showYesNoDialog(activity, activity.getString(R.string.failed_calculating_score),
                activity.getString(R.string.fetch_retry), new AlertUtils.YesNoCallBack() {
                    @Override
                    public void onNoButtonPress() {
                        if (listener == null) {
                            activity.finish();
                        }
                    }

                    @Override
                    public void onYesButtonPress() {
                        onGameFinished(listener);
                    }
                });
    }


    /**
     * Opens the influencer reward screen or the game score screen, passing scores through a
     * globally bound FinishedGameData and context through extras.
     */
    protected void showNextScreen(int stars, int elsaPoints, float userOns, float lessonScore,
                                  float onsUserGlobal, float lessonDifficulty, int numberOfLessonsPlayed,
                                  boolean showInfluencer, float skillScore, Float epsUser, Float epsUserNative,
                                  Float onsUserScore, Float epsUserWordStress, Float epsUserSentenceStress,
                                  Float epsUserListen, Float fluencyUser) {
        FinishedGameData data = new FinishedGameData(game.getModuleId(), game.getLessonId(),
                game.getGameType(), resultEntryList, elsaPoints, lessonScore, userOns,
                game.getLessonDifficultyLevel(), game.getOrderId(), stars, epsUser,
                epsUserNative, onsUserScore, epsUserWordStress, epsUserSentenceStress,
                epsUserListen, fluencyUser);

        // The influencer screen is chosen only when the topic has influencer topics enabled.
        Intent intent = new Intent(activity, showInfluencer ? InfluencerRewardScreen.class : GameScoreScreen.class);
        GlobalContext.bind(GlobalContext.FINISHED_GAME_DATA, data);
        // Onboarding-module games forward native language, native speaker percentage and order id
        // from the launch intent, with -1 as the default for the numbers.
        if (game.getModuleId().equals(LessonModule.ONBOARDING.getModule())) {
            intent.putExtra("user.native.language",
                    activity.getIntent().getStringExtra("user.native.language"));
            intent.putExtra("on.boarding.game.native.speaker.percentage",
                    activity.getIntent().getFloatExtra("on.boarding.game.native.speaker.percentage", -1));
            intent.putExtra("is.onboarding.game.order.id",
                    activity.getIntent().getIntExtra("is.onboarding.game.order.id", -1));
        }

        // Previous skill score, onboarding flag, ids, topic lesson count and entry flags are
        // forwarded so the next screen can compare and route.
        intent.putExtra("prev.skill.score", skillScore);
        intent.putExtra("is.onboarding.game", isOnboardingGame);
        intent.putExtra("topic.id.key", topicId);
        intent.putExtra("module.id.key", game.getModuleId());
        intent.putExtra("topic.lessons.played.count.key", numberOfLessonsPlayed);
        intent.putExtra("is.from.d0.initiative", isFromD0Initiative);
        intent.putExtra("is.from.coach", isFromCoach);

        activity.startActivity(intent);
        // The activity is finished and CURRENT_GAME is cleared, so returning does not show the
        // played game.
        activity.finish();

        // Remove the current game.
        removeGame();
    }

    // Add or update game result entry.
    public boolean updateResultEntry(String streamId, int exerciseId, int questionIndex, String streamSentence
            , int totalScore, float overallNativeScore, float userOverallNativeScore,
                                     float overallNativeScorePercentage, float overallNativeScorePercentageUser,
                                     int maxScore, List<Phoneme> phonemes, List<Phoneme> phonemesUser,
                                     List<WordStressMarker> wordStressMarkersUser, Float targetPhonesScorePercentage,
                                     Integer targetPhonesScoreCount, Float targetPhonesScorePercentageUser,
                                     Integer wordStresScoreCount, Float wordStressScorePercentage,
                                     Integer targetStressScoreCount, Float targetStressScorePercentage,
                                     Integer sentenceProminenceScoreCount, Float sentenceProminenceScorePercentage,
                                     int sentenceLength, SpannableString sentence,
                                     Float sentenceFluencyScorePercentage, Float targetLinkageScorePercentageUser,
                                     Float fluencyScoreConfidence, Float targetLinkageScorePercentage,
                                     List<Linkage> linkagePairsTarget, List<Linkage> linkagePairsUser) {
        // Entries are keyed by stream sentence, not by question index; the return value tells
        // whether the entry was stored.
        int index = getPrevIndex(streamSentence);

        // If the result entry does not exist in the entry list then add the new entry.
        if (index == -1) {
            // First attempt at this sentence: append a new entry.
            resultEntryList.add(new GameResultEntry(streamId, exerciseId, questionIndex, streamSentence,
                    totalScore, overallNativeScore, userOverallNativeScore,
                    overallNativeScorePercentage, overallNativeScorePercentageUser, maxScore, phonemes,
                    phonemesUser, wordStressMarkersUser, targetPhonesScorePercentage, targetPhonesScoreCount,
                    targetPhonesScorePercentageUser, wordStresScoreCount, wordStressScorePercentage,
                    targetStressScoreCount, targetStressScorePercentage, sentenceProminenceScoreCount,
                    sentenceProminenceScorePercentage, sentenceLength, sentence, sentenceFluencyScorePercentage,
                    targetLinkageScorePercentageUser, fluencyScoreConfidence, targetLinkageScorePercentage,
                    linkagePairsTarget, linkagePairsUser));

            return true;
        } else {
            // Only for word list games: If the result entry exits then update the existing entry.
            if (isWordListGame) {
                // If the existing entry has less score than compared to the new entry, then update the existing entry.
                if (resultEntryList.get(index).getOverallNativeScorePercentageUser() < overallNativeScorePercentageUser) {
                    // Word list games keep the best attempt: an existing 65 replaced by a new 80
                    // returns true, while 80 against an existing 80 keeps the old entry and
                    // returns false.
                    resultEntryList.set(index, new GameResultEntry(streamId, exerciseId, questionIndex,
                            streamSentence, totalScore, overallNativeScore, userOverallNativeScore,
                            overallNativeScorePercentage, overallNativeScorePercentageUser, maxScore,
                            phonemes, phonemesUser, wordStressMarkersUser, targetPhonesScorePercentage,
                            targetPhonesScoreCount, targetPhonesScorePercentageUser, wordStresScoreCount,
                            wordStressScorePercentage, targetStressScoreCount, targetStressScorePercentage,
                            sentenceProminenceScoreCount, sentenceProminenceScorePercentage,
                            sentenceLength, sentence, sentenceFluencyScorePercentage,
                            targetLinkageScorePercentageUser, fluencyScoreConfidence,
                            targetLinkageScorePercentage, linkagePairsTarget, linkagePairsUser));
                    return true;
                }

                // Do not update the existing entry.
                return false;
            }
        }

        // If it is not a word list game then update the existing entry.
        resultEntryList.set(index, new GameResultEntry(streamId, exerciseId, questionIndex,
                streamSentence, totalScore, overallNativeScore, userOverallNativeScore,
                overallNativeScorePercentage, overallNativeScorePercentageUser, maxScore,
                phonemes, phonemesUser, wordStressMarkersUser, targetPhonesScorePercentage,
                targetPhonesScoreCount, targetPhonesScorePercentageUser, wordStresScoreCount,
                wordStressScorePercentage, targetStressScoreCount, targetStressScorePercentage,
                sentenceProminenceScoreCount, sentenceProminenceScorePercentage, sentenceLength,
                sentence, sentenceFluencyScorePercentage, targetLinkageScorePercentageUser,
                fluencyScoreConfidence, targetLinkageScorePercentage, linkagePairsTarget, linkagePairsUser));

        // For other games, the latest attempt always overwrites the earlier one and the call
        // reports true.
        return true;
    }
}
