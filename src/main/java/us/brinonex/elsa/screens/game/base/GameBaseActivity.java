/*
 * Base screen for lesson exercise games that loads a lesson from a JSON string in the global
 * context, builds the Game record, and creates the handler, tracker, recorder, sound, feedback and
 * download helpers that subclasses drive. onCreate must run to completion first: it rejects
 * missing lessons, fixes the game type and resource directory, starts background audio downloads
 * and, after a short delay, asks for recording permissions or shows an intro before calling
 * onResumeGameBase. The shared index currentQuestionIndex selects the exercise that nearly every
 * getter reads, with -1 meaning no exercise is selected. Hints, translations, feedback, downloads
 * and analytics events are all derived from that current exercise.
 */
package us.brinonex.elsa.screens.game.base;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.api.content.server.model.ConversationContent;
import us.brinonex.elsa.api.content.server.model.Exercise;
import us.brinonex.elsa.api.content.server.model.GlobalHint;
import us.brinonex.elsa.api.content.server.model.LessonData;
import us.brinonex.elsa.api.content.server.model.SpeakingContent;
import us.brinonex.elsa.api.content.server.model.Video;
import us.brinonex.elsa.api.content.server.model.VideoType;
import us.brinonex.elsa.api.speech.server.model.receiver.Feedback;
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;
import us.brinonex.elsa.api.speech.server.model.receiver.StreamScoreType;
import us.brinonex.elsa.api.speech.server.model.receiver.WordStressMarker;
import us.brinonex.elsa.config.AppDirectoryPath;
import us.brinonex.elsa.content.holder.LessonModule;
import us.brinonex.elsa.content.holder.LocalLesson;
import us.brinonex.elsa.game.Game;
import us.brinonex.elsa.game.GameType;
import us.brinonex.elsa.game.QuestionType;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.global.GlobalContextConfigurator;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.gson.JsonStringFromLang;
import us.brinonex.elsa.learning.LearningEngine;
import us.brinonex.elsa.score.GameScoreCalculator;
import us.brinonex.elsa.score.ScoreFormatter;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.ftue.d0.chatbot.ChatActivity;
import us.brinonex.elsa.screens.game.FeedbackInfo;
import us.brinonex.elsa.screens.game.TranslationData;
import us.brinonex.elsa.screens.game.conversation.ConvoGameHandler;
import us.brinonex.elsa.screens.game.curriculum.CurriculumGameScreenV3;
import us.brinonex.elsa.screens.game.curriculum.CurriculumGameScreenV4;
import us.brinonex.elsa.screens.game.helper.FeedbackGenHelper;
import us.brinonex.elsa.screens.game.helper.FileDLHelper;
import us.brinonex.elsa.screens.game.helper.GameScreenHelper;
import us.brinonex.elsa.screens.game.helper.GameSummaryTracker;
import us.brinonex.elsa.screens.game.helper.InfluencerIntroOutroHelper;
import us.brinonex.elsa.screens.game.helper.RecorderHelper;
import us.brinonex.elsa.screens.game.helper.TranslationGenerateHelper;
import us.brinonex.elsa.screens.game.ielts.IELTSPracticeIndividualWord;
import us.brinonex.elsa.screens.helper.LessonSessionHandler;
import us.brinonex.elsa.screens.helper.SoundPlayCallback;
import us.brinonex.elsa.screens.helper.SuccessFailureCallback;
import us.brinonex.elsa.screens.home.coach.CoachHelper;
import us.brinonex.elsa.screens.home.fragment.progress.WordBankReviewHelper;
import us.brinonex.elsa.screens.onboarding.OnBoardingHandler;
import us.brinonex.elsa.screens.widget.ProgressBarAnimation;
import us.brinonex.elsa.sound.SoundPlayer;
import us.brinonex.elsa.user.Language;
import us.brinonex.elsa.user.UserProfile;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.CustomProgressDialog;
import us.brinonex.elsa.utils.FileUtils;
import us.brinonex.elsa.utils.ListUtils;
import us.brinonex.elsa.utils.LocaleHelper;
import us.brinonex.elsa.utils.NetworkUtils;
import us.brinonex.elsa.utils.StringUtils;

/**
 * Abstract activity that holds the shared lesson state; subclasses implement onResumeGameBase and
 * may override the speaker, dot-progress and auto-play hooks, which do nothing here.
 */
@SuppressLint("StaticFieldLeak")
public abstract class GameBaseActivity extends ScreenBase {

    /**
     * Prefix for module resource directories; onCreate leaves it off when the lesson belongs to
     * the onboarding module.
     */
    public static final String MODULE_BASE_DIRECTORY = AppDirectoryPath.APP_MODULES_DIRECTORY_PATH + "/";
    /**
     * Absolute directory for conversation recordings, resolved once when the class loads.
     */
    protected static final String CONVERSATION_DIRECTORY_PATH = FileUtils.getConversationRecorderDirectory().getAbsolutePath();
    /* Current game information. */
    protected Game currentGame;
    /**
     * Parsed from the lesson data holder in onCreate; the activity finishes early if it is null or
     * has no exercises, so later code can expect at least one exercise.
     */
    private LessonData lessonData;
    private List<Exercise> exercises;
    /**
     * Index into exercises; -1 means no exercise is selected, and getContent, getQuestion and
     * getExercise then return null. A word bank session starts at the passed question index
     * instead.
     */
    protected int currentQuestionIndex = -1;
    /* Directory where all the information (media, audio; if available) for the current game is stored. */
    protected String resourcePath = "";
    /**
     * Localized help text chosen for the app language by updateHelpi18Hints; it stays at its
     * previous value when the current content has no help data.
     */
    protected String helpI18n = "";
    /**
     * When non-null, this hint replaces the hint fields of the current speaking content in the
     * hint getters; a blank instance therefore hides the content's own hint.
     */
    private GlobalHint globalHint;
    /**
     * Defaults used when no remote config is available; onCreate overwrites all three from the
     * remote config when one is bound.
     */
    private boolean flagRotateFeedback = true;
    protected boolean flagWarnNoSpeech = true;
    // Lazy loading of speaker buttons.
    protected boolean flagLazyLoadingSpeakerVisibility = false;
    /*
     * Different helper/handler classes to handle different pieces of functionality.
     */
    protected GameHandler gameHandler;
    protected FeedbackInfo feedbackInfo;
    protected InfluencerIntroOutroHelper influencerIntroOutroHelper;
    protected GameType gameType;
    protected SoundPlayer player;
    protected GameSummaryTracker summaryTracker;
    protected RecorderHelper recorderHelper;
    /**
     * Language of the feedback text; updateGlobalHints resets it to the default language and sets
     * it to the hint's language only when a localized hint list was parsed.
     */
    private String feedbackLanguageCode = Language.getDefaultLanguage().getLanguageCode();
    private FileDLHelper fileDownloadHelper;
    private FeedbackGenHelper feedbackGenHelper;
    /**
     * Replaced each time the question moves on; getTranslationData substitutes an empty object if
     * it is ever null.
     */
    private TranslationData translationData = new TranslationData();
    protected TextView totalScoreView;
    /**
     * Timer of the loading dialog; cancelLoadingTimer sets it to null, and the timer callbacks
     * stop acting once it is null.
     */
    private CountDownTimer countDownTimer;
    /**
     * Topic id taken from the intent; the Game and handlers get a separate topic id looked up from
     * the content holder.
     */
    private String topicId;
    private boolean isWordBankSession = false;
    private String wordBankTab = "";
    /**
     * Question index passed for a word bank session; -1 means none was passed, so isFromWordBank
     * is false.
     */
    private int wordBankQuestionIndex = -1;
    protected boolean isFromWordList = false;
    protected boolean isOnBoardingGame = false;
    protected boolean isFromD0Initiative = false;
    protected boolean isFromPlanet = false;
    protected boolean isFromExplore = false;
    protected boolean isFromCoach = false;
    protected String recommendedBy;
    /**
     * Replaced in onCreate by the locale's language; it picks the localized hints and help text.
     */
    private String appLanguage = Language.ENGLISH.getLanguageCode();

