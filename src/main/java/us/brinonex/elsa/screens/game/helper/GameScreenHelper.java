/*
 * Runs one recording attempt of a speaking game, from the permission check through to a scored
 * result. It checks microphone permission, free storage and the network, then builds a request
 * body that describes the sentence and the user. A speech server handler fetches a stream ID, the
 * recorder starts, and each recorded wav packet goes to the handler registered for that exercise
 * index. Karaoke games get four WebSocket handlers, so several exercises can stream at once; other
 * games share one handler, and a timeout timer blocks overlapping streams. Results arrive through
 * pauseAndCheckStreamResults or onStreamFailed, which stop the recorder after a short delay and
 * pass the outcome to the game interface.
 */
package us.brinonex.elsa.screens.game.helper;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.CountDownTimer;
import android.os.Handler;

import androidx.fragment.app.FragmentManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.api.CommonServerConfig;
import us.brinonex.elsa.api.content.server.model.SpeakingContent;
import us.brinonex.elsa.api.speech.server.model.post.AppResponse;
import us.brinonex.elsa.api.speech.server.model.post.StreamDetailsBody;
import us.brinonex.elsa.api.speech.server.model.post.StreamInfoBody;
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;
import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult;
import us.brinonex.elsa.api.speech.server.model.receiver.TranscriptArpabet;
import us.brinonex.elsa.api.speech.server.model.receiver.WordFeedbackResult;
import us.brinonex.elsa.api.speech.server.model.receiver.WordStressMarker;
import us.brinonex.elsa.config.AppDirectoryPath;
import us.brinonex.elsa.content.holder.LessonModule;
import us.brinonex.elsa.firestore.model.CLPhrase;
import us.brinonex.elsa.firestore.model.CustomList;
import us.brinonex.elsa.game.Game;
import us.brinonex.elsa.game.GameType;
import us.brinonex.elsa.game.QuestionType;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.score.GameScoreCalculator;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.dialogs.CustomListDialog;
import us.brinonex.elsa.screens.dialogs.GeneralDialogPopup;
import us.brinonex.elsa.screens.dialogs.WordFeedbackDialog;
import us.brinonex.elsa.screens.game.PopUpHandler;
import us.brinonex.elsa.screens.game.base.AssessmentGameInterface;
import us.brinonex.elsa.screens.game.base.GameInterface;
import us.brinonex.elsa.screens.game.base.KaraokeGameInterface;
import us.brinonex.elsa.screens.game.curriculum.helper.AdvancedWordFeedbackHelper;
import us.brinonex.elsa.screens.game.curriculum.helper.LinkageGenerator;
import us.brinonex.elsa.screens.game.curriculum.model.Linkage;
import us.brinonex.elsa.screens.game.curriculum.model.WordFeedbackModel;
import us.brinonex.elsa.screens.game.helper.server.handler.SpeechServerConnectionMode;
import us.brinonex.elsa.screens.game.helper.server.handler.SpeechServerHandler;
import us.brinonex.elsa.screens.game.helper.server.handler.SpeechServerHandlerWebSocket;
import us.brinonex.elsa.screens.game.helper.server.handler.StreamInitInfo;
import us.brinonex.elsa.screens.game.intonation.IntonationGameInterface;
import us.brinonex.elsa.screens.onboarding.OnBoardingHandler;
import us.brinonex.elsa.screens.onboarding.v2.ElsaGameIntroFragment;
import us.brinonex.elsa.sound.SoundPlayer;
import us.brinonex.elsa.sound.SoundRecorder;
import us.brinonex.elsa.user.AccountHelper;
import us.brinonex.elsa.user.Language;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.CustomProgressDialog;
import us.brinonex.elsa.utils.DateUtils;
import us.brinonex.elsa.utils.FileUtils;
import us.brinonex.elsa.utils.ListUtils;
import us.brinonex.elsa.utils.LocaleHelper;
import us.brinonex.elsa.utils.NetworkUtils;
import us.brinonex.elsa.utils.StringUtils;

/**
 * Per-exercise state lives in Integer-keyed HashMaps rather than SparseArray, so the lint check
 * that suggests SparseArray is suppressed for the whole class.
 */
@SuppressLint("UseSparseArrays")
public class GameScreenHelper {
    private ScreenBase activity;
    private GameInterface gameInterface;
    private SoundPlayer soundPlayer;
    private UIHelper uiHelper;

    // Speech server handlers
    private SpeechServerHandler singleHandler;
    /**
     * Created only in karaoke mode, where it holds the four handlers that exercises borrow through
     * getFreeHandler; every other game type creates only singleHandler instead.
     */
    private List<SpeechServerHandler> karaokeHandlers;

    // Custom progress dialog
    private CustomProgressDialog progressDialog;

    /**
     * Set by the full stopRecording overload and cleared by startStream; outside karaoke,
     * beginRecording will not start the recorder while it is true.
     */
    private boolean streamFinished = false;
    /**
     * Non-null only between startTimeoutTimer and cancelTimeoutTimer. isStreamInProgress treats a
     * live timer as a busy stream, so it must be nulled whenever it is cancelled.
     */
    private CountDownTimer timer;
    /**
     * Read from the remote config flag flag_timeout_to_yellow, and only outside karaoke mode. When
     * true, a timeout saves the practice voice with a null result, and the flag is passed to
     * gameInterface.onTimeOut.
     */
    private boolean timeoutToYellow = false;
    /**
     * Recorder error codes that getRecorderErrorMessage turns into localized messages; any other
     * code yields an empty message.
     */
    public static final int MICROPHONE_ERROR = 102;
    public static final int SAMPLING_ERROR = 101;
    public static final int UNKNOWN_RECORDER_ERROR = 103;
    /**
     * True while a score check started by fetchStreamId waits with its progress dialog. While it
     * is set, pauseAndCheckStreamResults skips the stop sound, the dot progress and saving the
     * practice voice, and it is cleared again once the dialog is cancelled.
     */
    private boolean checkingScore = false;
    private Game currentGame;
    /**
     * Keyed by exercise index. False means a stream was started and the user has not stopped it
     * yet; true means the user stopped it; no entry means no stream was started for that index.
     */
    private final Map<Integer, Boolean> userStoppedRecordings = new HashMap<>();
    /**
     * Handed to every WordFeedbackDialog this helper opens; it starts empty.
     */
    private Map<String, String> translationMap = new HashMap<>();
    /**
     * Fixed at construction from the game type and used throughout to pick between the four pooled
     * handlers and the single handler.
     */
    private final boolean karaokeMode;

    // Analytics
    private GameSummaryTracker summaryTracker;
    /**
     * Also read once in the constructor for the timeout flag; pauseAndCheckStreamResults fetches
     * its own copy from GlobalContext.
     */
    private FirebaseRemoteConfig remoteConfig;
    private AnalyticsTracker analyticsTracker;

    // Audio recorder
    private RecorderHelper recorderHelper;

    // Speech server handler used for each exercise index
    private Map<Integer, SpeechServerHandler> handlersByExercise = new HashMap<>();

