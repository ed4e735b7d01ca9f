/*
 * Runs the scoring side of the pronunciation assessment game. As each sentence is recorded,
 * updateResultEntry stores a result entry in the inherited resultEntryList. When the game ends,
 * onGameFinished turns those entries into AssessmentScore objects and posts them to the user
 * server. On success, applyComputedScores feeds the server-computed global and assessment scores
 * into GlobalScoreHandler, preferences, analytics and GlobalContext, then opens one of two results
 * screens and finishes the game activity. Static helpers read remote config to choose the
 * assessment id and the v2 screen flags, map a percentage to a level label, and queue sentence
 * audio and image downloads.
 */
package us.brinonex.elsa.screens.game.assessment;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.analytics.ServerRequestEventTracker;
import us.brinonex.elsa.api.content.server.model.assessment.AssessmentSentence;
import us.brinonex.elsa.api.content.server.model.assessment.Skill;
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;
import us.brinonex.elsa.api.speech.server.model.receiver.PhonemeScoreType;
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.client.UserServerClientInterface;
import us.brinonex.elsa.api.user.server.model.post.AssessmentLessonScore;
import us.brinonex.elsa.api.user.server.model.post.AssessmentScore;
import us.brinonex.elsa.api.user.server.model.post.AssessmentSkillResult;
import us.brinonex.elsa.api.user.server.model.receive.lesson.ServerComputedAssessmentScore;
import us.brinonex.elsa.api.user.server.model.receive.lesson.SkillScore;
import us.brinonex.elsa.api.user.server.model.receive.state.AssessmentTest;
import us.brinonex.elsa.api.user.server.model.receive.state.UserState;
import us.brinonex.elsa.firebase.model.AssessmentV2Model;
import us.brinonex.elsa.game.AssessmentGameFinishedData;
import us.brinonex.elsa.game.AssessmentGameResultEntry;
import us.brinonex.elsa.game.AssessmentSkillPercentageMap;
import us.brinonex.elsa.game.Game;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.retrofit.CustomCallback;
import us.brinonex.elsa.score.GameScoreCalculator;
import us.brinonex.elsa.score.GlobalScoreHandler;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.ftue.d0.FTUED0Helper;
import us.brinonex.elsa.screens.game.base.GameHandler;
import us.brinonex.elsa.screens.game.helper.FileDLHelper;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.CustomProgressDialog;
import us.brinonex.elsa.utils.DateUtils;
import us.brinonex.elsa.utils.NetworkUtils;
import us.brinonex.elsa.utils.StringUtils;

/**
 * Subclass of GameHandler; activity, game, resultEntryList and isFromD0Initiative used below come
 * from the parent class, so this class shares that state rather than owning it.
 */
public class AssessmentGameHandler extends GameHandler {

    /**
     * Used as the id of the stored AssessmentTest and in the finish analytics event; the download
     * methods take their own assessmentId parameter, which shadows this field.
     */
    private final String assessmentId;

    /**
     * Iterated without a null check in buildAssessmentScores and findSkillById, so it must be
     * non-null; it decides which phoneme skill ids are grouped and which server skill ids are
     * kept.
     */
    private final List<Skill> skills;

    /**
     * Read once in the constructor, so a remote config change during the game does not switch the
     * results screen chosen when the game finishes.
     */
    private Boolean useTriangleUi;

    /**
     * Not final because applyComputedScores replaces a null or empty value with "none" before the
     * analytics event.
     */
    private String origin;

    AssessmentGameHandler(ScreenBase activity, Game game, String assessmentId, List<Skill> skills, boolean pronunciationScore, boolean showPlayButton,
                          boolean showSampleAudio, boolean showScoreTooltip, String origin) {
        super(activity, game, pronunciationScore, false, showPlayButton, showSampleAudio, origin);

        this.assessmentId = assessmentId;
        this.skills = skills;
        this.origin = origin;
        // When remote config is not bound this is false, and the older AssessmentGameResultsScreen
        // is opened.
        this.useTriangleUi = isTriangleUiEnabled();
    }

    // Remote config flag selecting the new results screen.
    private Boolean isTriangleUiEnabled() {
        FirebaseRemoteConfig remoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        if (remoteConfig != null) {
            return remoteConfig.getBoolean("flag_assessment_result_triangle_ui");
        }
        return false;
    }