    /* Handler used to show incremental score by suggesting score one increment at a time. */
    @SuppressLint("HandlerLeak")
    private final Handler scoreHandler = new Handler() {
        @Override
        public void handleMessage(@NotNull Message message) {
            // Delayed messages can arrive after the screen closes, so they are dropped instead of
            // touching the view.
            if (isActivityClosed()) {
                return;
            }

            // Only message code 1 carries a score string in obj; other codes are ignored.
            if (message.what == 1 && totalScoreView != null) {
                totalScoreView.setText((String) message.obj);
            }
        }
    };

    /**
     * Returns the handler typed as a conversation handler, or null for games that got the plain
     * GameHandler in onCreate.
     */
    protected ConvoGameHandler getGameHandler() {
        if (gameHandler instanceof ConvoGameHandler) {
            return (ConvoGameHandler) gameHandler;
        }

        return null;
    }

    /**
     * Picks the translation text saved with a learned word: conversation types use the
     * conversation answer translation, every other type uses the mother-tongue description, and a
     * null type or missing text gives an empty string.
     */
    private String getTranslationForGameType(GameType gameType) {
        if (gameType == null) {
            return "";
        }

        if (gameType == GameType.CONVERSATION || gameType == GameType.CONVERSATION_LINKAGE) {
            return !StringUtils.isNullOrEmpty(getTranslationData().getConvTranslationAnswer()) ?
                    getTranslationData().getConvTranslationAnswer() : "";
        }

        return !StringUtils.isNullOrEmpty(getTranslationData().getDesMotherTongue()) ?
                getTranslationData().getDesMotherTongue() : "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The chat screen skips the delayed intro and permission step at the end of this method.
        boolean isFromChat = this instanceof ChatActivity;

        // Gets flag "is.from.planet" from the intent passed as a parameter regarding the source activity
        isFromPlanet = getIntent().getBooleanExtra("is.from.planet", false);
        isFromExplore = getIntent().getBooleanExtra("is.from.explore", false);

        isOnBoardingGame = getIntent().getBooleanExtra("is.onboarding.game", false);
        isFromCoach = getIntent().getBooleanExtra("is.from.coach", false);

        isFromD0Initiative = getIntent().getBooleanExtra("is.from.d0.initiative", false);
        topicId = getIntent().getStringExtra("topic.id.key");
        // resolveRecommendedBy reads isFromCoach and isFromD0Initiative, so both flags must be set
        // from the intent before this call.
        recommendedBy = resolveRecommendedBy();
        influencerIntroOutroHelper = new InfluencerIntroOutroHelper(this);
        // Initialize the global context if it is not ready yet.
        if (!isOnBoardingGame && GlobalContext.get(GlobalContext.CONTENT_HOLDER) == null) {
            GlobalContextConfigurator.onActivityCreate(this);
        }

        FirebaseRemoteConfig config = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        if (config != null) {
            flagRotateFeedback = config.getBoolean("flag_rotate_feedback");
            flagLazyLoadingSpeakerVisibility = config.getBoolean("flag_lazy_loading_speaker");
            flagWarnNoSpeech = config.getBoolean("flag_warn_no_speech");
        }

        // Reset holder.
        GlobalContext.bind(GlobalContext.FINISHED_GAME_DATA, null);

        // Get all the values passed to this screen.
        String lessonId = getIntent().getStringExtra("lesson.id.key");
        String moduleId = getIntent().getStringExtra("module.id.key");
        String themeId = getIntent().getStringExtra("theme.id.key");
        String lessonPercentage = getIntent().getStringExtra("percentage");
        String lessonScoreSymbol = getIntent().getStringExtra("level");
        int order_id = getIntent().getIntExtra("order.id.key", 0);
        isWordBankSession = getIntent().getBooleanExtra("is.from.word.bank", false);
        wordBankQuestionIndex = getIntent().getIntExtra("word.bank.question.index", -1);
        wordBankTab = getIntent().getStringExtra("word.bank.tab");

        isFromWordList = getIntent().getBooleanExtra("is.from.word.list.event", false);

        // A word bank session opens directly at the passed question instead of at -1.
        if (isFromWordBank()) {
            currentQuestionIndex = wordBankQuestionIndex;
        }

        // Get the exercise data from the lesson data holder.
        String lessonDataFromHolder = GlobalContext.get(GlobalContext.LESSON_DATA_HOLDER);
        // A missing holder value is replaced by an empty string before parsing; anything that does
        // not parse into a lesson leaves lessonData null and is rejected below.
        lessonDataFromHolder = StringUtils.isNullOrEmpty(lessonDataFromHolder) ? "" : lessonDataFromHolder;
        lessonData = GsonFactory.get().fromJson(lessonDataFromHolder, LessonData.class);

        // Only start the activity if basic conditions are met.
        if (lessonData == null || lessonData.getExercises() == null || lessonData.getExercises().isEmpty() ||
                (isWordBankSession && wordBankQuestionIndex >= lessonData.getExercises().size())) {
            // Track lesson start failed event.
            if (GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) != null) {
                Map<String, Object> eventProperties = new HashMap<>();
                eventProperties.put("Reason", "Lesson Data Not Available");
                GlobalContext.get(GlobalContext.ANALYTICS_TRACKER)
                        .recordEventWithParams(AnalyticsEvent.LESSON_START_FAILED, eventProperties);
            }

            // Show error message and finish the current activity.
            AlertUtils.showToast(getString(R.string.game_fail_to_start_lesson));
            // Finishing here leaves every helper and the game uninitialized, so the return must
            // stay right after it.
            finish();
            return;
        }
        appLanguage = LocaleHelper.getLanguage(this);
        QuestionType questionType = QuestionType.from(getIntent().getStringExtra("question.type.key"));
        String gameTypeKey = getIntent().getStringExtra("game.type.key");
        String difficulty = getIntent().getStringExtra("lesson.difficulty.key");

