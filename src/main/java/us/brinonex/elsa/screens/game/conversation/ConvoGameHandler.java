/*
 * Collects the per-question results of a conversation game and, when the game ends, turns them
 * into finished-game data and opens the matching result screen. Callers record each scored answer
 * through updateResultEntry, which adds or replaces an entry in resultEntries keyed on the
 * question and answer pair. setHandlerForIELTSGame must be called before the game ends for the
 * IELTS path to apply, since isIELTSGame starts out false. The override of the GameHandler hook
 * showNextScreen bundles resultEntries with the base class's resultEntryList and the scores it is
 * given. It then stores them in GlobalContext, launches the result screen and closes the game.
 */
package us.brinonex.elsa.screens.game.conversation;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.api.content.server.model.Link;
import us.brinonex.elsa.api.content.server.model.Topic;
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;
import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult;
import us.brinonex.elsa.content.holder.ContentHolder;
import us.brinonex.elsa.game.ConvoFinishedGameData;
import us.brinonex.elsa.game.ConvoGameResultEntry;
import us.brinonex.elsa.game.FinishedGameData;
import us.brinonex.elsa.game.Game;
import us.brinonex.elsa.game.GameType;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.score.GameScoreCalculator;
import us.brinonex.elsa.score.ScoreType;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.game.base.GameHandler;
import us.brinonex.elsa.screens.game.ielts.IELTSGameResultScreen;
import us.brinonex.elsa.screens.game.result.GameScoreScreen;
import us.brinonex.elsa.screens.helper.InfluencerTopicsHelper;
import us.brinonex.elsa.screens.level.celebrity.InfluencerRewardScreen;
import us.brinonex.elsa.utils.StringUtils;

public class ConvoGameHandler extends GameHandler {
    private final String topicId;
    private final boolean isFromCoach;
    /**
     * Results are kept in the order their question and answer pair was first recorded; a later
     * result for the same pair replaces the earlier one in place.
     */
    private final List<ConvoGameResultEntry> resultEntries;
    /**
     * Defaults to false. Once set through setHandlerForIELTSGame, it makes showNextScreen tag the
     * user as an IELTS player and route to the IELTS result screen.
     */
    private boolean isIELTSGame;

    public ConvoGameHandler(ScreenBase activity, Game game, String topicId, boolean isHistoricalGame, boolean isFromCoach, boolean lessonAlgoBased, boolean isFromD0Initiative, String screen) {
        super(activity, game, isHistoricalGame, isFromCoach, lessonAlgoBased, isFromD0Initiative, screen);
        this.topicId = topicId;
        this.isFromCoach = isFromCoach;
        this.resultEntries = new ArrayList<>();
    }

    /**
     * Linear scan for the first entry whose question and answer both match by StringUtils.equals;
     * returns that entry's position, or -1 when there is none.
     */
    private int findResultEntryIndex(String question, String answer) {
        for (ConvoGameResultEntry entry : resultEntries) {
            if (StringUtils.equals(entry.getQuestion(), question) && StringUtils.equals(entry.getAnswer(), answer)) {
                return resultEntries.indexOf(entry);
            }
        }

        return -1;
    }

    /**
     * Returns the handler's own list rather than a copy, so any change a caller makes shows up in
     * the data that showNextScreen builds.
     */
    public List<ConvoGameResultEntry> getConvoGameResultEntries() {
        return this.resultEntries;
    }

    @Override
    protected void showNextScreen(int adjustedCurrentLessonScore, int overallScorePercentage, float overallLessonScore, float averageNativeScorePercentage,
                                  float prevTopicScore, float prevLessonScore, int lessonsPlayedCount, boolean isLastHistoricInBlock,
                                  float prevSkillScore, Float newSkillScore, Float speechRecognitionScore, Float userLessonScore, Float userLessonScoreOutOfTen,
                                  Float averageNativeScorePercentageWithMaxScore, Float userSkillScore, Float averageNativeSkillScorePercentage) {

        // IELTS games also mark the user in analytics; this step is skipped without error when no
        // tracker is registered.
        if (isIELTSGame) {
            AnalyticsTracker tracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
            if (tracker != null) {
                HashMap<String, Object> userProperties = new HashMap<>();
                userProperties.put("isIELTSPlayer", true);
                tracker.updateUserProperties(userProperties);
            }
        }

        ContentHolder contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);
        Topic topic = null;
        // Coach sessions never look the topic up, so topic stays null and the influencer reward
        // screen can never be chosen for them.
        if (!isFromCoach) {
            topic = contentHolder.getTopicFromId(topicId);
        }
        boolean influencerTopic = topic != null && new InfluencerTopicsHelper(topic).isInfluencerTopicEnabled();
        String moduleId = game.getModuleId();
        String lessonId = game.getLessonId();
        GameType gameType = game.getGameType();