    /**
     * Sentence of the latest getStreamIdAndStartRecording call. It sets the recording timeout
     * length and is the key used for stream lookups when a timeout is reported.
     */
    private String currentSentence;
    private ArrayList<CustomList> customLists = new ArrayList<>();
    /**
     * setDictionaryClPhrases only appends to this list and nothing here clears it, so it grows for
     * the life of the helper.
     */
    private ArrayList<CLPhrase> dictionaryClPhrases = new ArrayList<>();
    private CustomListDialog customListDialog;
    /**
     * A plain flag owned by callers through setIsCustomListApiFinished and
     * isCustomListApiFinished; nothing in this class reads it.
     */
    private boolean customListApiFinished = false;

    /**
     * Caches the activity and the current game from the interface and fixes karaoke mode once, so
     * the interface must already report its game when this is constructed.
     */
    public GameScreenHelper(GameInterface gameInterface, GameSummaryTracker summaryTracker,
                            SoundPlayer soundPlayer, RecorderHelper recorderHelper, UIHelper uiHelper) {
        this.activity = (ScreenBase) gameInterface.getActivity();
        this.gameInterface = gameInterface;
        this.summaryTracker = summaryTracker;
        this.soundPlayer = soundPlayer;
        this.recorderHelper = recorderHelper;
        this.uiHelper = uiHelper;
        this.currentGame = gameInterface.currentGame();
        this.karaokeMode = currentGame.getGameType() == GameType.KARAOKE;

        // Initialize handlers
        if (karaokeMode) {
            karaokeHandlers = new ArrayList<>();

            // Four handlers cap how many karaoke exercises can stream at the same time; once all
            // four are mapped, getFreeHandler returns null.
            for (int i = 0; i < 4; i++) {
                karaokeHandlers.add(new SpeechServerHandlerWebSocket(this, summaryTracker, uiHelper));
            }
        } else {
            singleHandler = new SpeechServerHandlerWebSocket(this, summaryTracker, uiHelper);
        }

        // Fetch remote configs
        remoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        // Fetch the tracker
        analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);