        LocalLesson localLesson = null;
        // The local lesson is only looked up when the content holder exists; otherwise it stays
        // null and the game type comes from the first exercise.
        if (GlobalContext.get(GlobalContext.CONTENT_HOLDER) != null) {
            localLesson = GlobalContext.get(GlobalContext.CONTENT_HOLDER).getLessonFromId(moduleId, lessonId);
        }

        // Get game type from the game type key, or else from the local lesson,
        // or else from the first exercise of the lesson data.
        gameType = StringUtils.isNullOrEmpty(gameTypeKey) ?
                (localLesson != null ? localLesson.getGameType() : GameType.from(lessonData.getExercises().get(0).getGameType())) :
                GameType.from(gameTypeKey);
        // This local shadows the intent topicId field; the content holder's topic for the module
        // goes into the Game and handlers, or an empty string without a holder.
        String topicId = GlobalContext.get(GlobalContext.CONTENT_HOLDER) != null ?
                GlobalContext.get(GlobalContext.CONTENT_HOLDER).getTopicIdFromModuleId(moduleId) : "";

        // Get game information from passed objects.
        currentGame = new Game(moduleId, lessonId, themeId, order_id, gameType, questionType,
                difficulty, lessonData, lessonData.getParentModule(), lessonData.getId(), topicId);
        // Exercises are kept separately because the question getters index into this list.
        exercises = lessonData.getExercises();

        // Get resource path for all the media files and create helper classes.
        String moduleResouceDirectory = isOnBoardingGame() ? "" : MODULE_BASE_DIRECTORY;
        // Builds the directory for this lesson's media, for example a resource path of "abc" gives
        // the modules directory plus "/abc" and a trailing separator; onboarding lessons use the
        // bare resource path.
        resourcePath = moduleResouceDirectory + getIntent().getStringExtra("resource.path") + File.separator;

        // Sub-questions and word bank entries belong to an existing session, so no level start
        // event is recorded for them.
        if (questionType != QuestionType.SUB_QUESTION && questionType != QuestionType.WORD_BANK) {
            GlobalContext.get(GlobalContext.ANALYTICS_TRACKER).recordLevelStartEvent(
                    moduleId, lessonId, lessonPercentage, lessonScoreSymbol, recommendedBy
            );
        }

        // Conversation games and IELTS (whose screen records through it) get a ConvoGameHandler,
        // which getGameHandler returns typed.
        if (this.gameType.isConversationGame() || this.gameType == GameType.IELTS) {
            gameHandler = new ConvoGameHandler(this, currentGame, topicId, isFromD0Initiative, isFromCoach,
                    isFromPlanet, isFromExplore, recommendedBy);
        } else {
            // The intro flow's onboarding games carry their order id, as the listening game reads it.
            gameHandler = new GameHandler(this, currentGame, isFromWordList,
                    isOnBoardingGame && OnBoardingHandler.isOnBoardingV4() || getIntent().getIntExtra("is.onboarding.game.order.id", -1) != -1,
                    topicId, isFromD0Initiative, isFromCoach,
                    isFromPlanet, isFromExplore, recommendedBy);
        }

        // The tracker needs the game handler, so it is built only after the branch above.
        summaryTracker = new GameSummaryTracker(currentGame, gameHandler);
        summaryTracker.updateRecommendedBy(recommendedBy);

        if (isWordBankSession) {
            summaryTracker.updateWordBankSelection(wordBankTab, currentQuestionIndex);
        }

        // Create global handler objects.
        player = new SoundPlayer(this);
        recorderHelper = new RecorderHelper();
        // Both helpers are given resourcePath, so they must be created after it is computed.
        feedbackGenHelper = new FeedbackGenHelper(this, resourcePath, appLanguage, flagRotateFeedback);
        fileDownloadHelper = new FileDLHelper(this, resourcePath);

        // Download all referenced files, only if JSON download is supported for this game type.
        if (gameType != null && gameType.isJsonDownloadSupported()) {
            downloadExerciseAudio();
        }