        // Combines the base class's resultEntryList with this handler's conversation entries and
        // the scores passed in. The intent below carries only ids, counts and flags, so the scores
        // travel through GlobalContext rather than through the intent.
        FinishedGameData finishedGame = new ConvoFinishedGameData(moduleId, lessonId, gameType, resultEntryList,
                resultEntries, overallScorePercentage, averageNativeScorePercentage, overallLessonScore, game.getLessonDifficultyLevel(),
                game.getOrderId(), adjustedCurrentLessonScore, newSkillScore, speechRecognitionScore, userLessonScore,
                userLessonScoreOutOfTen, averageNativeScorePercentageWithMaxScore, userSkillScore, averageNativeSkillScorePercentage);

        GlobalContext.bind(GlobalContext.FINISHED_GAME_DATA, finishedGame);

        // Coach sessions report the adjusted lesson score to the coach helper before the result
        // screen is launched.
        if (isFromCoach) {
            GlobalContext.get(GlobalContext.COACH_HELPER).onLessonPlayed(game.getLessonId(), game.getModuleId(), adjustedCurrentLessonScore);
        }

        // IELTS takes precedence: the IELTS result screen when that flag is set, otherwise the
        // influencer reward screen for an enabled influencer topic, otherwise the regular score
        // screen.
        Intent gameScoreIntent = new Intent(this.activity, isIELTSGame ? IELTSGameResultScreen.class :
                (influencerTopic ? InfluencerRewardScreen.class : GameScoreScreen.class));
        gameScoreIntent.putExtra("topic.id.key", topicId);
        gameScoreIntent.putExtra("topic.lessons.played.count.key", lessonsPlayedCount);
        gameScoreIntent.putExtra("prev.skill.score", prevSkillScore);
        gameScoreIntent.putExtra("is.from.d0.initiative", isFromD0Initiative);
        gameScoreIntent.putExtra("is.from.coach", isFromCoach);
        gameScoreIntent.putExtra("topic.id.key", topicId);
        gameScoreIntent.putExtra("module.id.key", finishedGame.getModuleId());
        this.activity.startActivity(gameScoreIntent);

        // After the result screen is launched, the game screen is closed and the game is removed
        // through the base class.
        activity.finish();
        removeGame();
    }

    public void setHandlerForIELTSGame(boolean isIELTSGame) {
        this.isIELTSGame = isIELTSGame;
    }

    public void updateResultEntry(String question, String questionAudioPath, String answer, String answerType,
                                  List<Phoneme> answerPhonemes, List<Phoneme> complexSoundsList,
                                  List<Link> searchResults, String retieveUserAudioUrl,
                                  ScoreType scoreType, ScoreType userAnswerScoreType,
                                  double averageNativeScorePercentage, String averageNativeScoreLabel,
                                  double averageUserScorePercentage) {
        // Shorter form for callers that lack the extra scoring inputs. It passes -1 for
        // wordCountToSpeak, an empty difficulty level, and null for both the calculator and the
        // recorder result.
        updateResultEntry(question, questionAudioPath, answer, answerType, answerPhonemes,
                complexSoundsList, searchResults, retieveUserAudioUrl, scoreType,
                userAnswerScoreType, averageNativeScorePercentage, averageNativeScoreLabel, averageUserScorePercentage,
                -1, "", null, null);
    }

    public void updateResultEntry(String question, String questionAudioPath, String answer, String answerType,
                                  List<Phoneme> answerPhonemes, List<Phoneme> complexSoundsList,
                                  List<Link> searchResults, String retieveUserAudioUrl,
                                  ScoreType scoreType, ScoreType userAnswerScoreType,
                                  double averageNativeScorePercentage, String averageNativeScoreLabel,
                                  double averageUserScorePercentage,int wordCountToSpeak,
                                  String lessonDifficultyLevel, GameScoreCalculator gameScoreCalculator,
                                  SpeechRecorderResult speechRecorderResult) {
        // Upsert keyed on question plus answer. For example, recording Q1/A1, then Q2/A2, then
        // Q1/A1 again leaves two entries, with the first one replaced at index 0, so a retry keeps
        // its original position.
        int index = findResultEntryIndex(question, answer);
        if (index == -1) {
            resultEntries.add(new ConvoGameResultEntry(question, questionAudioPath, answer, answerType,
                    answerPhonemes, complexSoundsList, searchResults, retieveUserAudioUrl, scoreType,
                    userAnswerScoreType, averageNativeScorePercentage, averageNativeScoreLabel, averageUserScorePercentage,
                    wordCountToSpeak,lessonDifficultyLevel,gameScoreCalculator,speechRecorderResult));
        } else {
            resultEntries.set(index, new ConvoGameResultEntry(question, questionAudioPath, answer, answerType,
                    answerPhonemes, complexSoundsList, searchResults, retieveUserAudioUrl, scoreType,
                    userAnswerScoreType, averageNativeScorePercentage, averageNativeScoreLabel, averageUserScorePercentage,
                    wordCountToSpeak, lessonDifficultyLevel,gameScoreCalculator,speechRecorderResult));
        }
    }
}