        // With no remote config, or in karaoke mode, timeoutToYellow keeps its false default.
        if (remoteConfig != null && !karaokeMode) {
            timeoutToYellow = remoteConfig.getBoolean("flag_timeout_to_yellow");
        }
    }

    /**
     * Maps the three recorder error constants to string resources. Any other code falls through to
     * the default branch and returns the empty string.
     */
    private String getRecorderErrorMessage(int errorCode) {
        String errorMessage = "";

        switch (errorCode) {
            case SAMPLING_ERROR:
                errorMessage = activity.getResources().getString(R.string.sampling_error);
                break;
            case MICROPHONE_ERROR:
                errorMessage = activity.getResources().getString(R.string.microphone_error);
                break;
            case UNKNOWN_RECORDER_ERROR:
                errorMessage = activity.getResources().getString(R.string.unknown_recorder_error);
                break;
            default:
                break;
        }

        return errorMessage;
    }

    /**
     * Chooses the network hint shown on timeout. An upload speed of -1 means unknown and gives the
     * default identify message; up to 10 means extremely slow; up to 25 means slow. Above 25, a
     * known download speed of 550 kbps or less also counts as slow. Example: upload 40 with
     * download 300 gives slow, while upload 40 with no download figure gives the identify message.
     */
    private String getUploadSpeedMessage(int avgUploadSpeed, Double downloadSpeedKbps) {
        if (avgUploadSpeed == -1) {
            // Upload speed unknown
            return activity.getString(R.string.elsa_can_identify);
        } else if (avgUploadSpeed <= 10) {
            return activity.getString(R.string.extremely_slow_internet);
        } else if (avgUploadSpeed <= 25) {
            return activity.getString(R.string.slow_internet);
        } else if (downloadSpeedKbps != null &&
                downloadSpeedKbps <= 150.0) {
            // If download speed is available, check upload & download speed
            return activity.getString(R.string.slow_internet);
        } else if (downloadSpeedKbps != null &&
                downloadSpeedKbps > 150.0 &&
                downloadSpeedKbps <= 550.0) {
            return activity.getString(R.string.slow_internet);
        } else {
            return activity.getString(R.string.elsa_can_identify);
        }
    }

    //has stream started
    public boolean isStreamStarted(String streamId) {
        // Asks the handler for the current exercise; in karaoke that can be null when the exercise
        // has no handler mapped, and then the answer is false.
        return getCurrentHandler() != null && getCurrentHandler().isStreamStarted(streamId);
    }

    // Stream info
    public StreamInitInfo getStreamInitInfo(String streamId) {
        // Returns null when no handler serves the current exercise.
        return getCurrentHandler() != null ?
                getCurrentHandler().getStreamInfo(streamId) : null;
    }

    /**
     * In karaoke mode the answer is whether the screen has stopped. Otherwise it is the
     * streamFinished flag, which startStream clears and stopRecording sets.
     */
    public boolean isStreamFinished(int exerciseIndex) {
        return karaokeMode ? gameInterface.isScreenStopped() : streamFinished;
    }

    /**
     * A pooled handler is free when no exercise maps to it in handlersByExercise.
     * pauseAndCheckStreamResults frees one by mapping its exercise to null, which works because
     * this checks values, not keys.
     */
    private SpeechServerHandler getFreeHandler() {
        for (SpeechServerHandler handler : karaokeHandlers) {
            if (!handlersByExercise.containsValue(handler)) {
                return handler;
            }
        }

        return null;
    }

    // Timeout timer
    private void startTimeoutTimer() {
        // Fires once after getRecordingTimeoutMs; the 100 ms tick interval does no work.
        timer = new CountDownTimer(getRecordingTimeoutMs(), 100) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // If the recorder is still checking the final packet, onTimeUp is postponed by one
                // second; after that second it runs regardless.
                if (recorderHelper.isRecorderChecking()) {
                    // If there is a check in progress wait for a while and then continue
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onTimeUp();
                        }
                    }, 1000);
                } else {
                    onTimeUp();
                }
            }
        }.start();
    }

    public boolean isScreenStopped() {
        return gameInterface.isScreenStopped();
    }

    /**
     * Activates the record button and starts a pulse with -1 before any check. The recorder starts
     * only if the screen is active, the network is up and the stream has not been finished since
     * startStream.
     */
    private void beginRecording(String sentence, int exerciseIndex) {
        uiHelper.setRecordButtonActive(true);
        uiHelper.pulsateRecordButton(-1);

        if (!gameInterface.isScreenStopped() && NetworkUtils.isNetworkAvailable(false) &&
                !isStreamFinished(exerciseIndex)) {
            prepareAndStartRecording(sentence, exerciseIndex);
        }
    }

    /**
     * Stops everything first, saves the voice when timeoutToYellow is set, and logs the stop with
     * the stream ID looked up by the current sentence; only then does the game decide how to
     * handle the timeout.
     */
    private void onTimeUp() {
        stopRecording(true, true, "");

        if (timeoutToYellow) {
            recorderHelper.saveUserPracticeVoice(null);
        }

        int avgUploadSpeed = getAverageUploadSpeed();

        // Tracking
        AnalyticsTracker analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        analyticsTracker.trackRecordingStopped(SpeechServerConnectionMode.WEBSOCKET,
                "ON TIME UP", getStreamId(currentSentence), avgUploadSpeed,
                currentGame.getModuleId(), currentGame.getLessonId(),
                getCurrentExerciseIndex(), getCurrentSentence());

        // A true return means the game handled the timeout itself, and processing ends without a
        // failure record, toast or info-message event.
        boolean graceful = gameInterface.onTimeOut(timeoutToYellow);

        if (graceful) {
            return;
        }

        // Records the failure as a TIMEOUT against the current sentence's stream info, using the
        // same average upload speed that picks the toast below.
        summaryTracker.onStreamFailed(getStreamInitInfo(currentSentence),
                currentSentence, AppResponse.TIMEOUT, getAverageUploadSpeed());

        Double downloadSpeedKbps = GlobalContext.get(GlobalContext.LATEST_DOWNLOAD_SPEED_KBPS);
        // The download speed comes from GlobalContext and may be null, in which case only the
        // upload speed decides the message.
        String checkInternetMessage = getUploadSpeedMessage(avgUploadSpeed, downloadSpeedKbps);
        AlertUtils.showToast(checkInternetMessage);

        // Analytics
        AnalyticsTracker analyticsTracker1 = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);

        // The download speed is added to the event only when it is known, matching how it
        // influenced the message.
        if (analyticsTracker1 != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("Text", checkInternetMessage);
            params.put("Average Upload Speed Kbps", avgUploadSpeed);

            if (downloadSpeedKbps != null) {
                params.put("Average Download Speed Kbps", downloadSpeedKbps);
            }

            analyticsTracker1.recordEventWithParams(AnalyticsEvent.INFO_MESSAGE_SHOWN, params);
        }
    }

    /**
     * Nulling the field after cancelling is what lets isStreamInProgress accept a new stream.
     */
    private void cancelTimeoutTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Resets the button and stops the recorder with false before disabling it; the full
     * stopRecording overload disables it again afterwards.
     */
    private void cleanUpRecorder() {
        uiHelper.resetRecordButton();
        recorderHelper.stopRecording(false);
        recorderHelper.setRecorderDisabled();
    }

    /**
     * Does nothing unless the recorder was marked ready, as prepareAndStartRecording does just
     * before calling this. The listener is set before the recorder starts so the first callbacks
     * are handled. The streamId passed in is the sentence text, which is also the key the handlers
     * use for stream lookups.
     */
    private void startRecording(final String streamId, final int exerciseIndex) {
        if (recorderHelper.isRecorderReady()) {
            if (summaryTracker != null)
                summaryTracker.trackMicStartedEvent(streamId);

            recorderHelper.setRecorderStarted();
            recorderHelper.setRecorderListener(new SoundRecorder.EventListener() {
                @Override
                public void onRecorderError(int errorCode) {
                    // Posted to the UI thread because showing the error dialog and stopping the
                    // recorder both touch views.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Show the popup and stop recording
                            GeneralDialogPopup.showErrorDialog(activity,
                                    uiHelper.getRecordButtonView(),
                                    activity.getResources().getString(R.string.recorder_error),
                                    getRecorderErrorMessage(errorCode));
                            stopRecording(true);
                        }
                    });
                }

                @Override
                public void onSoundRecordingSampleAvailable(double amplitude) {
                    if (gameInterface.isScreenStopped()) {
                        return;
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Amplitude is divided by 128 to form a ratio that drives the record
                            // button's pulse.
                            double scale = amplitude / 128.0;

                            // SoundGameV3 buttons receive the raw ratio. The other path boosts
                            // quiet input, caps it at 27 and divides by 27 to reach the 0 to 1
                            // range.
                            if (uiHelper.isSoundGameV3()) {
                                uiHelper.pulsateRecordButton((float) scale);
                            } else {
                                // Example: amplitude 64 gives 0.5, times 5 is 2.5, and 2.5 / 27 is
                                // about 0.09. Amplitude 200 gives about 1.56, times 3 is about
                                // 4.69, which becomes about 0.17. Amplitude 4000 gives 31.25,
                                // which is capped to 27 and becomes 1.0.
                                if (scale < 1.0) {
                                    scale *= 5;
                                } else if (scale >= 1.0 && scale < 2) {
                                    scale *= 3;
                                }

                                if (scale > 27) {
                                    scale = 27;
                                }

                                uiHelper.pulsateRecordButton((float) (scale / 27));
                            }
                        }
                    });
                }

                @Override
                public void onWavPacketAvailable(int packetIndex, String fileName, int exerciseIndex) {
                    // Packets that arrive after the screen has stopped are dropped and never sent.
                    if (gameInterface.isScreenStopped()) {
                        return;
                    }

                    // The stop flag is read once and sent with this packet, so the handler learns
                    // that the user has stopped along with the audio.
                    boolean wasStopped = isUserStoppedRecording(exerciseIndex);
                    // Send the wav packet to server
                    File wavFile = new File(fileName);

                    if (wavFile.exists()) {
                        // Packets are routed by exercise index, so in karaoke each packet reaches
                        // the handler that fetched that exercise's stream; with no mapped handler
                        // the packet is not sent.
                        SpeechServerHandler handler = handlersByExercise.get(exerciseIndex);

                        if (handler != null) {
                            handler.forwardPacket(streamId, packetIndex, wavFile, wasStopped);
                        }
                    }

                    // Outside karaoke, the first packet after a user stop plays the stop sound and
                    // shows dot progress, and the isDotProgressShowing check keeps this from
                    // repeating. The recorder is marked as checking, which makes a timeout wait
                    // one more second.
                    if (!karaokeMode && wasStopped) {
                        if (!uiHelper.isDotProgressShowing()) {
                            soundPlayer.playSound(R.raw.mic_stop_sound, SoundPlayer.SoundType.SYSTEM_SOUND);
                            uiHelper.showDotProgress();
                        }

                        recorderHelper.setRecorderChecking();
                    }
                }
            });

            // Start recording
            recorderHelper.startRecording(streamId, exerciseIndex, this);

            // Re-asserts the active button after the recorder starts, since beginRecording set it
            // before the readiness checks.
            uiHelper.setRecordButtonActive(true);

            gameInterface.updateButtonVisibility();
        }
    }

    /**
     * Starts a stream without a content UUID, which selects the sentence-based request fields.
     */
    private void startStream(String sentence, int exerciseIndex) {
        startStream(sentence, exerciseIndex, null);
    }

    /**
     * Registers a new stream for the exercise. It resets the stop flag and streamFinished, chooses
     * the server stream type, builds one of three request bodies, maps a handler to the exercise
     * and asks that handler for a stream ID.
     */
    private void startStream(String sentence, int exerciseIndex, String speechContentUUID) {
        // Single mode keeps only the current exercise's stop flag; karaoke keeps the entries of
        // other exercises that are still streaming.
        if (!karaokeMode) {
            // Clear any old data
            userStoppedRecordings.clear();
        }

        // Assume the user has not yet stopped recording
        userStoppedRecordings.put(exerciseIndex, false);

        streamFinished = false;

        // Config: Stream Type
        String gameType = getGameTypeOrDefault().getServerGameType();

        // Override game type for on-boarding
        if (isOnboardingModule()) {
            // The server game type read just above is always replaced here: onboarding uses its
            // own stream type and every other module the regular stream type.
            gameType = getGameTypeOrDefault().getOnboardingStreamType();
        } else {
            gameType = getGameTypeOrDefault().getStreamType();
        }

        // Ask modules override the type again: dictionary voice input uses nonguided_exercise, and
        // other questions use the module name itself.
        if (LessonModule.fromModule(currentGame.getModuleId()) == LessonModule.ASK_ELSA) {
            if (currentGame.getQuestionType() == QuestionType.DICTIONARY_VOICE_INPUT) {
                gameType = "nonguided_exercise";
            } else {
                gameType = LessonModule.ASK_ELSA.getModule();
            }

        }

        // Transcript
        List<TranscriptArpabet> transcript = gameInterface.currentTranscript();
        // Assessment game pause reference
        Map<String, String> pauseReference = gameInterface instanceof AssessmentGameInterface ?
                ((AssessmentGameInterface) gameInterface).getPauseReference() : null;

        // An empty transcript is sent as null rather than as an empty list.
        if (transcript != null && transcript.isEmpty()) {
            transcript = null;
        }

        StreamDetailsBody streamDetailsBody;
        int moduleId = currentGame.getModuleNumericId();
        int lessonId = currentGame.getLessonNumericId();

        // Sentence-stress games send intonation targets and put the reference audio URL where an
        // answer text goes, with no phoneme or stress indexes. An interface that is not an
        // intonation game contributes an empty target list.
        if (currentGame.getGameType() == GameType.SENTENCE_STRESS) {
            IntonationGameInterface intonationGameInterface = gameInterface instanceof IntonationGameInterface ?
                    (IntonationGameInterface) gameInterface : null;
            List intonationTargetInfos = intonationGameInterface != null ?
                    intonationGameInterface.getIntonationTargetInfos() : new ArrayList<>();
            String speechServerAccessToken = CommonServerConfig.SPEECH_SERVER_ACCESS_TOKEN;
            // The attempt number counts the chances already used plus one; for example, 2 used
            // chances give attempt 3, and a missing tracker gives 1.
            int attemptNo = summaryTracker == null ? 1 : summaryTracker.getNumOfChances() + 1;
            Map<String, String> userInfo = getUserInfoMap();
            String answerText = gameInterface.getRefAudioUrl();

            StreamInfoBody streamInfoBody = new StreamInfoBody(sentence, attemptNo,
                    transcript, userInfo, null, null, answerText, intonationTargetInfos, pauseReference);
            streamDetailsBody = new StreamDetailsBody(speechServerAccessToken, gameType, streamInfoBody);
        } else if (isDictionaryVoiceInput()) {
            // Dictionary voice input sends the content UUID in the slot the other branches use for
            // the sentence, or null when there is none. The handler's stream ID for the sentence
            // is sent only when a UUID exists.
            String streamIdToSend = StringUtils.isNullOrEmpty(speechContentUUID) ?
                    null : speechContentUUID;
            String streamId = !StringUtils.isNullOrEmpty(speechContentUUID) ?
                    singleHandler.getStreamId(sentence) : null;
            int attemptNo = summaryTracker == null ? 1 : summaryTracker.getNumOfChances() + 1;
            Map<String, String> userInfo = getUserInfoMap();
            List<List<Integer>> defaultPhonemeIndexes = getDefaultPhonemeIndexes();
            StreamInfoBody streamInfoBody = new StreamInfoBody(streamIdToSend, attemptNo,
                    transcript, userInfo, defaultPhonemeIndexes, null, "false", streamId);
            String speechServerAccessToken = CommonServerConfig.SPEECH_SERVER_ACCESS_TOKEN;
            streamDetailsBody = new StreamDetailsBody(speechServerAccessToken, gameType, streamInfoBody);
        } else {
            // Default body: the sentence plus [start, end] pairs for default phonemes and stress
            // markers, which lets the server score the marked spans.
            String speechServerAccessToken = CommonServerConfig.SPEECH_SERVER_ACCESS_TOKEN;
            int attemptNo = summaryTracker == null ? 1 : summaryTracker.getNumOfChances() + 1;
            Map<String, String> userInfo = getUserInfoMap();
            List<List<Integer>> defaultPhonemeIndexes = getDefaultPhonemeIndexes();
            List<List<Integer>> defaultStressMarkerIndexes = getDefaultStressMarkerIndexes();

            StreamInfoBody streamInfoBody = new StreamInfoBody(sentence, attemptNo,
                    transcript, userInfo, defaultPhonemeIndexes, defaultStressMarkerIndexes, null, pauseReference);
            streamDetailsBody = new StreamDetailsBody(speechServerAccessToken, gameType, streamInfoBody);
        }

        // Karaoke borrows a free pooled handler and records which exercise it serves, so wav
        // packets and results can be routed back by index.
        if (karaokeMode) {
            SpeechServerHandler handler = getFreeHandler();

            // When all four handlers are busy, nothing is fetched and no handler is mapped, so
            // packets for this exercise are never forwarded.
            if (handler != null) {
                // Save the handler handling this request
                handlersByExercise.put(exerciseIndex, handler);
                // Fetch the stream ID
                handler.fetchStreamId(sentence, exerciseIndex, streamDetailsBody, false);
            }
        } else {
            // The single handler is remapped to each new exercise index. The last argument tells
            // it whether the request carries a content UUID.
            handlersByExercise.put(exerciseIndex, singleHandler);
            // Fetch the stream ID
            singleHandler.fetchStreamId(sentence, exerciseIndex, streamDetailsBody, !StringUtils.isNullOrEmpty(speechContentUUID));
        }
    }

    /**
     * Starts a UUID-based stream for a score check. checkingScore stays true until the result or
     * failure path cancels the progress dialog.
     */
    public void fetchStreamId(String sentence, String speechContentUUID) {
        checkingScore = true;
        progressDialog = AlertUtils.getCustomProgressDialog(activity, activity.getString(R.string.checking_score));

        // The dialog is always created but is shown only while the activity is open.
        if (!activity.isActivityClosed()) {
            progressDialog.show();
        }

        startStream(sentence, gameInterface.currentExerciseIndex(), speechContentUUID);
    }

    /**
     * In karaoke the handler depends on the current exercise and may be null; otherwise it is
     * always the single handler.
     */
    private SpeechServerHandler getCurrentHandler() {
        return karaokeMode ? handlersByExercise.get(gameInterface.currentExerciseIndex()) : singleHandler;
    }

    /**
     * Handles a finished stream: it disables the button at once, then delivers the result after
     * 700 ms so the stop sound and dot progress can play first.
     */
    public void pauseAndCheckStreamResults(final SpeechRecorderResult result, final int exerciseIndex) {
        uiHelper.setRecordButtonDisabled();

        // The stop sound and dots are skipped during a score check, and also when a user stop
        // already showed them from the packet listener.
        if (!checkingScore && !uiHelper.isDotProgressShowing() && !karaokeMode) {
            soundPlayer.playSound(R.raw.mic_stop_sound, SoundPlayer.SoundType.SYSTEM_SOUND);
            uiHelper.showDotProgress();
        }

        // The practice voice is saved with the result only for a normal single-mode attempt; a
        // dictionary score check skips it.
        if (!karaokeMode && !checkingScore) {
            recorderHelper.saveUserPracticeVoice(result);
        }

        // Delay showing result
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // After the 700 ms delay the result is dropped entirely if the screen stopped or
                // was paused in the meantime, and the game never receives it.
                if (gameInterface.isScreenStopped() || uiHelper.isScreenInPausedMode()) {
                    return;
                }

                uiHelper.hideDotProgress();

                // Stops the recorder with instantly false, so button visibility is not refreshed
                // here.
                if (!karaokeMode) {
                    stopRecording(false);
                }

                // Show error message if no speech
                if (!karaokeMode && currentGame.getGameType() != GameType.PRONUNCIATION) {
                    FirebaseRemoteConfig remoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
                    // When remote config is missing, the no-speech warning defaults to on.
                    boolean warnNoSpeech = remoteConfig != null ? remoteConfig.getBoolean("flag_warn_no_speech") : true;

                    if (!isDictionaryVoiceInput()) {
                        if (warnNoSpeech) {
                            if (!result.isSentenceDecoded() || !result.isHasSpeech()) {
                                int id;

                                // Not being decoded takes precedence over having no speech: with
                                // both false, the not-decoded message is shown.
                                if (!result.isSentenceDecoded()) {
                                    id = R.string.sentence_not_decoded_error;
                                } else {
                                    id = R.string.elsa_didnt_hear;
                                }

                                AlertUtils.showShortToast(activity.getResources().getString(id));
                            }
                        }
                    }
                }

                // Only exercises that went through startStream have a key here. After reporting,
                // the key stays but maps to null, which makes the handler available to
                // getFreeHandler again.
                if (karaokeMode) {
                    if (handlersByExercise.containsKey(exerciseIndex)) {
                        ((KaraokeGameInterface) gameInterface).onStreamFinished(exerciseIndex, result);
                        // Make the handler available again
                        handlersByExercise.put(exerciseIndex, null);
                    }
                } else {
                    // Dismiss the progress dialog when the result is visible
                    if (checkingScore) {
                        // checkingScore is cleared only when a dialog that is still showing gets
                        // cancelled.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.cancel();
                            checkingScore = false;
                        }
                    }

                    gameInterface.onStreamFinished(result);
                }

                // Stores the packet type of the current exercise's handler; a missing or unmapped
                // handler yields an empty string.
                summaryTracker.setPacketType(getPacketType2());
            }
        }, 700);
    }

    /**
     * Falls back to PRONUNCIATION when no game is set, which also picks the default stream types
     * and layouts.
     */
    private GameType getGameTypeOrDefault() {
        return this.currentGame == null ? GameType.PRONUNCIATION : this.currentGame.getGameType();
    }

    /**
     * Karaoke stop. An instant stop marks the exercise and stops the recorder at once. A deferred
     * stop only applies to an exercise that has a started stream.
     */
    public void onUserStoppedRecordingKaraokeMode(final int exerciseIndex, boolean instantly) {
        if (instantly) {
            userStoppedRecordings.put(exerciseIndex, true);
            // Marked before stopping, so any packet still delivered carries the stop flag.
            stopRecording(false);
        } else if (userStoppedRecordings.containsKey(exerciseIndex)) {
            // If the index is present in the map, it means that the recording was not stopped
            userStoppedRecordings.put(exerciseIndex, true);

            // Disable the recorder after 500 msec
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The 500 ms delay lets the recorder deliver remaining packets, now flagged as
                    // stopped, before it is disabled.
                    recorderHelper.setRecorderDisabled();
                }
            }, 500);
        }
    }

    /**
     * A missing entry counts as not stopped.
     */
    public boolean isUserStoppedRecording(int exerciseIndex) {
        return (userStoppedRecordings.containsKey(exerciseIndex) && userStoppedRecordings.get(exerciseIndex));
    }

    /**
     * The current exercise index decides. Only an existing false entry is flipped to true, so
     * repeated fast clicks, or a click with no started stream, change nothing.
     */
    public void onUserStoppedRecording(String streamId) {
        int exerciseIndex = gameInterface.currentExerciseIndex();

        // Prevent unnecessary events being generated, it might happen that the
        // stop recording button is clicked multiple times very fast
        if (userStoppedRecordings.containsKey(exerciseIndex) &&
                !userStoppedRecordings.get(exerciseIndex)) {
            // The user really stopped the recording
            userStoppedRecordings.put(exerciseIndex, true);
        }
    }

    /**
     * The timeout grows with sentence length at 0.25 s per character. It is clamped between a
     * minimum of 20 s, or 30 s for conversation games, and a maximum of 60 s.
     */
    private int getRecordingTimeoutMs() {
        int scoreSentenceLen = StringUtils.isNullOrEmpty(currentSentence) ? -1 : currentSentence.length();

        // Use a dynamic timeout based on the length of the sentence
        if (scoreSentenceLen > 0 && !isDictionaryVoiceInput()) {
            int TIMEOUT_DEFAULT_TIME = 20 * 1000;  //20s

            // Example: a 100-character sentence gives 25,000 ms and stays 25 s in a regular game
            // but is raised to 30 s in a conversation game. A 300-character sentence gives 75,000
            // ms and is capped at 60 s.
            int timeout = ((int) (0.25f * scoreSentenceLen * 1000));

            // Conversation games get a longer minimum timeout
            if (getGameTypeOrDefault() == GameType.CONVERSATION) {
                TIMEOUT_DEFAULT_TIME = 30 * 1000;
            }

            if (timeout < TIMEOUT_DEFAULT_TIME) {
                timeout = TIMEOUT_DEFAULT_TIME;
            } else if (timeout > 60 * 1000) {
                timeout = 60 * 1000;
            }

            return timeout;
        } else {
            // An empty sentence or dictionary voice input falls back to a flat 20 s.
            return 20 * 1000;
        }
    }

    /**
     * Only a dialog that is currently visible is dismissed, so calling this when none is open is
     * harmless.
     */
    public void dismissCustomListDialog() {
        if (customListDialog != null && customListDialog.isVisible()) {
            customListDialog.dismiss();
        }
    }

    /**
     * Replaces the contents in place, so a list previously returned by getCustomLists sees the new
     * entries.
     */
    public void setCustomList(ArrayList<CustomList> customListName) {
        customLists.clear();
        customLists.addAll(customListName);
    }

    public ArrayList<CustomList> getCustomLists() {
        return customLists;
    }

    /**
     * Appends one phrase per call; duplicates are kept.
     */
    public void setDictionaryClPhrases(CLPhrase clPhrase) {
        dictionaryClPhrases.add(clPhrase);
    }

    public ArrayList<CLPhrase> getDictionaryClPhrases() {
        return dictionaryClPhrases;
    }

    // Get user info
    private Map<String, String> getUserInfoMap() {
        // Starts from the account helper's user info and adds the module, the feedback language
        // for the selected display language, and the numeric module and lesson ids.
        Map<String, String> userInfoMap = AccountHelper.getUserInfoMap(false);
        userInfoMap.put("module", currentGame.getModuleId());
        userInfoMap.put("feedback_language", Language.getCodeByNameToSpeechServer(LocaleHelper.getSelectedDisplayLanguage(activity)));
        userInfoMap.put("module_id", String.valueOf(currentGame.getModuleNumericId()));
        userInfoMap.put("lesson_id", String.valueOf(currentGame.getLessonNumericId()));

        LessonModule lessonModule = LessonModule.fromModule(currentGame.getModuleId());

        // A module not found in LessonModule is treated as a regular lesson and sends its lesson
        // id, exercise index and exercise id. Known modules send id 0 and exercise 0, except
        // ASSESSMENT, which sends the real exercise index.
        if (lessonModule == null) {
            // The data about lesson (id and index)
            userInfoMap.put("lesson", currentGame.getLessonId());
            userInfoMap.put("exercise", String.valueOf(gameInterface.currentExerciseIndex()));
            userInfoMap.put("id", String.valueOf(gameInterface.getExerciseId()));
        } else {
            // Other modules send no exercise index, except the assessment
            userInfoMap.put("exercise", lessonModule == LessonModule.ASSESSMENT ?
                    String.valueOf(gameInterface.currentExerciseIndex()) : "0");
            userInfoMap.put("id", "0");

            // Correct the lesson index where needed
            switch (lessonModule) {
                // Challenges use the current time formatted by DateUtils.getYMDFormat as the
                // lesson, and Ask modules send lesson 0. Other known modules add no lesson entry
                // here.
                case CHALLENGE:
                    userInfoMap.put("lesson", DateUtils.getYMDFormat(System.currentTimeMillis()));
                    break;
                case ASK_ELSA:
                    userInfoMap.put("lesson", "0");
                    break;
                default:
                    break;
            }
        }
        return userInfoMap;
    }

    /**
     * True only for the Ask module with the dictionary voice input question type; this switches
     * the request body, timeout, layout, warnings and failure handling.
     */
    private boolean isDictionaryVoiceInput() {
        return StringUtils.equals(currentGame.getModuleId(), LessonModule.ASK_ELSA.getModule())
                && currentGame.getQuestionType() == QuestionType.DICTIONARY_VOICE_INPUT;
    }

    /**
     * A null module id is treated as not onboarding.
     */
    private boolean isOnboardingModule() {
        return currentGame.getModuleId() != null && currentGame.getModuleId().equals(LessonModule.ONBOARDING.getModule());
    }

    /**
     * Turns each default phoneme into a [start, end] pair, so a phoneme spanning characters 3 to 5
     * becomes [3, 5]. With no default phonemes the list is empty, not null.
     */
    private List<List<Integer>> getDefaultPhonemeIndexes() {
        List<List<Integer>> phonemestartEndIndexes = new ArrayList<>();

        if (gameInterface.getDefaultPhonemes() != null) {
            List<Integer> startEnd;
            for (Phoneme defaultPhoeme : gameInterface.getDefaultPhonemes()) {
                startEnd = new ArrayList<>();
                startEnd.add(defaultPhoeme.getStartIndex());
                startEnd.add(defaultPhoeme.getEndIndex());
                phonemestartEndIndexes.add(startEnd);
            }
        }
        return phonemestartEndIndexes;
    }

    /**
     * Same [start, end] conversion for stress markers; with no markers the list is empty.
     */
    private List<List<Integer>> getDefaultStressMarkerIndexes() {
        List<List<Integer>> stressMarkertartEndIndexes = new ArrayList<>();

        if (gameInterface.getDefaultStressMarkers() != null) {
            List<Integer> startEnd;
            for (WordStressMarker stressMarker : gameInterface.getDefaultStressMarkers()) {
                startEnd = new ArrayList<>();
                startEnd.add(stressMarker.getStartIndex());
                startEnd.add(stressMarker.getEndIndex());
                stressMarkertartEndIndexes.add(startEnd);
            }
        }
        return stressMarkertartEndIndexes;
    }

    /**
     * Non-forced stop with no audio reason.
     */
    public void stopRecording(boolean instantly) {
        stopRecording(instantly, false, "");
    }

    /**
     * The audio reason is accepted but not used by the full overload.
     */
    public void stopRecording(boolean instantly, String audioReason) {
        stopRecording(instantly, false, audioReason);
    }

    /**
     * Acts only when instantly is true and the game is not karaoke; noNoMoreVoice is then passed
     * on as the instantly argument of the full overload.
     */
    public void stopRecording(boolean instantly, boolean noNoMoreVoice) {
        if (instantly) {
            if (!karaokeMode) {
                stopRecording(noNoMoreVoice, false, "");
            }
        }
    }

    /**
     * Full stop. It marks the stream finished, stops and disables the recorder, tells the single
     * handler to stop, and cancels the timer. Button visibility is refreshed only when instantly
     * is true.
     */
    public void stopRecording(boolean instantly, boolean alwaysStop, String audioReason) {
        streamFinished = true;
        cleanUpRecorder();

        // Karaoke has no single handler, so there only the recorder and the timer are stopped.
        if (singleHandler != null) {
            singleHandler.onStop(alwaysStop);
        }

        // Cancelling the timer is what lets isStreamInProgress accept the next stream.
        cancelTimeoutTimer();

        recorderHelper.setRecorderDisabled();

        if (instantly) {
            gameInterface.updateButtonVisibility();
        }
    }

    /**
     * Opens the feedback dialog for the tapped word. It returns quietly when phonemes, word
     * results or the sentence are missing, or when no word result matches the tapped offset.
     */
    public void showWordFeedbackDialog(int wordIndex, List<WordFeedbackResult> wordFeedbackResult,
                                       List<Phoneme> phonemes, List<Linkage> linkages,
                                       boolean isShowErrorNotice, String currentRecordedSentence,
                                       boolean hasAudio, String refAudioUrl, String userAudioUrl) {
        if (ListUtils.isNullOrEmpty(phonemes) ||
                ListUtils.isNullOrEmpty(wordFeedbackResult) ||
                StringUtils.isNullOrEmpty(currentRecordedSentence)) {
            return;
        }

        // Converts the tap offset into the start and end character indexes of the word, which then
        // select the matching word result.
        int[] indexes = StringUtils.getWordIndexesFromOffset(currentRecordedSentence, wordIndex);
        int startIndex = indexes[0];
        int endIndex = indexes[1];
        // Get the correct word
        WordFeedbackResult wordDetails = AdvancedWordFeedbackHelper.getWordFromIndexes(startIndex,
                endIndex, wordFeedbackResult);
        // No word at these indexes
        if (wordDetails == null) {
            return;
        }

        // Collect details to show in the dialog
        List<Phoneme> wordPhonemes = PhonemesHandler.getPhonemesInAWord(phonemes,
                wordDetails.getStartIndex(), wordDetails.getEndIndex());
        List<Linkage> wordLinkages = new LinkageGenerator().getLinkage(wordDetails.getStartIndex(),
                wordDetails.getEndIndex(), linkages);
        String word = currentRecordedSentence.substring(wordDetails.getStartIndex(), wordDetails.getEndIndex() + 1);

        // Undecoded words, or results flagged with an error notice, open no dialog and record no
        // feedback event.
        if (wordDetails.isDecoded() && !isShowErrorNotice) {
            WordFeedbackModel wordFeedbackModel = new WordFeedbackModel(word, wordDetails,
                    wordPhonemes, wordLinkages);
            new WordFeedbackDialog(activity, wordFeedbackModel, soundPlayer, translationMap, hasAudio,
                    refAudioUrl, userAudioUrl, currentRecordedSentence, getGameTypeOrDefault()).show();

            if (isOnboardingModule() && OnBoardingHandler.isOnBoardingV4()) {
                if (analyticsTracker != null) {
                    analyticsTracker.recordOnBoardingEvent(AnalyticsEvent.ONBOARDING_SCREEN_SHOWN, "advancedfeedback");
                }
            }

            summaryTracker.onFeedbackPopupShown();
        }
    }

    /**
     * Pulls the phonemes, linkages and error-notice flag from the graded result and always reports
     * that audio is available.
     */
    public void showWordFeedbackDialog(int wordTouchIndex, SpeechRecorderResult recorderResult,
                                       GameScoreCalculator gradedResult,
                                       String currentRecordedSentence,
                                       String refAudioUrl, String userAudioUrl) {
        if (gradedResult == null || recorderResult == null || StringUtils.isNullOrEmpty(currentRecordedSentence)) {
            return;
        }

        //word_feedback_result
        List<WordFeedbackResult> wordFeedbackResult = recorderResult.getWordFeedbackResults();

        List<Phoneme> phonemes = gradedResult.getFullPhonemesWithResult();
        List<Linkage> linkages = gradedResult.getAdvancedLinkages();
        boolean isShowErrorNotice = gradedResult.isShowErrorNotice();
        // Always true on this path, so the dialog offers audio playback.
        boolean hasAudio = true;

        showWordFeedbackDialog(wordTouchIndex, wordFeedbackResult, phonemes, linkages,
                isShowErrorNotice, currentRecordedSentence, hasAudio, refAudioUrl, userAudioUrl);
    }

    //is recorder checking
    public boolean isRecorderChecking() {
        return recorderHelper.isRecorderChecking();
    }

    //show speak now popup
    public void showSpeakNowPopup() {
        // Karaoke never shows the speak-now popup.
        if (!karaokeMode) {
            PopUpHandler popUpHandler = new PopUpHandler(activity);
            popUpHandler.speakNowPopup(uiHelper.getRecordButtonView(), getSpeakNowLayout());
        }
    }

    /**
     * Dictionary voice input takes precedence over conversation; every other game uses the
     * standard layout.
     */
    private int getSpeakNowLayout() {
        if (isDictionaryVoiceInput()) {
            return R.layout.dictionary_speak_now_layout;
        } else if (getGameTypeOrDefault() == GameType.CONVERSATION) {
            return R.layout.convo_v2_speak_now_layout;
        } else {
            return R.layout.speak_now_dialog_layout;
        }
    }

    /**
     * Both branches mark the recorder ready before startRecording, which checks readiness and does
     * nothing without it.
     */
    private void prepareAndStartRecording(String sentence, int exerciseIndex) {
        if (karaokeMode) {
            recorderHelper.setRecorderReady();
            startRecording(sentence, exerciseIndex);
            gameInterface.updateButtonVisibility();
        } else {
            recorderHelper.setRecorderReady();
            startRecording(sentence, exerciseIndex);
            gameInterface.updateButtonVisibility();
        }
    }

    /**
     * Only dictionary voice input reacts; for every other game a failure is ignored here.
     * dismissPopop true closes the progress dialog at once, while false runs the same delayed stop
     * as a normal result.
     */
    public void onStreamFailed(boolean dismissPopop) {
        if (!isDictionaryVoiceInput()) {
            return;
        }

        // Immediate path: the dialog is cancelled only while the activity is open and a check is
        // pending, but checkingScore is cleared either way before the game is told.
        if (dismissPopop) {
            if (!activity.isActivityClosed() && checkingScore) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
            }

            checkingScore = false;
            gameInterface.onStreamFailed(true);
        } else {
            // Stops and disables the button first, then plays the stop cue unless a check or dots
            // are already active.
            stopRecording(true);
            uiHelper.setRecordButtonDisabled();

            if (!checkingScore && !uiHelper.isDotProgressShowing()) {
                soundPlayer.playSound(R.raw.mic_stop_sound, SoundPlayer.SoundType.SYSTEM_SOUND);
                uiHelper.showDotProgress();
            }

            // The 700 ms delay matches pauseAndCheckStreamResults; a stopped or paused screen
            // drops the failure report entirely.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (gameInterface.isScreenStopped() || uiHelper.isScreenInPausedMode()) {
                        return;
                    }

                    uiHelper.hideDotProgress();
                    stopRecording(true);

                    // Dismiss the progress dialog when the result is visible
                    if (!activity.isActivityClosed() && checkingScore) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.cancel();
                        }
                    }

                    checkingScore = false;
                    gameInterface.onStreamFailed(false);
                }
            }, 700);
        }
    }

    /**
     * Returns an empty string when no handler serves the current exercise.
     */
    private String getPacketType2() {
        return getCurrentHandler() == null ? "" : getCurrentHandler().getPacketType();
    }

    /**
     * Forwards resume to whichever handlers exist: the single one, or all four pooled ones.
     */
    public void onActivityResume() {
        if (singleHandler != null) {
            singleHandler.onActivityResume();
        }

        if (!ListUtils.isNullOrEmpty(karaokeHandlers)) {
            for (SpeechServerHandler handler : karaokeHandlers) {
                handler.onActivityResume();
            }
        }
    }

    /**
     * The recorder is stopped before the handlers are told to stop, so no further packets are
     * forwarded.
     */
    public void onActivityStop() {
        stopRecording(false);

        if (singleHandler != null) {
            singleHandler.onActivityStop();
        }

        if (!ListUtils.isNullOrEmpty(karaokeHandlers)) {
            for (SpeechServerHandler handler : karaokeHandlers) {
                handler.onActivityStop();
            }
        }
    }

    /**
     * Merges sentence and description translations, with description entries overwriting sentence
     * ones for the same language. It drops English and renames the br and pt keys to the Brazilian
     * and European Portuguese codes, then returns the result as JSON. Null content, no
     * translations or any exception give an empty string.
     */
    public String getAllTranslationString(SpeakingContent speakingContent) {
        if (speakingContent == null) return "";
        try {
            Map<String, String> map = new HashMap<>();

            if (speakingContent.getSentence_i18n() != null &&
                    !speakingContent.getSentence_i18n().isEmpty()) {
                map.putAll(speakingContent.getSentence_i18n());
            }


            if (speakingContent.getDescriptionI18n() != null &&
                    !speakingContent.getDescriptionI18n().isEmpty()) {
                map.putAll(speakingContent.getDescriptionI18n());
            }

            // The empty check comes before English is removed, so a map holding only English
            // produces "{}" rather than an empty string.
            if (!map.isEmpty()) {
                map.remove(Language.ENGLISH.getLanguageCode());
                // Example: {"vi": "x", "br": "y"} becomes {"vi": "x", <Brazilian code>: "y"}.
                if (map.containsKey("br")) {
                    String br = map.remove("br");
                    map.put(Language.PORTUGUESE_BRAZIL.getLanguageCode(), String.valueOf(br));
                }
                if (map.containsKey("pt")) {
                    String pt = map.remove("pt");
                    map.put(Language.PORTUGUESE_PORTUGAL.getLanguageCode(), String.valueOf(pt));
                }
                return new JSONObject(map).toString();
            }

        } catch (Exception e) {
        }

        return "";
    }

    /**
     * Uses the current exercise index and passes no permission listener.
     */
    public void getStreamIdAndStartRecording(String sentence) {
        getStreamIdAndStartRecording(sentence, null);
    }

    public void getStreamIdAndStartRecording(String sentence, int exerciseIndex) {
        getStreamIdAndStartRecording(sentence, exerciseIndex, null);
    }

    public void getStreamIdAndStartRecording(String sentence, ElsaGameIntroFragment.PermissionListener listener) {
        getStreamIdAndStartRecording(sentence, gameInterface.currentExerciseIndex(), listener);
    }

    public String getCurrentSentence() {
        return currentSentence;
    }

    public Game getCurrentGame() {
        return currentGame;
    }

    /**
     * With an empty sentence the timeout falls back to 20 s.
     */
    public void getStreamIdAndStartRecording() {
        getStreamIdAndStartRecording("");
    }

    /**
     * The current exercise index as text, as the analytics calls expect.
     */
    public String getCurrentExerciseIndex() {
        return String.valueOf(gameInterface.currentExerciseIndex());
    }

    public void setIsCustomListApiFinished(boolean value) {
        customListApiFinished = value;
    }

    public boolean isCustomListApiFinished() {
        return customListApiFinished;
    }

    public ScreenBase getActivity() {
        return activity;
    }

    //get stream id
    public String getStreamId(String sentence) {
        return getCurrentHandler() != null ?
                getCurrentHandler().getStreamId(sentence) : "";
    }

    /**
     * Returns -1, meaning unknown, when no handler serves the current exercise.
     */
    public int getAverageUploadSpeed() {
        return getCurrentHandler() == null ? -1 : getCurrentHandler().getAverageUploadSpeed();
    }

    /**
     * Main entry: it checks permissions, storage, network and whether a stream is already running,
     * then starts the stream, the timeout (outside karaoke) and the recorder, in that order.
     */
    @SuppressLint("UsableSpace")
    public void getStreamIdAndStartRecording(final String sentence, final int exerciseIndex,
                                             final ElsaGameIntroFragment.PermissionListener listener) {
        currentSentence = sentence;
        // Ask for the recording permissions if they are not granted yet
        if (!activity.isRecordingPermissionsGranted()) {
            // Permission is requested asynchronously and this call returns. On grant, the flow
            // restarts through the one-argument overload, which uses the current exercise index
            // and no listener rather than the original ones.
            activity.showAllRecordingPermissions(new ScreenBase.PermissionsListener() {
                @Override
                public void onPermissionsGranted() {
                    if (!activity.isActivityClosed()) {
                        if (listener != null) {
                            listener.onRecordingPermissionGranted();
                        }

                        getStreamIdAndStartRecording(sentence);
                        // User has given the record permission
                        summaryTracker.trackPermissionsRequestedEvent(GameScreenHelper.OK,
                                null, activity.isMicrophonePermissionGranted());
                    }
                }

                @Override
                public void onPermissionsRejected() {
                    if (!activity.isActivityClosed()) {
                        if (listener != null) {
                            listener.onRecordingPermissionDenied();
                        }

                        AlertUtils.showToast(activity.getResources().getString(
                                R.string.no_permission_to_start_recording));

                        // The rejection is logged both as a mic start failure and as a permission
                        // result.
                        trackMicStartFailedEvent(GameScreenHelper.ERROR,
                                null, activity.isMicrophonePermissionGranted(),
                                GameScreenHelper.INSUFFICIENT_PERMISSION, null);
                        // User has not given the record permission
                        summaryTracker.trackPermissionsRequestedEvent(GameScreenHelper.ERROR, null,
                                activity.isMicrophonePermissionGranted());
                    }
                }
            });
            return;
        }

        // Check the internal storage space
        if (!FileUtils.isMinStorageSpaceAvailable()) {
            Resources res = activity.getResources();
            // Converts usable bytes to mebibytes; for example, 5,242,880 bytes becomes 5.
            int availableSpace = (int) (AppDirectoryPath.APP_BASE_DIR.getUsableSpace() /
                    1048576L);
            String errorDesc = String.format(String.valueOf(res.getString(R.string.storage_error)),
                    availableSpace) + " " + res.getString(R.string.insufficient_storage_description);
            GeneralDialogPopup.showErrorDialog(activity, uiHelper.getRecordButtonView(),
                    res.getString(R.string.insufficient_storage_title), errorDesc);
            // The available space is sent so analytics can compare it with the fixed 10 MB
            // requirement.
            trackMicStartFailedEvent(ERROR, null, null, "Insufficient Storage Space", availableSpace);
            return;
        }

        // Check if we have Wifi or Cellular Data connectivity
        boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(true);

        // Don't do anything if another stream is already in progress, don't block new streams
        // in karaoke mode
        if (!isNetworkAvailable || (!karaokeMode && isStreamInProgress())) {
            // Only the network case is tracked; a busy non-karaoke stream returns without any
            // event.
            if (!isNetworkAvailable) {
                trackMicStartFailedEvent("Error", null, null, "No Network", null);
            }

            return;
        }

        // The stream is registered before the recorder starts, so handlersByExercise already holds
        // the handler when the first wav packet arrives.
        startStream(sentence, exerciseIndex);

        // Karaoke streams have no timeout timer, which also keeps them out of isStreamInProgress.
        if (!karaokeMode) {
            startTimeoutTimer();
        }
        // Start recording
        beginRecording(sentence, exerciseIndex);
    }

    /**
     * Busy while the timeout timer lives or while the single handler reports an open stream;
     * karaoke handlers are not consulted.
     */
    public boolean isStreamInProgress() {
        if (timer != null || (singleHandler != null && singleHandler.isStreamInProgress())) {
            return true;
        }

        return false;
    }

    /**
     * Builds the failure event only when a tracker exists, adding each optional field only when it
     * is non-null or non-empty.
     */
    public void trackMicStartFailedEvent(String popupTitle, Boolean networkAvailable,
                                         Boolean micAvailable, String reason,
                                         Integer availableSpaceMB) {
        if (analyticsTracker != null) {
            Map<String, Object> properties = new HashMap<>();
            properties.put("Status", popupTitle);

            // The network flag is reported under the Media Access key.
            if (networkAvailable != null) {
                properties.put("Media Access", networkAvailable ? "OK" : "DENIED");
            }

            if (micAvailable != null) {
                properties.put("Microphone Access", micAvailable ? "OK" : "DENIED");
            }

            if (!StringUtils.isNullOrEmpty(reason)) {
                properties.put("Reason", reason);
            }

            // A fixed requirement of 10 MB is reported alongside the available space.
            if (availableSpaceMB != null) {
                properties.put("Available MB", availableSpaceMB);
                properties.put("Required MB", 10);
            }

            analyticsTracker.recordEventWithParams(AnalyticsEvent.MIC_START_FAILED, properties);
        }
    }

    /**
     * Any open dialog is dismissed first, so at most one custom list dialog is tracked and shown
     * at a time.
     */
    public void showCustomListDialog(final GameScreenHelper gameScreenHelper, String currentSentence,
                                     String contentTranslation, CustomListDialog.ViewClosedCallBack listener) {
        dismissCustomListDialog();
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        customListDialog = CustomListDialog.newInstance(activity,
                gameScreenHelper, currentSentence, contentTranslation, listener);
        customListDialog.show(fragmentManager, "custom_list_dialog");
    }
    // Result codes
    public static final String OK = "OK";
    /**
     * Status strings sent with mic start and permission analytics events.
     */
    public static final String ERROR = "Error";
    public static final String INSUFFICIENT_PERMISSION = "Insufficient Permissions";
}