        if (!isFromChat) {
            // After 200 ms, an intro view is shown when the lesson has intro audio, and the game
            // resumes after the intro once the microphone is granted; otherwise permissions are
            // requested first.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!StringUtils.isNullOrEmpty(getIntroAudioUrl())) {
                        influencerIntroOutroHelper.showIntroView(getLessonId(), () -> checkPermissionThenResume());
                    } else {
                        requestRecordingPermissions();
                    }
                }

                private void checkPermissionThenResume() {
                    if (isMicrophonePermissionGranted()) {
                        onResumeGameBase();
                    } else {
                        requestRecordingPermissions();
                    }
                }
            }, 200);
        }

        // Empties the user search directory each time a game screen is created.
        clearUserSearchDirectory();
    }

    /**
     * Reports a failed media download with the current question, ids and network type; the retry
     * count of 3 matches the count passed by downloadFileWithoutProgress.
     */
    private void reportDownloadFailure(FileDLHelper.FileType fileType) {
        if (GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) != null) {
            Map<String, Object> eventProperties = new HashMap<>();
            eventProperties.put("Question", getSentence());
            eventProperties.put("Module Id", getModuleId());
            eventProperties.put("\u0633\u0637\u062d Id", getLessonId());
            eventProperties.put("Question Id", currentQuestionIndex);
            eventProperties.put("Network Type", NetworkUtils.getNetworkType());
            eventProperties.put("Retry Count", 3);
            // The URL is added only for reference audio and hint audio, and only when it is
            // non-empty; other file types send just their name.
            if(fileType != null) {
                eventProperties.put("File Type", fileType.toString());
                String downloadLink = "";
                if(fileType == FileDLHelper.FileType.AUDIO_REFERENCE) {
                    downloadLink = getAudioLink();
                } else if(fileType == FileDLHelper.FileType.AUDIO_HINT) {
                    downloadLink = getGlobalHintsLink();
                }

                if(!StringUtils.isNullOrEmpty(downloadLink)) {
                    eventProperties.put("Url", downloadLink);
                }
            }
            GlobalContext.get(GlobalContext.ANALYTICS_TRACKER)
                    .recordEventWithParams(AnalyticsEvent.MEDIA_FILE_DOWNLOAD_FAILED, eventProperties);
        }
    }

    /**
     * Update visibility of speaker button.
     */
    protected void updateSpeakerButtonVisibility() {
        // Implemented in the sub classes.
    }

    /**
     * Cancels the timer, closes the dialog if still showing, and starts reference audio when
     * nothing is playing, unless the activity has closed.
     */
    private void dismissLoadingDialog(CustomProgressDialog progressDialog) {
        cancelLoadingTimer();
        if (!isActivityClosed()) {
            if (progressDialog.isShowing()) {
                progressDialog.cancel();
            }

            if (player != null && !player.isPlaying()) {
                autoPlayReferenceAudio();
            }
        }
    }

    /**
     * Public entry so other classes can open the same audio loading dialog.
     */
    public void showAudioLoadingDialog() {
        showLoadingDialog();
    }

    /*
    * Shows a cancelable loading dialog until the reference audio of the current content is available.
    * */
    private void showLoadingDialog() {
        // The dialog is cancelable, so the user can dismiss it before the audio arrives.
        final CustomProgressDialog progressDialog =
                AlertUtils.getCustomProgressDialog(this, getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.show();

        // Polls every 100 ms for up to 2500 ms, about 25 checks, for the current reference audio
        // file.
        countDownTimer =
                new CountDownTimer(
                        2500L,
                        100L) {
                    public void onTick(long millisUntilFinished) {
                        if (isActivityClosed()) {
                            // cancelLoadingTimer clears the field only on a later message-loop
                            // pass, so the null check below may still pass once after the activity
                            // closes.
                            cancelLoadingTimer();
                        }
                        if (countDownTimer == null) {
                            return;
                        }

                        // Closes as soon as the current content exists and its audio file is on
                        // disk.
                        if (getContent() != null &&
                                FileUtils.fileExists(getAudioPath())) {
                            dismissLoadingDialog(progressDialog);
                        }
                    }

                    public void onFinish() {
                        if (isActivityClosed()) {
                            cancelLoadingTimer();
                        }
                        if (countDownTimer == null) {
                            return;
                        }
                        // When time runs out the dialog closes anyway and auto-play is attempted.
                        dismissLoadingDialog(progressDialog);
                    }
                }.start();
    }

    /**
     * Queues every exercise's reference and global hint audio for download, then may block the
     * first question with a loading dialog.
     */
    private void downloadExerciseAudio() {
        // The individual-word IELTS screen does not download exercise audio here.
        if (this instanceof IELTSPracticeIndividualWord) {
            return;
        }

        List<FileDLHelper.UrlPathList> exerciseList = new ArrayList<>();
        // Each exercise with speaking content adds two link/path pairs, reference audio then hint
        // audio; exercises without speaking content add none.
        for (Exercise exercise : exercises) {
            if (exercise.getSpeakingContent() != null) {
                exerciseList.add(new FileDLHelper.UrlPathList(
                        exercise.getSpeakingContent().getAudioLink(),
                        exercise.getSpeakingContent().getAudioPath()));
                exerciseList.add(new FileDLHelper.UrlPathList(
                        exercise.getSpeakingContent().getAudioGlobalHintLink(),
                        exercise.getSpeakingContent().getAudioGlobalHintPath()));

            }
        }

        // The whole list, hint audio included, is handed over under the reference audio file type.
        fileDownloadHelper.downloadFiles(FileDLHelper.FileType.AUDIO_REFERENCE, exerciseList);

        // The dialog appears only on the curriculum V3 and V4 screens with recording permission
        // and no intro audio, and only while the current audio is missing; at this point the index
        // is usually -1, so getContent is null and that last condition holds.
        if (!exerciseList.isEmpty() &&
                (this instanceof CurriculumGameScreenV3 || this instanceof CurriculumGameScreenV4) &&
                isRecordingPermissionsGranted() &&
                StringUtils.isNullOrEmpty(getIntroAudioUrl()) &&
                (getContent() == null || !FileUtils.fileExists(getAudioPath()))) {
            showLoadingDialog();
        }
    }

    private void clearUserSearchDirectory() {
        FileUtils.clearDirectory(AppDirectoryPath.USER_SEARCH_DIRECTORY);
    }

    protected void clearPracticeDirectory() {
        FileUtils.clearDirectory(AppDirectoryPath.SPEECH_PRACTICE_DIRECTORY);
    }

    protected void clearRecorderDirectory(String directoryPath) {
        FileUtils.clearDirectory(directoryPath);
    }

    /**
     * Coach launches take the coach helper's value, or an empty string without a helper; D0
     * launches use the fixed "D0D7"; anything else uses the intent value, which may be null.
     */
    private String resolveRecommendedBy() {
        String recommendedBy;
        if (isFromCoach) {
            CoachHelper coachHelper = GlobalContext.get(GlobalContext.COACH_HELPER);
            recommendedBy = coachHelper != null ? coachHelper.getRecommendedByValue() : "";
        } else {
            recommendedBy = isFromD0Initiative ?
                    "D0D7" : getIntent().getStringExtra("recommended.by");
        }
        return recommendedBy;
    }

    /**
     * The game resumes whether permissions are granted or rejected; a rejection also logs which of
     * media and microphone access is missing.
     */
    private void requestRecordingPermissions() {
        showAllRecordingPermissions(new PermissionsListener() {
            @Override
            public void onPermissionsGranted() {
                onResumeGameBase();
                trackPermissionsRequestedEvent("OK", null, null);
            }

            @Override
            public void onPermissionsRejected() {
                onResumeGameBase();
                trackPermissionsRequestedEvent("Error", isMediaAccessPermissionsGranted(), isMicrophonePermissionGranted());
            }
        });
    }

    /**
     * Posts the cancel to the main thread's queue, so the timer field becomes null only after the
     * current callback returns.
     */
    private void cancelLoadingTimer() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
            }
        });
    }

    /**
     * Builds translation data for the current content and question; with index -1 both are null.
     */
    private void generateTranslation() {
        translationData = new TranslationGenerateHelper(this, currentGame.getGameType(), getContent(), getQuestion())
                .generateTranslationObject();
    }

    protected abstract void onResumeGameBase();

    public boolean isShowingDotProgress(){
        return false;
    }

    public void onShowDotProgress(){
        // To implemented in the sub classes
    }

    public void onStopDotProgress(){
        // To implemented in the sub classes
    }

    /**
     * Auto play reference audio.
     */
    protected void autoPlayReferenceAudio() {
        // To implemented in the sub classes.
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (player != null) {
            player.onStop();
        }
        if (influencerIntroOutroHelper != null) {
            influencerIntroOutroHelper.closeView();
        }
    }

    public void onVideoPlayed() {
        if (summaryTracker != null) {
            summaryTracker.onVideoPlayed();
        }
    }

    protected void onGameFinished() {
        gameHandler.onGameFinished();
    }

    protected void onGameFinished(ChatActivity.ExercisesFinishedListener listener) {
        gameHandler.onGameFinished(listener);
    }

    protected void onGameFinished(boolean finished) {
        gameHandler.onGameFinished(finished);
    }

    protected SpeakingContent getContent() {
        // Callers must keep the index at -1 or inside the exercise list; any other value makes
        // List.get throw.
        return currentQuestionIndex == -1 ? null : exercises.get(currentQuestionIndex).getSpeakingContent();
    }

    protected ConversationContent getQuestion() {
        return currentQuestionIndex == -1 ? null : exercises.get(currentQuestionIndex).getConversationContent();
    }

    protected Exercise getExercise() {
        return currentQuestionIndex == -1 ? null : exercises.get(currentQuestionIndex);
    }

    protected List<Exercise> getExercises() {
        return exercises;
    }

    public String getAudioPath() {
        return getAudioPath(true);
    }

    public String getAudioPath(boolean includeAbsolutePath) {
        // Joins the resource directory with the content's relative audio path, for example
        // "/modules/abc/" plus "a.wav"; without content only the directory, or an empty string, is
        // returned.
        return (includeAbsolutePath ? resourcePath : "") + (getContent() != null ? getContent().getAudioPath() : "");
    }

    public String getAudioLink() {
        return getContent() != null ? getContent().getAudioLink() : "";
    }

    /**
     * Unlike the audio getters, these two need a selected exercise and fail when the index is -1.
     */
    protected String getImagePath() { return getExercise().getImagePath(); }

    protected String getImageLink() {
        return getExercise().getImageLink();
    }

    protected String getYoutubeVideoPath() {
        // Returns the path of the first video whose type matches YouTube, ignoring case, or an
        // empty string.
        final List<Video> videos = getContent() == null ? null : getContent().getVideos();
        if (videos != null && !videos.isEmpty()) {
            for (Video video : videos) {
                if (!StringUtils.isNullOrEmpty(video.getType()) && video.getType().equalsIgnoreCase(VideoType.YOUTUBE.toString())) {
                    return video.getPath();
                }
            }
        }

        return "";
    }

    protected String getYoutubeVideoPathI18n() {
        Map<String, List<Video>> videos = getContent() == null ? null : getContent().getVideosI18n();
        final UserProfile userProfile =
                GlobalContext.get(GlobalContext.PREFS).getUserProfile();
        // Localized videos need a user profile; without one, or without videos, the result is
        // empty.
        if (videos == null || videos.isEmpty() || userProfile == null) {
            return "";
        }

        String userNativeLanguage = Language.getCodeByName(userProfile.getNativeLanguage());
        String appLanguage = LocaleHelper.getSelectedDisplayLanguageCode(this);
        // The user's native language takes priority over the app display language; neither present
        // gives an empty string.
        if (videos.containsKey(userNativeLanguage)) {
            return Language.getVideoPath(videos, userNativeLanguage);
        }

        if (videos.containsKey(appLanguage)) {
            return Language.getVideoPath(videos, appLanguage);
        }

        return "";
    }

    public String getGlobalHintsLink() {
        // A bound global hint takes priority even when its link is empty; otherwise the content's
        // hint link, or an empty string without content.
        return globalHint != null ? globalHint.getAudioLink() : getContent() == null ? "" : getContent().getAudioGlobalHintLink();
    }

    protected String getGlobalHint() {
        // Same priority as the link: the global hint's text, or an empty string when that text is
        // blank, before the content's own hint.
        return globalHint != null ? (!StringUtils.isNullOrEmpty(globalHint.getText()) ? globalHint.getText() : "") :
                (getContent() != null ? getContent().getGlobalHint() : "");
    }

    protected String getGlobalHintAudioPath() {
        return getGlobalHintAudioPath(true);
    }

    /**
     * Returns an empty string, without the resource directory, when the chosen source has no audio
     * path; otherwise the directory is prefixed when asked, for example "/modules/abc/" plus
     * "hint.wav".
     */
    protected String getGlobalHintAudioPath(boolean includeAbsolutePath) {
        if (globalHint != null) {
            if (StringUtils.isNullOrEmpty(globalHint.getAudioPath())) {
                return "";
            }
        } else if (getContent() == null || StringUtils.isNullOrEmpty(getContent().getAudioGlobalHintPath())) {
            return "";
        }
        return (includeAbsolutePath ? resourcePath : "") +
                (globalHint != null ? globalHint.getAudioPath() : getContent().getAudioGlobalHintPath());
    }

    protected String getSentence() {
        return getContent() != null ? getContent().getSentence() : "";
    }

    /**
     * Logs a button press with no scores attached.
     */
    protected void trackExerciseScreenAction(String buttonPressed) {
        trackExerciseScreenAction(null, null, null, null, buttonPressed);
    }

    /**
     * Media and microphone entries are added only when those values are given, so a successful
     * request logs only the status.
     */
    public void trackPermissionsRequestedEvent(String status, Boolean isMediaAccessed, Boolean isMicAccessed) {
        AnalyticsTracker analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        if (analyticsTracker != null) {
            Map<String, Object> eventProperties = new HashMap<>();
            eventProperties.put("Status", status);
            if(isMediaAccessed != null) {
                eventProperties.put("Media Access", isMediaAccessed
                        ? "OK" : "DENIED");
            }

            if(isMicAccessed != null) {
                eventProperties.put("Microphone Access", isMicAccessed
                        ? "OK" : "DENIED");
            }

            analyticsTracker.recordEventWithParams(AnalyticsEvent.PERMISSIONS_REQUESTED, eventProperties);
        }
    }

    /**
     * Each score that is null is left out; the others are logged as rounded percentages together
     * with the button and game type.
     */
    protected void trackExerciseScreenAction(Float epsScore, Float pronunciationScore, Float fluencyScore,
                                             Float intonationScore, String buttonPressed) {
        AnalyticsTracker analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        if (analyticsTracker != null) {
            Map<String, Object> eventProperties = new HashMap<>();

            if (epsScore != null) {
                eventProperties.put("EPS Score", ScoreFormatter.getRoundedPercentage(epsScore));
            }

            if (pronunciationScore != null) {
                eventProperties.put("Pronunciation Score",
                        ScoreFormatter.getRoundedPercentage(pronunciationScore));
            }

            if (fluencyScore != null) {
                eventProperties.put("Fluency Score",
                        ScoreFormatter.getRoundedPercentage(fluencyScore));
            }

            if (intonationScore != null) {
                eventProperties.put("Intonation score",
                        ScoreFormatter.getRoundedPercentage(intonationScore));
            }

            if (!StringUtils.isNullOrEmpty(buttonPressed)) {
                eventProperties.put("Button Pressed", buttonPressed);
            }

            if (gameType != null) {
                eventProperties.put("Game Type", gameType.getGameType());
            }

            analyticsTracker.recordEventWithParams(AnalyticsEvent.EXERCISE_SCREEN_ACTION, eventProperties);
        }
    }

    /**
     * Logs a fixed "Finish" press in the custom list popup along with the game type.
     */
    protected void trackExerciseCustomListFinishAction() {
        AnalyticsTracker analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        if (analyticsTracker != null) {
            Map<String, Object> eventProperties = new HashMap<>();
            eventProperties.put("Button Pressed", "Finish");

            if (gameType != null) {
                eventProperties.put("Game Type", gameType.getGameType());
            }

            analyticsTracker.recordEventWithParams(AnalyticsEvent.EXERCISE_SCREEN_CUSTOM_LIST_POPUP_ACTION, eventProperties);
        }
    }

    protected String getModuleId() {
        return currentGame.getModuleId();
    }

    protected String getLessonId() {
        return currentGame.getLessonId();
    }

    /**
     * Returns the topic id from the intent, not the one looked up from the content holder.
     */
    public String getTopicId() {
        return topicId;
    }

    public String getLessonVideoUrl() {
        // Uses the lesson's own video URL, falling back to a fixed default video when the lesson
        // has none.
        String videoUrl = lessonData != null && lessonData.getVideo() != null ? lessonData.getVideo().getUrl() : "";
        return StringUtils.isNullOrEmpty(videoUrl)
                ? "https://content-media.example/_extras_/videoconversation.part2.GoingonVacation.mp4" : videoUrl;
    }

    /**
     * Needs the lesson id from currentGame, so it is only valid after onCreate has built the game.
     */
    public String getIntroAudioUrl() {
        return influencerIntroOutroHelper.getIntroAudioUrl(getLessonId());
    }

    public GameType getGameType() {
        return gameType;
    }

    /**
     * Both steps read the current exercise, so currentQuestionIndex must already point at the new
     * question.
     */
    protected void onMoveToNextQuestion() {
        updateGlobalHints();
        generateTranslation();
    }

    protected FeedbackInfo getFeedbackInfo(int numFailTry, GameScoreCalculator scoreCalculator, ImageView showFeedbackBtn,
                                           TextView feedbackTextView) {
        // Reuses the stored feedback only while its failure count equals the requested one; any
        // other count asks the helper for new feedback from the current hint text, audio path and
        // link.
        if (feedbackInfo != null && feedbackInfo.getNumFailTry() == numFailTry) {
            return feedbackInfo;
        }
        return feedbackGenHelper.getFeedbackInfo(feedbackLanguageCode, numFailTry, getGlobalHint(),
                getGlobalHintAudioPath(), getGlobalHintsLink(), scoreCalculator, showFeedbackBtn,
                feedbackTextView);
    }

    protected String getConversationExtendedFeedback(List<Feedback> feedbackList, String language,
                                                     String convTranslationAnswer) {
        return feedbackGenHelper.getConversationFeedBackHint(feedbackList, language, convTranslationAnswer);
    }

    /**
     * Checks the absolute path of the current reference audio.
     */
    protected boolean isReferenceFileAvailable() {
        return new File(getAudioPath()).exists();
    }

    protected void playSoundFile(File file, SoundPlayCallback soundCallback) {
        // Stops any sound in progress so two files never play at once through this player.
        if (player.isPlaying()) {
            player.onStop();
        }

        if (file.exists()) {
            player.playSound(file, new SoundPlayer.SoundPlayerCallback() {
                @Override
                public void onStart() {
                    if (soundCallback != null) {
                        soundCallback.onStart();
                    }
                }

                @Override
                public void onUpdate() {
                    //Do nothing...
                }

                @Override
                public void onFinished() {
                    if (soundCallback != null) {
                        soundCallback.onFinished();
                    }
                }
            });
        } else if (soundCallback != null) {
            soundCallback.onFinished();
        }
    }

    protected void autoDownloadNextRefFile() {
        // Downloads the current reference audio only when it is missing, passing the relative
        // path; success refreshes the speaker button and failure is reported.
        if (!isReferenceFileAvailable()) {
            downloadFileWithoutProgress(getAudioLink(), getAudioPath(false),
                    FileDLHelper.FileType.AUDIO_REFERENCE, "", new SuccessFailureCallback() {
                        @Override
                        public void onSuccess() {
                            updateSpeakerButtonVisibility();
                        }

                        @Override
                        public void onFailure() {
                            reportDownloadFailure(FileDLHelper.FileType.AUDIO_REFERENCE);
                        }
                    });
        }
    }

    protected boolean isLastQuestionShowing() {
        // True only on the final exercise; with index -1 it is false because the list is not
        // empty.
        return currentQuestionIndex == exercises.size() - 1;
    }

    public boolean isZoomCall() {
        return lessonData != null && lessonData.isZoomCall();
    }

    protected boolean isStressGame() {
        return currentGame.getGameType().isStressGame();
    }

    public void stopPlayer() {
        if (player != null && player.isPlaying()) {
            player.onStop();
        }
    }

    /**
     * Resets the helper's feedback check and drops the stored feedback, so the next
     * getFeedbackInfo call builds new feedback.
     */
    public void clearFeedbackCheck() {
        if (feedbackGenHelper != null) {
            feedbackGenHelper.clearFeedbackCheck();
            feedbackInfo = null;
        }
    }

    protected boolean updateResultEntry(String questionText, int challengeIndex, String questionID,
                                        GameScoreCalculator scoreCalculator) {
        return updateResultEntry(questionText, challengeIndex, questionID, scoreCalculator, null);
    }

    /**
     * Unpacks the score calculator's totals, phoneme and stress results and fluency, linkage and
     * other scores into the game handler's result entry for the current curriculum id.
     */
    protected boolean updateResultEntry(String questionText, int challengeIndex, String questionID,
                                        GameScoreCalculator scoreCalculator,
                                        SpannableString magicalWordSpannable) {
        return gameHandler.updateResultEntry(questionText, getCurriculumIndex(), challengeIndex,
                questionID, scoreCalculator.getTotalScore(), scoreCalculator.getTotalNativeScore(),
                scoreCalculator.getOverallScorePercentage(), scoreCalculator.getTotalNativeScoreUser(),
                scoreCalculator.getOverallScorePercentageUser(), scoreCalculator.getChallengeCount(),
                scoreCalculator.getResultPhonemes(), scoreCalculator.getFullPhonemesWithResult(),
                scoreCalculator.getResultStressMarkers(), scoreCalculator.getNsPercentage(),
                scoreCalculator.getNsCount(), scoreCalculator.getWssPercentage(),
                scoreCalculator.getWssCount(), scoreCalculator.getWssTargetPercentage(),
                scoreCalculator.getWssTargetCount(), scoreCalculator.getSisPercentage(),
                scoreCalculator.getSisCount(), scoreCalculator.getFlsPercentage(),
                scoreCalculator.getMaxScore(), magicalWordSpannable,
                scoreCalculator.getEpsScorePercentage(), scoreCalculator.getNsPercentageUser(),
                scoreCalculator.getTargetLinkageScorePercentageUser(),
                scoreCalculator.getFluencyScoreConfidence(), scoreCalculator.getRegularLinkages(),
                scoreCalculator.getAdvancedLinkages());
    }

    protected boolean isRecording() {
        // Counts the recorder's checking phase as recording, so hint and navigation logic wait for
        // both to end.
        return recorderHelper.isRecording() || recorderHelper.isRecorderChecking();
    }

    protected boolean isPracticeFileExists() {
        return new File(AppDirectoryPath.USER_PRACTICE_SPEECH_PATH).exists();
    }

    protected int getCurriculumIndex() {
        // Returns the current exercise's id, or 0 when no exercise is selected or the index is
        // past the end.
        return currentQuestionIndex == -1 || currentQuestionIndex >= exercises.size() ? 0 :
                exercises.get(currentQuestionIndex).getId();
    }

    protected void onNextQuestionShown() {
        summaryTracker.onNextQuestionShown(getSentence());
    }

    protected boolean isOnBoardingGame() {
        // Compares the module id with the onboarding module; this can differ from the intent's
        // onboarding flag.
        return currentGame.getModuleId().equals(LessonModule.ONBOARDING.getModule());
    }

    protected int getTotalScore() {
        return gameHandler.getTotalScore();
    }

    protected boolean isFromWordBank() {
        // A word bank session counts only when a question index was passed.
        return isWordBankSession && wordBankQuestionIndex != -1;
    }

    /**
     * Both the handler and the summary tracker must reset, so their counts stay in step.
     */
    protected void onRestartButtonPress() {
        gameHandler.onRestartButtonPress();
        summaryTracker.onRestartButtonPress();
    }

    // Passes the stream result to the learning engine in the background.
    protected void saveLearnedWordToWordBank(String sentence, int idx, String phonemeSymbols,
                                             String wordStressMarker,
                                             List<WordStressMarker> wordStressMarkerSymbol,
                                             List<Phoneme> phonemeScores, float sentenceScore) {
        // Values tied to the current question are read now, on the calling thread, because the
        // index may change before the background task runs.
        final LearningEngine learningEngine = GlobalContext.get(GlobalContext.LEARNING_ENGINE);
        final int curriculumIndex = getCurriculumIndex();
        final String audioLink = getAudioLink();
        final String translation = getTranslationForGameType(currentGame.getGameType());
        if (learningEngine == null) {
            return;
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... parameters) {
                // Onboarding lessons and games without a module id are not written to the learning
                // engine.
                if (currentGame.getModuleId() == null ||
                        currentGame.getModuleId().equalsIgnoreCase(LessonModule.ONBOARDING.getModule())) {
                    return null;
                }

                learningEngine.onStreamFinish(sentence, currentGame.getModuleId(),
                        currentGame.getLessonId(), idx, curriculumIndex,
                        currentGame.getGameType().toString(), phonemeSymbols, wordStressMarker,
                        wordStressMarkerSymbol, phonemeScores, sentenceScore, audioLink,
                        translation);
                return null;
            }
        }.execute();
    }

    protected void updateHelpi18Hints() {
        if (getContent() != null && getContent().getHelpI18n() != null) {
            // Chooses the help text for the app language; no matching data leaves helpI18n empty.
            JsonStringFromLang.LangDataHolder data = JsonStringFromLang.getData(appLanguage,
                    getContent().getHelpI18n().toString());
            helpI18n = data == null ? "" : data.getData();
        }
    }

    protected void updateGlobalHints() {
        if (feedbackGenHelper != null) {
            // Clears the previous question's feedback check before the hint changes.
            feedbackGenHelper.clearFeedbackCheck();
        }
        feedbackLanguageCode = Language.getDefaultLanguage().getLanguageCode();

        if (getContent() != null && getContent().getGlobalHintsI18n() != null) {
            JsonStringFromLang.LangDataHolder data = JsonStringFromLang.getData(appLanguage,
                    getContent().getGlobalHintsI18n().toString());
            String globalHintsI18n = data == null ? null : data.getData();
            // Cases: no localized hints or no data for the language set globalHint to null, so the
            // content's own hint applies; an empty string or a list that parses empty sets a blank
            // hint that hides it; a non-empty list uses its first hint and that entry's language
            // for feedback.
            if (globalHintsI18n == null) {
                globalHint = null;
            } else if (!globalHintsI18n.isEmpty()) {
                Type type = new TypeToken<List<GlobalHint>>() {
                }.getType();
                List<GlobalHint> hintList = GsonFactory.get().fromJson(globalHintsI18n, type);
                if (ListUtils.isNullOrEmpty(hintList)) {
                    globalHint = new GlobalHint("", "", "");
                } else {
                    globalHint = hintList.get(0);
                    feedbackLanguageCode = data.getLang();
                }
            } else {
                globalHint = new GlobalHint("", "", "");
            }
        } else {
            globalHint = null;
        }

        if (summaryTracker != null) {
            // The manual hint counts as available only when the resolved hint text is non-empty.
            summaryTracker.setManualHintAvailable(!StringUtils.isNullOrEmpty(getGlobalHint()));
        }
    }

    /**
     * Logs the played entry, then lets the review helper move on; without a helper the screen just
     * closes.
     */
    protected void onSkipWordBankEntry() {
        summaryTracker.trackWordBankQuestionPlayedEvent(wordBankTab);
        WordBankReviewHelper wordBankReviewHelper = GlobalContext.get(GlobalContext.WORD_BANK_REVIEW_HELPER);
        if (wordBankReviewHelper != null) {
            wordBankReviewHelper.onSkipWordBankEntry(this);
        } else {
            finish();
        }
    }

    /**
     * Same order as skipping: log first, then hand over to the review helper or close.
     */
    protected void onWordBankContinueButtonPress() {
        summaryTracker.trackWordBankQuestionPlayedEvent(wordBankTab);
        WordBankReviewHelper wordBankReviewHelper = GlobalContext.get(GlobalContext.WORD_BANK_REVIEW_HELPER);
        if (wordBankReviewHelper != null) {
            wordBankReviewHelper.onContinueButtonPress(this);
        } else {
            finish();
        }
    }

    public TranslationData getTranslationData() {
        // Returns a fresh empty object instead of null, so callers can read fields directly.
        return translationData == null ? new TranslationData() : translationData;
    }

    public String includeResourcePath(String fileName) {
        // Appends a file name to the resource directory; null or empty names give just the
        // directory.
        return resourcePath + (StringUtils.isNullOrEmpty(fileName) ? "" : fileName);
    }

    /**
     * Used to download the wave file of the current content in background.
     *
     * @param downloadLink    - Link to download the file content.
     * @param filePath        - File path where the audio file will be downloaded.
     * @param fileType        - Audio file type (reference audio / hints).
     * @param successCallback - Callback on download audio file success failure.
     */
    public void downloadFileWithoutProgress(String downloadLink, String filePath,
                                            FileDLHelper.FileType fileType, String text,
                                            final SuccessFailureCallback successCallback) {
        // Passes a retry count of 3, which reportDownloadFailure reports as the retry count.
        fileDownloadHelper.downloadFileWithoutProgress(downloadLink, filePath,
                fileType, text, getSentence(), getModuleId(), getLessonId(),
                3, successCallback);
    }

    /**
     * Used to download the wave file of the current content with progress.
     *
     * @param downloadLink    - Link to download the file content.
     * @param filePath        - File path where the audio file will be downloaded.
     * @param fileType        - Audio file type (reference audio / hints).
     * @param successCallback - Callback on download audio file success failure.
     */
    protected void downloadFileWithProgress(String downloadLink,
                                            String filePath,
                                            FileDLHelper.FileType fileType, String message,
                                            SuccessFailureCallback successCallback) {
        // Downloads without forcing, which the overload below allows to change.
        fileDownloadHelper.downloadFileWithProgress(downloadLink, filePath, fileType, message,
                getSentence(), getModuleId(), getLessonId(), successCallback, false);
    }

    protected void downloadFileWithProgress(String downloadLink,
                                            String filePath,
                                            FileDLHelper.FileType fileType, String message,
                                            SuccessFailureCallback successCallback,
                                            boolean forceToDownload) {
        fileDownloadHelper.downloadFileWithProgress(downloadLink, filePath, fileType, message,
                getSentence(), getModuleId(), getLessonId(), successCallback, forceToDownload);
    }

    public void tryDownloadingManualHint(FeedbackInfo feedbackInfo, final ImageView showFeedbackBtn,
                                         final TextView feedbackTextView) {
        // Don't download feedback if the screen is already closed or get quit.
        if (isActivityClosed() || feedbackInfo == null) {
            return;
        }

        String feedbackPath = feedbackInfo.getFeedbackAudioPath(false);

        downloadFileWithoutProgress(feedbackInfo.getFeedbackAudioFileDownloadLink(),
                feedbackPath, FileDLHelper.FileType.AUDIO_HINT, feedbackInfo.getFeedback(),
                new SuccessFailureCallback() {
                    @Override
                    public void onSuccess() {
                        // Only show light bulb if above feedback text is still intact.
                        String feedbackText = feedbackTextView.getText().toString();
                        // The bulb appears only if not recording and the text view still shows
                        // this feedback, compared trimmed and ignoring case; a download finishing
                        // after the feedback changed leaves it hidden.
                        if (!isRecording() && !StringUtils.isNullOrEmpty(feedbackText) &&
                                feedbackText.trim().equalsIgnoreCase(feedbackInfo.getFeedback())) {
                            showFeedbackBtn.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onFailure() {
                        reportDownloadFailure(FileDLHelper.FileType.AUDIO_HINT);
                    }
                });
    }

    /**
     * Shows the quit confirmation and forwards both answers to the caller's callback.
     */
    public void showQuitLevelDialog(final AlertUtils.YesNoCallBack yesNoCallBack) {
        AlertUtils.showYesNoDialog(this,
                getResources().getString(R.string.test_quit_confirmation_title),
                getResources().getString(R.string.test_quit_confirmation_description),
                new AlertUtils.YesNoCallBack() {
                    @Override
                    public void onNoButtonPress() {
                        yesNoCallBack.onNoButtonPress();
                    }

                    @Override
                    public void onYesButtonPress() {
                        yesNoCallBack.onYesButtonPress();
                    }
                });
    }

    protected void closeScreen() {
        // Passes the intent's onboarding flag, not the module-based check.
        LessonSessionHandler.quitAndShowNextScreen(this, isOnBoardingGame);
    }

    protected void activateFavButton(ImageView favButton, GameScoreCalculator scoreCalculator,
                                     GameScreenHelper gameScreenHelper, boolean showAnimation) {
        // Only touch the fav button if score calculator and GameScreenHelper are both initiated; it stays hidden.
        if (scoreCalculator == null || gameScreenHelper == null) {
            return;
        }

        favButton.setVisibility(View.GONE);
    }

    /**
     * Moving on is blocked while recording or while the recorder is still checking.
     */
    protected boolean canMoveToNextQuestion() {
        return !recorderHelper.isRecording() && !recorderHelper.isRecorderChecking();
    }

    protected void updateScoreView() {
        if (totalScoreView == null) {
            return;
        }

        // A word list game hides the score but the count-up below still runs.
        if (isFromWordList) {
            totalScoreView.setVisibility(View.INVISIBLE);
        }

        try {
            final String startingText = totalScoreView.getText().toString();
            if (!StringUtils.isNullOrEmpty(startingText)) {
                // Queues one message per value from the shown score up to the total, 7 ms apart;
                // from 10 to 15 that is "10" to "15" at 0 to 35 ms. A shown score above the total
                // queues nothing.
                int startingScore = Integer.parseInt(startingText.trim());
                for (int i = startingScore; i <= getTotalScore(); i++) {
                    scoreHandler.sendMessageDelayed(scoreHandler.obtainMessage(1, "" + i),
                            (i - startingScore) * 7);
                }
            }
        } catch (NumberFormatException e) {
            // Current score text is not a number; leave the view as it is.
        }
    }

    /**
     * Maps a score type to a color resource id, using -1 as "not matched"; an unknown or null type
     * gives black, and the darker flag has no effect on incorrect scores.
     */
    protected int getStreamScoreTypeUserPercentageColor(String scoreType, boolean darker) {
        int color = -1;
        StreamScoreType streamScoreType = StreamScoreType.fromScore(scoreType);
        if (streamScoreType != null) {
            switch (streamScoreType) {
                case CORRECT:
                    color = darker ? R.color.darker_green : R.color.percentage_green;
                    break;

                case ALMOST_CORRECT:
                    color = darker ? R.color.color_speak_almost : R.color.percentage_yellow;
                    break;

                case INCORRECT:
                    color = R.color.red;
                    break;

                default:
                    break;
            }
        }

        return color == -1 ? R.color.black : color;
    }

    protected void showWordBankProgress(RoundCornerProgressBar exerciseProgressPb,
                                        ProgressBarAnimation progressAnimation) {
        WordBankReviewHelper wordBankReviewHelper =
                GlobalContext.get(GlobalContext.WORD_BANK_REVIEW_HELPER);

        // Needs both the bar and a review helper; otherwise the bar is untouched.
        if (exerciseProgressPb == null || wordBankReviewHelper == null) {
            return;
        }

        exerciseProgressPb.setMax(wordBankReviewHelper.getTotalExercise());
        // Animates one step, for example from 2 to 3 of 10 exercises; without an animation the bar
        // jumps to the count, and a count of 0 empties it.
        if (wordBankReviewHelper.getCurrentExerciseCount() > 0) {
            if (progressAnimation != null) {
                progressAnimation.applyAnimation(
                        (float) (wordBankReviewHelper.getCurrentExerciseCount() - 1),
                        (float) wordBankReviewHelper.getCurrentExerciseCount());
                exerciseProgressPb.startAnimation(progressAnimation);
            } else {
                exerciseProgressPb.setProgress(wordBankReviewHelper.getCurrentExerciseCount());
            }
        } else {
            exerciseProgressPb.setProgress(0.0f);
        }
    }

    protected void changeCloseIconToBackArrow(ImageView closeImgView) {
        // For a word bank practice session, change the close "X" icon to a back arrow.
        if (isWordBankSession) {
            closeImgView.setImageResource(R.drawable.level_list_screen_back_button_selector);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            closeImgView.setLayoutParams(layoutParams);
        }
    }

    protected void setVideoUrlInTracker() {
        // The localized video wins; the generic YouTube path is used only when no localized one is
        // found, and nothing is set when both are empty.
        String videoUrl = getYoutubeVideoPathI18n();
        if (StringUtils.isNullOrEmpty(videoUrl)) {
            videoUrl = getYoutubeVideoPath();
        }

        if (!StringUtils.isNullOrEmpty(videoUrl) && summaryTracker != null) {
            summaryTracker.setVideoUrl(videoUrl);
        }
    }
}