    /**
     * Produces exactly one AssessmentScore per result entry, in the same order; an empty entry
     * list gives an empty list, which is still posted.
     */
    private List<AssessmentScore> buildAssessmentScores(List<AssessmentGameResultEntry> resultEntries) {
        List<AssessmentScore> assessmentScores = new ArrayList<>();
        for (AssessmentGameResultEntry resultEntry : resultEntries) {

            // Length in characters of the stream sentence, with 0 for null or empty instead of a
            // null dereference.
            int streamSentenceLength = StringUtils.isNullOrEmpty(resultEntry.getStreamSentence()) ? 0 : resultEntry.getStreamSentence().length();

            // Clamps zero or negative percentages to 0, e.g. -5 becomes 0 while 73.2 is kept
            // unchanged.
            float overallNativeScorePercentage = resultEntry.getOverallNativeScorePercentage() <= 0 ? 0 : resultEntry.getOverallNativeScorePercentage();

            String streamId = resultEntry.getStreamId();

            // Maps each skill id to the nativeness scores of its focused phonemes, scaled to
            // percentages.
            HashMap<String, List<Float>> skillPhonemeScores = new HashMap<>();
            for (Skill skill : skills) {
                List<Float> phonemeScores = new ArrayList<>();
                for (Phoneme phoneme : resultEntry.getFocusedPhonemes()) {
                    // A phoneme counts only if it has a score type other than NO_SCORE and its
                    // skill id equals this skill's id exactly (case-sensitive, unlike
                    // findSkillById); a nativeness of 0.82 is added as 82.0.
                    if (phoneme.getScoreType() != null && phoneme.getScoreType() != PhonemeScoreType.NO_SCORE && phoneme.getSkillId() != null && phoneme.getSkillId().equals(skill.getSkillId())) {
                        phonemeScores.add(phoneme.getNativenessScore() * 100);
                    }
                }
                // Skills with no scored phoneme are left out of the map entirely rather than sent
                // with an empty list.
                if (!phonemeScores.isEmpty()) {
                    skillPhonemeScores.put(skill.getSkillId(), phonemeScores);
                }
            }

            AssessmentScore assessmentScore = new AssessmentScore(
                    streamId,
                    overallNativeScorePercentage,
                    resultEntry.getTargetPhonesScorePercentage(),
                    resultEntry.getTargetPhonesScoreCount(),
                    resultEntry.getWordStressScorePercentage(),
                    resultEntry.getWordStresScoreCount(),
                    resultEntry.getTargetStressScorePercentage(),
                    resultEntry.getTargetStressScoreCount(),
                    resultEntry.getSentenceProminenceScorePercentage(),
                    resultEntry.getSentenceProminenceScoreCount(),
                    resultEntry.getSentenceFluencyScorePercentage(),
                    streamSentenceLength,
                    skillPhonemeScores
            );
            assessmentScores.add(assessmentScore);
        }
        return assessmentScores;
    }

    /**
     * Linear, case-insensitive search over skills; null or empty ids and ids with no match return
     * null, and with duplicate ids the first in the list wins.
     */
    private Skill findSkillById(String skillId) {
        if (StringUtils.isNullOrEmpty(skillId)) {
            return null;
        }

        for (Skill skill : skills) {
            if (skill.getSkillId().equalsIgnoreCase(skillId)) {
                return skill;
            }
        }

        return null;
    }

    private AssessmentTest createAssessmentTest(String id, float assessmentScore, List<AssessmentSkillResult> skillResults, Float wss, Float fls, Float ons, Float sis, Float lis, Float eps, Float ielts) {
        Calendar calendar = Calendar.getInstance();
        // Timestamp is the device's local time as 14 digits from year to second; Locale.US keeps
        // the digits ASCII whatever the device language.
        SimpleDateFormat formattedDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        return new AssessmentTest(id, formattedDate.format(calendar.getTime()), assessmentScore, skillResults, wss, fls, ons, sis, lis, eps, ielts);
    }

