/*
 * Accumulates per-question counters and best scores as UI and speech events arrive, and sends them
 * as one analytics event. onNextQuestionShown, moveToNextQuestion and onRestartButtonPress first
 * flush an open question, then clear the counters through resetQuestion. The flags questionOpen,
 * questionReported, questionShownBefore and indexAdvanced together decide when a question is
 * reported and when currentIndex moves. The analytics tracker is looked up on each send; when it
 * is missing, state still changes but nothing is sent. For a correct response time,
 * trackMicStartedEvent must come before the matching stream result.
 */
package us.brinonex.elsa.screens.game.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.api.speech.server.model.post.AppResponse;
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;
import us.brinonex.elsa.api.speech.server.model.receiver.PhonemeScoreType;
import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult;
import us.brinonex.elsa.game.Game;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.score.GameScoreCalculator;
import us.brinonex.elsa.screens.game.FeedbackInfo;
import us.brinonex.elsa.screens.game.base.GameHandler;
import us.brinonex.elsa.screens.game.helper.server.handler.StreamInitInfo;
import us.brinonex.elsa.sound.PlaybackSpeed;
import us.brinonex.elsa.utils.NetworkUtils;
import us.brinonex.elsa.utils.StringUtils;

/**
 * Collects what the user does with each question of a game session and reports it: one
 * QUESTION_PLAYED event per question (when the user moves on, skips, restarts or quits), and a
 * LEVEL_QUIT event when the lesson is abandoned.
 */
public class GameSummaryTracker {

    private final Game game;
    private final GameHandler gameHandler;

    /**
     * The session-wide values below are never touched by resetQuestion, so once set they go into
     * every later question event.
     */
    private String recommendedBy;
    private String wordBankTab;
    private String dictionarySearchWord;
    /**
     * A value of -1 means unknown; only values of 0 or more are reported.
     */
    private long dictionaryDownloadTime = -1;
    private long dictionaryQueryTime = -1;
    private String videoUrl;
    private String packetType;
    private boolean zoomCall;
    private boolean regularFeedbackMode = true;

    // The current question.
    private int currentIndex = 0;
    private String sentence = "";
    /**
     * Set when a question is shown and cleared once it is reported, so a Forward report is sent
     * only once.
     */
    private boolean questionOpen = false;
    /**
     * Stops onQuitLevel from reporting a question a second time after it was already sent, for
     * example by Skip.
     */
    private boolean questionReported = false;
    /**
     * While false, the next shown question keeps the current index. This lets the first question,
     * or one picked via updateWordBankSelection, keep its own index.
     */
    private boolean questionShownBefore = false;
    /**
     * Set by moveToNextQuestion so that the following onNextQuestionShown does not increment
     * again. Trace from 0: show → 0, show → 1, move → 2, show → 2.
     */
    private boolean indexAdvanced = false;
    /**
     * Zero means no shown time is known, and Time Spent is then left out. resetQuestion zeroes it,
     * so after moveToNextQuestion it stays zero until the next question is shown.
     */
    private long questionShownTime;
    private String streamId;
    /**
     * Zero means no pending response-time measurement.
     */
    private long micStartedTime;

    // Counters of the current question, cleared when the next one is shown.
    private int numOfChances;
    private int numOfTimeouts;
    private int numOfFailures;
    private int nativeSpeakerPlayCount;
    private int userPlaybackCount;
    private int translationPlayedCount;
    private int hintPlayedCount;
    private int autoHintPlayedCount;
    private int hintSeenCount;
    private int autoHintSeenCount;
    private int feedbackPopupCount;
    private int moreButtonPressCount;
    private int feedbackModeSwitchCount;
    private int intonationTabPressCount;
    private int intonationHintSeenCount;
    private int intonationFeedbackPressCount;
    private int videoPlayedCount;
    private int slowSpeedPlayCount;
    private boolean manualHintAvailable;
    /**
     * The sentinels -1 and null mean no score yet; the report adds a score only once a value
     * replaces its sentinel.
     */
    private float highestScore = -1;
    private Float highestNsScore;
    private Float highestOnsScore;
    /**
     * Cleared per question, so it reaches the report only if set after the question is shown.
     */
    private int intonationScore = -1;
    /**
     * The sum and count give Avg SNR.
     */
    private double snrSum;
    private int snrCount;
    private int snrNoticeCount;
    /**
     * The sum and count give Avg Norm Response Time, in milliseconds.
     */
    private long responseTimeSum;
    private int responseTimeCount;
    /**
     * resetQuestion does not clear this, so the last known speed carries into later questions.
     */
    private int averageUploadSpeed = -1;
    private String lastFeedback;
    private String lastStatus;
    private String lastFailure;
    /**
     * Holds "start:end" keys of phonemes graded ERROR in this question's tries.
     */
    private final Set<String> failedPhonemes = new HashSet<>();

    public GameSummaryTracker(Game game) {
        // Without a GameHandler, Total Score and From Coach are never added.
        this(game, null);
    }

    public GameSummaryTracker(Game game, GameHandler gameHandler) {
        this.game = game;
        this.gameHandler = gameHandler;
    }

    public void updateRecommendedBy(String recommendedBy) {
        this.recommendedBy = recommendedBy;
    }

    /**
     * A word bank session replays one stored question; the index is where it sits in the lesson.
     */
    public void updateWordBankSelection(String wordBankTab, int questionIndex) {
        this.wordBankTab = wordBankTab;
        // A negative index leaves currentIndex unchanged.
        if (questionIndex >= 0) {
            this.currentIndex = questionIndex;
        }
    }

    public void updateDictionaryValues(String searchWord, long downloadTime, long queryTime) {
        this.dictionarySearchWord = searchWord;
        this.dictionaryDownloadTime = downloadTime;
        this.dictionaryQueryTime = queryTime;
    }

    public void setManualHintAvailable(boolean manualHintAvailable) {
        this.manualHintAvailable = manualHintAvailable;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setPacketType(String packetType) {
        this.packetType = packetType;
    }

    public void setZoomCall(boolean zoomCall) {
        this.zoomCall = zoomCall;
    }

    public void setIntonationScore(int intonationScore) {
        this.intonationScore = intonationScore;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    /**
     * A question still open is reported as played forward before the next one starts.
     */
    public void onNextQuestionShown(String sentence) {
        // Reports before the reset so that the old question's counters are the ones sent.
        if (questionOpen) {
            trackQuestionPlayedEvent("Forward");
        }
        if (questionShownBefore && !indexAdvanced) {
            currentIndex++;
        }
        indexAdvanced = false;
        // Must run before questionShownTime is set, because the reset zeroes it.
        resetQuestion();
        this.sentence = sentence == null ? "" : sentence;
        questionOpen = true;
        questionReported = false;
        questionShownBefore = true;
        questionShownTime = System.currentTimeMillis();
    }

    public void moveToNextQuestion() {
        if (questionOpen) {
            trackQuestionPlayedEvent("Forward");
        }
        // Always increments, unlike onNextQuestionShown. indexAdvanced then stops a double step.
        currentIndex++;
        indexAdvanced = true;
        resetQuestion();
    }

    public void onRestartButtonPress() {
        if (questionOpen) {
            trackQuestionPlayedEvent("Restart");
        }
        // Clearing questionShownBefore makes the next shown question keep index 0.
        currentIndex = 0;
        questionShownBefore = false;
        indexAdvanced = false;
        resetQuestion();
    }

    public void onSkipButtonPress() {
        // Reports without checking questionOpen, and neither resets counters nor moves the index.
        // The following onNextQuestionShown finds questionOpen false and so sends no second
        // report.
        trackQuestionPlayedEvent("Skip");
    }

    /**
     * Reports the open question as quit, then the level quit itself.
     */
    public void onQuitLevel(String sentence) {
        // An empty sentence keeps the last known question text.
        if (!StringUtils.isNullOrEmpty(sentence)) {
            this.sentence = sentence;
        }
        // After Skip, Forward or Restart, this flag stays true until a question is shown, so no
        // second report goes out.
        if (!questionReported) {
            trackQuestionPlayedEvent("Quit");
        }

        // The question is already marked reported even when LEVEL_QUIT cannot be sent.
        AnalyticsTracker tracker = getTracker();
        if (tracker == null) {
            return;
        }

        Map<String, Object> params = getLessonParams();
        params.put("Question", this.sentence);
        params.put("Question Id", currentIndex);
        // Counters are not reset by reporting, so this is still the current question's try count.
        params.put("Number Of Try", numOfChances);
        if (gameHandler != null) {
            params.put("Total Score", gameHandler.getTotalScore());
        }
        tracker.recordEventWithParams(AnalyticsEvent.LEVEL_QUIT, params);
    }

    public void trackQuestionPlayedEvent() {
        trackQuestionPlayedEvent("Forward");
    }

    /**
     * Sends the summary of the current question; the question then counts as reported until the
     * next one is shown.
     */
    public void trackQuestionPlayedEvent(String nextAction) {
        // Flags are set before the tracker check, so a missing tracker still blocks later Forward
        // or Quit reports for this question.
        questionOpen = false;
        questionReported = true;
        AnalyticsTracker tracker = getTracker();
        if (tracker == null) {
            return;
        }

        Map<String, Object> params = getLessonParams();
        params.put("Question", sentence);
        params.put("Question Id", currentIndex);
        if (game != null && game.getQuestionType() != null) {
            params.put("Question Type", game.getQuestionType().toString());
        }
        // A null or empty action is sent as "Forward".
        params.put("Next Action", StringUtils.isNullOrEmpty(nextAction) ? "Forward" : nextAction);
        params.put("Number Of Try", numOfChances);
        params.put("Number Of Timeout", numOfTimeouts);
        params.put("Native Speaker Play Count", nativeSpeakerPlayCount);
        params.put("User Playback Count", userPlaybackCount);
        params.put("Translation Played Count", translationPlayedCount);
        params.put("Hint Played Count", hintPlayedCount);
        params.put("Auto Hint Played Count", autoHintPlayedCount);
        params.put("Hint Seen Count", hintSeenCount);
        params.put("Auto Hint Seen Count", autoHintSeenCount);
        params.put("Has Manual Feedback", manualHintAvailable);
        params.put("Network Type", NetworkUtils.getNetworkType());
        params.put("Feedback Mode", regularFeedbackMode ? "Regular" : "Advanced");
        if (highestScore >= 0) {
            // Rounds the float to an int; for example, 87.6 is sent as 88.
            params.put("Highest Score", Math.round(highestScore));
        }
        if (highestNsScore != null) {
            params.put("Highest NS Exercise", Math.round(highestNsScore));
        }
        if (highestOnsScore != null) {
            params.put("Highest ONS Exercise", Math.round(highestOnsScore));
        }
        if (snrCount > 0) {
            // Double division; for example, a sum of 31.0 over 2 tries gives 15.5.
            params.put("Avg SNR", snrSum / snrCount);
        }
        if (responseTimeCount > 0) {
            // Long division truncates; for example, 2,501 ms over 2 tries gives 1,250.
            params.put("Avg Norm Response Time", responseTimeSum / responseTimeCount);
        }
        if (!StringUtils.isNullOrEmpty(lastFeedback)) {
            params.put("Feedback", lastFeedback);
        }
        if (snrNoticeCount > 0) {
            params.put("SNR Notice Count", snrNoticeCount);
        }
        if (numOfFailures > 0) {
            params.put("Number Of Failure", numOfFailures);
            // The reason is sent only together with a non-zero failure count, and it is the text
            // of the last failure.
            params.put("Failure Reason", lastFailure);
        }
        if (!StringUtils.isNullOrEmpty(lastStatus)) {
            params.put("Status", lastStatus);
        }
        if (feedbackPopupCount > 0) {
            params.put("Feedback Popup Count", feedbackPopupCount);
        }
        if (moreButtonPressCount > 0) {
            params.put("More Button Press Count", moreButtonPressCount);
        }
        if (feedbackModeSwitchCount > 0) {
            params.put("Feedback Mode Switch Count", feedbackModeSwitchCount);
        }
        if (slowSpeedPlayCount > 0) {
            params.put("Slow Speed Play Count", slowSpeedPlayCount);
        }
        if (!StringUtils.isNullOrEmpty(videoUrl)) {
            params.put("Video Url", videoUrl);
            // The play count is sent only when a video URL is known, even if it is zero.
            params.put("Video Played Count", videoPlayedCount);
        }
        if (intonationScore >= 0) {
            params.put("Intonation Score", intonationScore);
        }
        // The three intonation counts are sent together once any one of them is non-zero.
        if (intonationTabPressCount > 0 || intonationHintSeenCount > 0 || intonationFeedbackPressCount > 0) {
            params.put("Intonation Tab Press Count", intonationTabPressCount);
            params.put("Intonation Hint Seen Count", intonationHintSeenCount);
            params.put("Intonation Feedback Press Count", intonationFeedbackPressCount);
        }
        if (zoomCall) {
            params.put("Zoom Call", true);
        }
        if (!StringUtils.isNullOrEmpty(packetType)) {
            params.put("Packet Type", packetType);
        }
        if (averageUploadSpeed >= 0) {
            params.put("Avg Upload Speed", averageUploadSpeed);
        }
        if (!StringUtils.isNullOrEmpty(streamId)) {
            params.put("Stream Id", streamId);
        }
        if (!StringUtils.isNullOrEmpty(wordBankTab)) {
            params.put("Word Bank Tab", wordBankTab);
        }
        if (!StringUtils.isNullOrEmpty(dictionarySearchWord)) {
            params.put("Search Word", dictionarySearchWord);
            if (dictionaryDownloadTime >= 0) {
                params.put("Download Time", dictionaryDownloadTime);
            }
            if (dictionaryQueryTime >= 0) {
                params.put("Query Time", dictionaryQueryTime);
            }
        }
        if (questionShownTime > 0) {
            // Whole seconds since the question was shown; for example, 61,999 ms gives 61.
            params.put("Time Spent", (System.currentTimeMillis() - questionShownTime) / 1000);
        }
        tracker.recordEventWithParams(AnalyticsEvent.QUESTION_PLAYED, params);
    }

    public void trackWordBankQuestionPlayedEvent(String wordBankTab) {
        this.wordBankTab = wordBankTab;
        trackQuestionPlayedEvent("Word Bank");
    }

    /**
     * A null flag leaves its key out of the event.
     */
    public void trackPermissionsRequestedEvent(String status, Boolean isMediaAccessed, Boolean isMicAccessed) {
        AnalyticsTracker tracker = getTracker();
        if (tracker == null) {
            return;
        }

        Map<String, Object> params = getLessonParams();
        params.put("Status", status);
        if (isMediaAccessed != null) {
            params.put("Media Access", isMediaAccessed ? "OK" : "DENIED");
        }
        if (isMicAccessed != null) {
            params.put("Microphone Access", isMicAccessed ? "OK" : "DENIED");
        }
        tracker.recordEventWithParams(AnalyticsEvent.PERMISSIONS_REQUESTED, params);
    }

    /**
     * The time from here to the result is the question's response time.
     */
    public void trackMicStartedEvent(String streamId) {
        this.streamId = streamId;
        this.micStartedTime = System.currentTimeMillis();
    }

    public int getNumOfChances() {
        return numOfChances;
    }

    /**
     * True when an earlier try of this question scored the same phoneme (same position) as an
     * error.
     */
    public boolean isAnyPrevChanceFailed(Phoneme phoneme) {
        // Matches on position only, so a phoneme at 3..5 graded ERROR in try 1 matches any phoneme
        // at 3..5 in a later try.
        return phoneme != null && failedPhonemes.contains(phonemeKey(phoneme));
    }

    public void onStreamFinished(StreamInitInfo streamInitInfo, String sentence, GameScoreCalculator scoreCalculator,
                                 SpeechRecorderResult result, int averageUploadSpeed) {
        onStreamFinished(streamInitInfo, sentence, scoreCalculator, result, averageUploadSpeed, false);
    }

    public void onStreamFinished(StreamInitInfo streamInitInfo, String sentence, GameScoreCalculator scoreCalculator,
                                 SpeechRecorderResult result, int averageUploadSpeed, Boolean snrNoticeShown) {
        // Runs first so that the try count, stream id and response time update even when result is
        // null.
        recordTry(streamInitInfo, sentence, averageUploadSpeed);
        if (Boolean.TRUE.equals(snrNoticeShown)) {
            snrNoticeCount++;
        }

        if (result != null) {
            snrSum += result.getSnr();
            snrCount++;
            // This adds the current try's errors to the set. An isAnyPrevChanceFailed call for
            // this same try made after this point would also match its own errors.
            rememberFailedPhonemes(result.getPhonemes());
        }

        if (scoreCalculator != null) {
            // The first score replaces the -1 sentinel; later scores replace it only when higher.
            highestScore = Math.max(highestScore, scoreCalculator.getOverallScorePercentageUser());
            Float ns = scoreCalculator.getNsPercentageUser();
            // A null NS value keeps the previous best.
            if (ns != null && (highestNsScore == null || ns > highestNsScore)) {
                highestNsScore = ns;
            }
            // Uses the overall percentage, not the user percentage used above.
            float ons = scoreCalculator.getOverallScorePercentage();
            if (highestOnsScore == null || ons > highestOnsScore) {
                highestOnsScore = ons;
            }
        }
    }

    /**
     * For games that grade a try as a whole, e.g. "correct" or "incorrect".
     */
    public void onStreamFinished(StreamInitInfo streamInitInfo, String sentence, GameScoreCalculator scoreCalculator,
                                 SpeechRecorderResult result, String status, int averageUploadSpeed) {
        onStreamFinished(streamInitInfo, sentence, scoreCalculator, result, averageUploadSpeed, false);
        // Set after the delegate, and overwrites the status of any earlier try.
        lastStatus = status;
    }

    public void onStreamFailed(StreamInitInfo streamInitInfo, String sentence, AppResponse response, int averageUploadSpeed) {
        // A failed stream still counts as a try and takes its response time.
        recordTry(streamInitInfo, sentence, averageUploadSpeed);
        numOfFailures++;
        // A null response is recorded as an empty reason.
        lastFailure = response != null ? response.toString() : "";
    }

    public void onTimeOut(StreamInitInfo streamInitInfo, String sentence, GameScoreCalculator scoreCalculator,
                          int averageUploadSpeed) {
        // A timeout counts as a try and can raise the best score, but it adds no SNR value or
        // failed phonemes.
        recordTry(streamInitInfo, sentence, averageUploadSpeed);
        numOfTimeouts++;
        if (scoreCalculator != null) {
            highestScore = Math.max(highestScore, scoreCalculator.getOverallScorePercentageUser());
        }
    }

    /**
     * A listening question is answered by choosing an option; result is that answer's score (0 for
     * a wrong choice). The answer is reported as an exercise screen action.
     */
    public void onListeningGameFinished(String sentence, int result, int questionIndex) {
        this.sentence = sentence == null ? "" : sentence;
        this.currentIndex = questionIndex;
        // Counts the try without recordTry, so the stream id, upload speed and response time stay
        // unchanged.
        numOfChances++;
        // The int result is compared with the float best score; a wrong choice (0) still replaces
        // the -1 sentinel.
        highestScore = Math.max(highestScore, result);

        AnalyticsTracker tracker = getTracker();
        if (tracker == null) {
            return;
        }

        Map<String, Object> params = getLessonParams();
        params.put("Question", this.sentence);
        params.put("Question Id", questionIndex);
        params.put("Button Pressed", "Answer");
        params.put("Score", result);
        params.put("Number Of Try", numOfChances);
        tracker.recordEventWithParams(AnalyticsEvent.EXERCISE_SCREEN_ACTION, params);
    }

    public void onFeedbackPopupShown() {
        feedbackPopupCount++;
    }

    public void switchFeedbackMode(boolean regularFeedbackMode) {
        // Counts only real changes; for example, setting regular while already regular adds
        // nothing.
        if (this.regularFeedbackMode != regularFeedbackMode) {
            feedbackModeSwitchCount++;
        }
        this.regularFeedbackMode = regularFeedbackMode;
    }

    public void onHintShown(FeedbackInfo feedbackInfo) {
        if (feedbackInfo == null) {
            return;
        }

        if (feedbackInfo.isAutoHint()) {
            autoHintSeenCount++;
        } else {
            hintSeenCount++;
        }
        // Each shown hint overwrites the feedback; it may be null, and then the report leaves the
        // Feedback key out.
        lastFeedback = feedbackInfo.getFeedback();
    }

    public void onHintPlayButtonPress(boolean isAutoHint) {
        if (isAutoHint) {
            autoHintPlayedCount++;
        } else {
            hintPlayedCount++;
        }
    }

    public void onNativeSpeakerPlayButtonPress() {
        nativeSpeakerPlayCount++;
    }

    public void onUserPlaybackButtonPress() {
        userPlaybackCount++;
    }

    public void onTranslationPlayed() {
        translationPlayedCount++;
    }

    public void onMoreButtonPress() {
        moreButtonPressCount++;
    }

    public void onVideoPlayed() {
        videoPlayedCount++;
    }

    /**
     * Counts plays of the reference audio at a speed other than normal, e.g. "slow".
     */
    public void trackSpeedMode(String speedMode) {
        // Case-insensitive; null, empty or normal speed adds nothing.
        if (!StringUtils.isNullOrEmpty(speedMode) && !speedMode.equalsIgnoreCase(PlaybackSpeed.NORMAL.getSpeed())) {
            slowSpeedPlayCount++;
        }
    }

    public void onIntonationTabPress() {
        intonationTabPressCount++;
    }

    public void onIntonationHintShown() {
        intonationHintSeenCount++;
    }

    public void onIntonationFeedbackPress() {
        intonationFeedbackPressCount++;
    }

    private void recordTry(StreamInitInfo streamInitInfo, String sentence, int averageUploadSpeed) {
        numOfChances++;
        if (!StringUtils.isNullOrEmpty(sentence)) {
            this.sentence = sentence;
        }
        if (streamInitInfo != null && !StringUtils.isNullOrEmpty(streamInitInfo.getStreamId())) {
            streamId = streamInitInfo.getStreamId();
        }
        if (averageUploadSpeed >= 0) {
            this.averageUploadSpeed = averageUploadSpeed;
        }
        // Each mic start is measured once; for example, a mic start at 10,000 ms and a result at
        // 12,500 ms add 2,500. The start is then zeroed, so a further result without a new mic
        // start adds no time.
        if (micStartedTime > 0) {
            responseTimeSum += System.currentTimeMillis() - micStartedTime;
            responseTimeCount++;
            micStartedTime = 0;
        }
    }

    private void rememberFailedPhonemes(List<Phoneme> phonemes) {
        if (phonemes == null) {
            return;
        }

        for (Phoneme phoneme : phonemes) {
            if (phoneme != null && phoneme.getScoreType() == PhonemeScoreType.ERROR) {
                failedPhonemes.add(phonemeKey(phoneme));
            }
        }
    }

    private String phonemeKey(Phoneme phoneme) {
        return phoneme.getStartIndex() + ":" + phoneme.getEndIndex();
    }

    /**
     * Clears only per-question data. The sentence, currentIndex, the flags and the session-wide
     * values are kept.
     */
    private void resetQuestion() {
        numOfChances = 0;
        numOfTimeouts = 0;
        numOfFailures = 0;
        nativeSpeakerPlayCount = 0;
        userPlaybackCount = 0;
        translationPlayedCount = 0;
        hintPlayedCount = 0;
        autoHintPlayedCount = 0;
        hintSeenCount = 0;
        autoHintSeenCount = 0;
        feedbackPopupCount = 0;
        moreButtonPressCount = 0;
        feedbackModeSwitchCount = 0;
        intonationTabPressCount = 0;
        intonationHintSeenCount = 0;
        intonationFeedbackPressCount = 0;
        videoPlayedCount = 0;
        slowSpeedPlayCount = 0;
        highestScore = -1;
        highestNsScore = null;
        highestOnsScore = null;
        intonationScore = -1;
        snrSum = 0;
        snrCount = 0;
        snrNoticeCount = 0;
        responseTimeSum = 0;
        responseTimeCount = 0;
        lastFeedback = null;
        lastStatus = null;
        lastFailure = null;
        streamId = null;
        micStartedTime = 0;
        questionShownTime = 0;
        failedPhonemes.clear();
    }

    private Map<String, Object> getLessonParams() {
        // A new map on each call, so callers can add their own keys freely.
        Map<String, Object> params = new HashMap<>();
        if (game != null) {
            params.put("Module Id", game.getModuleId());
            params.put("Level Id", game.getLessonId());
            if (game.getGameType() != null) {
                params.put("Game Type", game.getGameType().getGameType());
            }
        }
        // With no recommender, the value sent is "none".
        params.put("Recommended By", !StringUtils.isNullOrEmpty(recommendedBy) ? recommendedBy
                : "None".toLowerCase(Locale.ROOT));
        // The key is added only when the game came from the coach; otherwise it is left out rather
        // than set to false.
        if (gameHandler != null && gameHandler.isFromCoach()) {
            params.put("From Coach", true);
        }
        return params;
    }

    private AnalyticsTracker getTracker() {
        // Looked up on every call. A null result makes each sender skip its event.
        return GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
    }
}