    /**
     * Each server metric has a global and an assessment value; a missing metric object or missing
     * field becomes 0, with the one exception of assessment EPS below. The global values update
     * the running user scores, while the assessment values describe this test alone.
     */
    private void applyComputedScores(ServerComputedAssessmentScore computedAssessmentScore, List<AssessmentGameResultEntry> resultEntries) {
        float globalONS = computedAssessmentScore.getOns() != null && computedAssessmentScore.getOns().getGlobal() != null ? computedAssessmentScore.getOns().getGlobal() : 0;
        float assessmentONS = computedAssessmentScore.getOns() != null && computedAssessmentScore.getOns().getAssessment() != null ? computedAssessmentScore.getOns().getAssessment() : 0;
        float globalWSS = computedAssessmentScore.getWss() != null && computedAssessmentScore.getWss().getGlobal() != null ? computedAssessmentScore.getWss().getGlobal() : 0;
        float assessmentWSS = computedAssessmentScore.getWss() != null && computedAssessmentScore.getWss().getAssessment() != null ? computedAssessmentScore.getWss().getAssessment() : 0;
        float globalSIS = computedAssessmentScore.getSis() != null && computedAssessmentScore.getSis().getGlobal() != null ? computedAssessmentScore.getSis().getGlobal() : 0;
        float assessmentSIS = computedAssessmentScore.getSis() != null && computedAssessmentScore.getSis().getAssessment() != null ? computedAssessmentScore.getSis().getAssessment() : 0;
        float globalFLS = computedAssessmentScore.getFls() != null && computedAssessmentScore.getFls().getGlobal() != null ? computedAssessmentScore.getFls().getGlobal() : 0;
        float assessmentFLS = computedAssessmentScore.getFls() != null && computedAssessmentScore.getFls().getAssessment() != null ? computedAssessmentScore.getFls().getAssessment() : 0;
        float globalLIS = computedAssessmentScore.getLis() != null && computedAssessmentScore.getLis().getGlobal() != null ? computedAssessmentScore.getLis().getGlobal() : 0;
        float assessmentLIS = computedAssessmentScore.getLis() != null && computedAssessmentScore.getLis().getAssessment() != null ? computedAssessmentScore.getLis().getAssessment() : 0;
        float globalEPS = computedAssessmentScore.getEps() != null && computedAssessmentScore.getEps().getGlobal() != null ? computedAssessmentScore.getEps().getGlobal() : 0;
        // If EPS is missing, the assessment EPS falls back to the assessment ONS, e.g.
        // ons.assessment 68 with no eps gives assessmentEPS 68 rather than 0.
        float assessmentEPS = computedAssessmentScore.getEps() != null && computedAssessmentScore.getEps().getAssessment() != null ? computedAssessmentScore.getEps().getAssessment() : assessmentONS;
        float globalIelts = computedAssessmentScore.getIelts() != null && computedAssessmentScore.getIelts().getGlobal() != null ? computedAssessmentScore.getIelts().getGlobal() : 0;
        float assessmentIelts = computedAssessmentScore.getIelts() != null && computedAssessmentScore.getIelts().getAssessment() != null ? computedAssessmentScore.getIelts().getAssessment() : 0;
        boolean bootstrap = computedAssessmentScore.isBootstrap();
        // A null skill score map is replaced by an empty one so GlobalScoreHandler always receives
        // a map.
        HashMap<String, SkillScore> computedAssessmentScores = computedAssessmentScore.getSkillScores() == null ? new HashMap<>() : computedAssessmentScore.getSkillScores();
        GlobalScoreHandler scoreHandler = new GlobalScoreHandler();
        // globalONS is passed twice, in the same two positions where the UserState below also
        // receives it twice.
        scoreHandler.onLessonFinished(globalONS, globalONS, globalWSS, globalSIS, globalFLS, globalLIS, globalEPS, globalIelts, bootstrap, computedAssessmentScores);

        List<AssessmentSkillPercentageMap> assessmentSkillPercentageMapList = new ArrayList<>();
        // Only server skill ids that resolve to a known skill are kept; unknown ids are dropped
        // and a null SkillScore counts as 0. Order follows HashMap iteration, not the order of
        // skills.
        if (computedAssessmentScore.getSkillScores() != null) {
            for (Map.Entry<String, SkillScore> entry : computedAssessmentScore.getSkillScores().entrySet()) {
                Skill skill = findSkillById(entry.getKey());
                SkillScore skillScore = entry.getValue();
                if (skill != null) {
                    float assessmentSkillScore = skillScore != null ? skillScore.getAssessment() : 0;
                    assessmentSkillPercentageMapList.add(new AssessmentSkillPercentageMap(skill, assessmentSkillScore));
                }
            }
        }

        AssessmentGameFinishedData data = new AssessmentGameFinishedData(skills, resultEntries, assessmentSkillPercentageMapList, assessmentEPS, assessmentIelts);

        List<AssessmentSkillResult> skillsScores = new ArrayList<>();
        for (AssessmentSkillPercentageMap item : data.getSkillPercentages()) {
            // Percentages are sent as strings via String.valueOf, so 75.0f becomes "75.0".
            skillsScores.add(new AssessmentSkillResult(item.getSkill().getSkillId(), String.valueOf(item.getPercentage())));
        }

        Preference prefs = GlobalContext.get(GlobalContext.PREFS);

        // Read before being overwritten so that its modules can be carried into the new state.
        UserState existingUserState = prefs.getUserState();

        // assessmentONS is passed both as the overall test score and as the ONS value.
        AssessmentTest awdasd = createAssessmentTest(assessmentId, assessmentONS, skillsScores, assessmentWSS, assessmentFLS, assessmentONS, assessmentSIS, assessmentLIS, assessmentEPS, assessmentIelts);

        // The new UserState receives only this single test; from the existing state it keeps just
        // the modules.
        List<AssessmentTest> assessmentTests = new ArrayList<>();
        assessmentTests.add(awdasd);

        AnalyticsTracker analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        if (analyticsTracker != null) {
            // A null or empty origin is reported as "none".
            if (StringUtils.isNullOrEmpty(origin)) {
                origin = "None".toLowerCase(Locale.ROOT);
            }
            analyticsTracker.recordAssessmentGameFinishEvent(computedAssessmentScore, assessmentId, origin);
            Map<String, Object> userProperties = new HashMap<>();
            userProperties.put("Finished Assessment", "true");
            // Math.round on a float returns an int rounded half up, e.g. 72.5 is reported as 73.
            userProperties.put("Assessment Score", Math.round(assessmentONS));
            analyticsTracker.updateUserProperties(userProperties);
        }

        UserState newUserState = new UserState(
                existingUserState == null ? null : existingUserState.getModules(),
                scoreHandler.getSkillScores(),
                assessmentTests,
                globalONS,
                globalONS,
                globalWSS,
                globalSIS,
                globalLIS,
                globalFLS,
                globalEPS,
                globalIelts,
                bootstrap
        );

        // The state and the entries are saved and the finished data is bound before the results
        // activity is started, so all of it is in place when the new screen launches.
        prefs.updateUserState(newUserState);
        prefs.saveAssessmentGameResultEntries(data.getAssessmentGameResultEntries());
        GlobalContext.bind(GlobalContext.ASSESSMENT_FINISHED_GAME_DATA, data);
        // Games started from the day-0 flow also mark today's lessons as completed.
        if (isFromD0Initiative) {
            FTUED0Helper ftueD0Helper = new FTUED0Helper(GlobalContext.get(GlobalContext.PREFS), false);
            ftueD0Helper.updateTodaysLessonsCompletedFlag(true);
        }
        // The screen is chosen by the flag read at construction; finishing the game activity keeps
        // Back from returning to the finished game.
        Intent intent = new Intent(activity, useTriangleUi ? NewAssessmentGameResultsScreen.class : AssessmentGameResultsScreen.class);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Despite the name, returns an assessment id. A branch id from preferences wins; otherwise the
     * remote config value is used, or "general_v2" when remote config is not bound. An empty
     * remote config string is returned as it is.
     */
    static String hasAssessmentTests() {
        String branchAssessmentId = "";
        Preference preference = GlobalContext.get(GlobalContext.PREFS);

        // Check if we have branch id.
        if (preference != null) {
            branchAssessmentId = preference.getBranchAssessmentId();
        }

        if (StringUtils.isNullOrEmpty(branchAssessmentId)) {
            // Get default id from firebase.
            FirebaseRemoteConfig remoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
            branchAssessmentId = remoteConfig != null ? remoteConfig.getString("flag_assessment_id") : "general_v2";
        }

        return branchAssessmentId;
    }

    /**
     * Saves nothing: it parses the remote config JSON into AssessmentV2Model and returns null when
     * the JSON is empty or the result is not that model. Each isV2 check calls it again and so
     * parses again.
     */
    private static AssessmentV2Model saveLessonsLocally() {
        String json = getAssessmentV2Json();

        if (StringUtils.isNullOrEmpty(json)) {
            return null;
        }

        String key = "flag_assessment_v2";
        Object object = GsonFactory.fromJson(key, json, AssessmentV2Model.class);
        return object instanceof AssessmentV2Model ? (AssessmentV2Model) object : null;
    }

    static boolean isV2GameScreen() {
        AssessmentV2Model model = saveLessonsLocally();
        return model != null && model.getGameScreen();
    }

    static boolean isV2ResultsScreen() {
        AssessmentV2Model model = saveLessonsLocally();
        return model != null && model.getResultsScreen();
    }

    /**
     * Without remote config, a fallback JSON with all three screens disabled is returned, so every
     * isV2 check gives false.
     */
    public static String getAssessmentV2Json() {
        FirebaseRemoteConfig remoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        return remoteConfig != null
                ? remoteConfig.getString("flag_assessment_v2")
                : "{\"game_screen\":false,\"results_screen\":false,\"loading_screen\":false}";
    }

    /**
     * Bands are 90 and up native, 80 to under 90 advanced, 50 to under 80 intermediate, and
     * anything lower (including negatives) beginner; e.g. 79.9 gives intermediate.
     */
    public static String getNativeScoreLevel(Activity activity, float percentageScore) {
        if (percentageScore >= 90) {
            return activity.getResources().getString(R.string.level_native);
        } else if (percentageScore >= 80) {
            return activity.getResources().getString(R.string.level_advanced);
        } else if (percentageScore >= 50) {
            return activity.getResources().getString(R.string.level_intermediate);
        }
        return activity.getResources().getString(R.string.level_beginner_);
    }

    public static boolean isV2LoadingScreen() {
        AssessmentV2Model model = saveLessonsLocally();
        return model != null && model.getLoadingScreen();
    }

    /**
     * Each sentence adds its audio entry, and also its background image entry when sample audio is
     * hidden; all entries go out in one batch typed AUDIO_REFERENCE. Three sentences with
     * showSampleAudio false give six entries.
     */
    void downloadSentenceFiles(List<AssessmentSentence> sentences, String assessmentId, boolean showSampleAudio) {
        FileDLHelper fileDLHelper = new FileDLHelper(activity, assessmentId);
        List<FileDLHelper.UrlPathList> urlPathList = new ArrayList<>();
        for (AssessmentSentence sentence : sentences) {
            urlPathList.add(new FileDLHelper.UrlPathList(sentence.getAudioUrl(), sentence.getAudioPath()));
            if (!showSampleAudio) {
                urlPathList.add(new FileDLHelper.UrlPathList(sentence.getBgUrl(), sentence.getBgImage()));
            }
        }
        fileDLHelper.downloadFiles(FileDLHelper.FileType.AUDIO_REFERENCE, urlPathList);
    }

    /**
     * Unlike the batch version, nothing is queued for a null sentence or for an empty audio URL or
     * path; the background URL and image are not checked.
     */
    void downloadSentenceFile(AssessmentSentence sentence, String assessmentId, boolean showSampleAudio) {
        FileDLHelper fileDLHelper = new FileDLHelper(activity, assessmentId);
        if (sentence != null && !StringUtils.isNullOrEmpty(sentence.getAudioUrl()) && !StringUtils.isNullOrEmpty(sentence.getAudioPath())) {
            List<FileDLHelper.UrlPathList> urlPathList = new ArrayList<>();
            urlPathList.add(new FileDLHelper.UrlPathList(sentence.getAudioUrl(), sentence.getAudioPath()));
            if (!showSampleAudio) {
                urlPathList.add(new FileDLHelper.UrlPathList(sentence.getBgUrl(), sentence.getBgImage()));
            }
            fileDLHelper.downloadFiles(FileDLHelper.FileType.AUDIO_REFERENCE, urlPathList);
        }
    }

    @Override
    public void onGameFinished() {
        // The dialog cannot be cancelled, so the user waits until the callback dismisses it.
        CustomProgressDialog progressDialog = AlertUtils.getCustomProgressDialog(activity, activity.getString(R.string.calculating_score));
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Refers to the same list object as resultEntryList, not a copy; the anonymous callback
        // captures this local and passes it on to applyComputedScores.
        List resultEntries = resultEntryList;

        String lessonId = game.getLessonId();
        List<AssessmentScore> assessmentScores = buildAssessmentScores(resultEntries);
        UserServerClientInterface userServerClient = UserServerClientConfig.getUserServerInterface();

        // Timing starts before the request and is finished on each outcome, except when the
        // activity has already closed.
        ServerRequestEventTracker serverRequestEventTracker = new ServerRequestEventTracker("POST", "assessment/results");
        serverRequestEventTracker.onStart(false);
        String createdAt = DateUtils.getYMDTNonSeparatedFormat(System.currentTimeMillis());
        userServerClient.postAssessmentResults(new AssessmentLessonScore(lessonId, createdAt, assessmentScores)).enqueue(new CustomCallback<ServerComputedAssessmentScore>() {
            @Override
            public void response(Call<ServerComputedAssessmentScore> call, Response<ServerComputedAssessmentScore> response) {
                // If the activity closed while waiting, the callback returns at once, without
                // dismissing the dialog or finishing the tracker.
                if (activity.isActivityClosed()) {
                    return;
                }

                // Success needs both a 2xx status and a body; any other response shows a generic
                // error and leaves the game screen open.
                if (response.isSuccessful() && response.body() != null) {
                    serverRequestEventTracker.onFinish();
                    applyComputedScores(response.body(), resultEntries);
                } else {
                    serverRequestEventTracker.onFinish("NOT OK", response.toString(), response.code());
                    showError(null);
                }

                // On success this runs after applyComputedScores has already started the results
                // screen and finished the activity.
                cancelProgressDialog(progressDialog);
            }

            @Override
            public void failure(Call<ServerComputedAssessmentScore> call, Throwable t) {
                if (activity.isActivityClosed()) {
                    return;
                }

                // On transport failure the dialog is dismissed first, then the failure is recorded
                // and an error is shown.
                cancelProgressDialog(progressDialog);
                NetworkUtils.isNetworkAvailable(true);
                serverRequestEventTracker.onFinish("NOT OK", t.toString());
                showError(null);
            }
        });
    }

    /**
     * Keeps one entry per stream sentence: when getPrevIndex gives -1 a new entry is appended;
     * otherwise the entry at that index is replaced, so re-recording a sentence overwrites its
     * earlier result instead of adding a duplicate. Always returns true.
     */
    public boolean updateResultEntry(String streamId, int iconId, int gameType,
                                     String streamSentence, GameScoreCalculator scoreCalc,
                                     String sentence, String sentenceIPA, List<Phoneme> focusedPhonemes,
                                     List<Phoneme> userPhonemeList, Float targetPhonesScore, Integer targetPhonesScoreCount, Float wordStressScore, Integer wordStressScoreCount,
                                     Float targetStressScore, Integer targetStressScoreCount, Float sentenceProminenceScore, Integer sentenceProminenceScoreCount, Float sentenceFluencyScore, int retryCount) {
        int prevIndex = getPrevIndex(streamSentence);

        if (prevIndex == -1) {
            resultEntryList.add(new AssessmentGameResultEntry(streamId, iconId, gameType, streamSentence,
                    scoreCalc.getTotalScore(), scoreCalc.getTotalNativeScore(), scoreCalc.getOverallScorePercentage(),
                    scoreCalc.getTotalNativeScoreUser(), scoreCalc.getOverallScorePercentageUser(), scoreCalc.getChallengeCount(), sentence, sentenceIPA,
                    focusedPhonemes, userPhonemeList, targetPhonesScore, targetPhonesScoreCount, wordStressScore, wordStressScoreCount, targetStressScore, targetStressScoreCount, sentenceProminenceScore, sentenceProminenceScoreCount, sentenceFluencyScore, retryCount));
        } else {
            resultEntryList.set(prevIndex, new AssessmentGameResultEntry(streamId, iconId, gameType, streamSentence,
                    scoreCalc.getTotalScore(), scoreCalc.getTotalNativeScore(), scoreCalc.getOverallScorePercentage(),
                    scoreCalc.getTotalNativeScoreUser(), scoreCalc.getOverallScorePercentageUser(), scoreCalc.getChallengeCount(), sentence, sentenceIPA,
                    focusedPhonemes, userPhonemeList, targetPhonesScore, targetPhonesScoreCount, wordStressScore, wordStressScoreCount, targetStressScore, targetStressScoreCount, sentenceProminenceScore, sentenceProminenceScoreCount, sentenceFluencyScore, retryCount));
        }

        return true;
    }
}
