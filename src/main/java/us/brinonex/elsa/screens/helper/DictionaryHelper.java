/*
 * Looks up a word on the speech server, gets its pronunciation audio and then opens the search
 * result screen with the transcript, definition and timing figures. searchWord shows a progress
 * dialog, starts a 15-second timeout and calls queryDictionary, which retries failed or empty
 * results. A good result goes to showResult, which either decodes inline audio in playTtsBytes or
 * downloads it in downloadAudioFromUrl; both end in handleDownloadedAudio. The fields retryCount,
 * errorStage, pendingCalls and timeoutTimer carry state across these asynchronous callbacks, so a
 * second search started before the first ends shares them.
 */
package us.brinonex.elsa.screens.helper;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.Base64;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.content.server.MapUtility;
import us.brinonex.elsa.api.content.server.client.ContentServerClientConfig;
import us.brinonex.elsa.api.speech.server.client.ClientConfig;
import us.brinonex.elsa.api.speech.server.client.ClientInterface;
import us.brinonex.elsa.api.speech.server.model.post.QueryDictionaryBody;
import us.brinonex.elsa.api.speech.server.model.receiver.ComputeDictionaryResult;
import us.brinonex.elsa.api.speech.server.model.receiver.Definition;
import us.brinonex.elsa.api.speech.server.model.receiver.TranscriptArpabet;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.learning.LearningEngine;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.retrofit.CustomCallback;
import us.brinonex.elsa.retrofit.RetrofitUtils;
import us.brinonex.elsa.screens.game.ask.elsa.UserSearchWordScreen;
import us.brinonex.elsa.screens.game.helper.FileDLHelper;
import us.brinonex.elsa.screens.game.helper.GameSummaryTracker;
import us.brinonex.elsa.user.Language;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.CustomProgressDialog;
import us.brinonex.elsa.utils.FileUtils;
import us.brinonex.elsa.utils.ListUtils;
import us.brinonex.elsa.utils.NetworkUtils;
import us.brinonex.elsa.utils.StringUtils;

public class DictionaryHelper {
    private Activity activity;
    private DialogFragment dialogFragment;
    /**
     * Counts failed or incomplete attempts of the current stage and is incremented before the
     * comparison with MAX_RETRY_COUNT. Starting from zero, at most ten requests go out: the tenth
     * failure makes it 10 and stops the retries.
     */
    private int retryCount = 0;
    private ClientInterface speechServerInterface;
    private String query;
    private CountDownTimer timeoutTimer;
    private final static int MAX_RETRY_COUNT = 10;
    /**
     * Records the stage that last ran, which errorCodeForStage turns into the error code sent to
     * the result screen; the initial 0 maps to an empty code.
     */
    private int errorStage = 0;
    private final static int ERROR_STAGE_COMPUTE = 1;
    private final static int ERROR_STAGE_DOWNLOAD = 2;
    private final static String ERROR_DOWNLOAD = "ERROR_DOWNLOAD";
    private final static String ERROR_COMPUTE = "ERROR_COMPUTE";
    /**
     * The timeout timer ticks every 100 ms but ignores the ticks; only its finish after
     * REQUEST_TIMEOUT, 15 seconds, has an effect.
     */
    private final static long TIMEOUT_INTERVAL = 100;
    private final static long REQUEST_TIMEOUT = 15000;
    private long queryStartTime;
    private long downloadStartTime;
    /**
     * Milliseconds spent downloading the audio. It is zero for inline audio and is reset to zero
     * when the screen opens with ERROR_DOWNLOAD.
     */
    private long downloadTime;
    private CustomProgressDialog progressDialog;
    /**
     * Holds every enqueued query and download call, retries included, so a timeout, a cancel or a
     * finished download can cancel whatever is still in flight.
     */
    private final List<Call> pendingCalls = new ArrayList<>();
    private boolean isDictionaryWord = true;
    private QueryFinishedListener queryFinishedListener;

    public DictionaryHelper(Activity activity) {
        this(activity, null);
    }

    public DictionaryHelper(DialogFragment dialogFragment) {
        this.activity = dialogFragment.getActivity();
        // This fragment is dismissed once the result screen has been started.
        this.dialogFragment = dialogFragment;
    }

    public DictionaryHelper(Activity activity, GameSummaryTracker gameSummaryTracker) {
        this.activity = activity;
        LearningEngine learningEngine = GlobalContext.get(GlobalContext.LEARNING_ENGINE);
    }

    /**
     * Maps the compute and download stages to their error codes; any other stage gives an empty
     * code, which is the same code sent on success.
     */
    private String errorCodeForStage(int errorStage) {
        switch (errorStage) {
            case ERROR_STAGE_COMPUTE:
                return ERROR_COMPUTE;
            case ERROR_STAGE_DOWNLOAD:
                return ERROR_DOWNLOAD;
        }

        return "";
    }

    // Gives you if the flag is enabled to display the voice input option for Dictionary.
    public static boolean flagDictionaryVoiceInput() {
        FirebaseRemoteConfig remoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        // False when no remote config is registered.
        return remoteConfig != null && remoteConfig.getBoolean("flag_dictionary_voiceinput");
    }

    /**
     * Sends one dictionary request for the word, with the user's native language as the
     * translation target. Each retry path calls back into this method, so all attempts share
     * retryCount and pendingCalls.
     */
    private void queryDictionary(final String query) {
        if (speechServerInterface == null) {
            speechServerInterface = ClientConfig.getSpeechServerInterface();
        }

        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        final String translationLanguage = Language.getCodeByNameToSpeechServer(prefs.getUserProfile().getNativeLanguage());
        QueryDictionaryBody body = new QueryDictionaryBody(query, Language.ENGLISH.getLanguageCode(), Collections.singletonList(translationLanguage), "true");
        Call<ComputeDictionaryResult> results = speechServerInterface.computeDictionary(body);
        results.enqueue(new CustomCallback<ComputeDictionaryResult>() {
            @Override
            public void response(Call<ComputeDictionaryResult> call, Response<ComputeDictionaryResult> response) {
                if (response.isSuccessful()) {
                    long queryEndTime = System.currentTimeMillis();
                    long queryTime = queryEndTime - queryStartTime;
                    ComputeDictionaryResult queryDictionaryResult = response.body();

                    if (queryDictionaryResult != null && queryDictionaryResult.isSuccess()) {
                        //We get the first definition available for the result.
                        String definitions = getDefinition(queryDictionaryResult.getDefinitions());

                        // For English speakers the first English definition is used, and the retry
                        // budget is reset before the audio stage.
                        if (translationLanguage.equalsIgnoreCase(Language.ENGLISH.getLanguageCode())) {
                            // A successful body resets the retry budget.
                            retryCount = 0;
                            showResult(queryDictionaryResult, definitions);
                        } else {
                            // A missing translation counts as an attempt and triggers another
                            // query. Once retryCount reaches 10, the first English definition is
                            // used instead, and that may itself be empty.
                            String translationDefinition = MapUtility.loadValueFromLang(translationLanguage, queryDictionaryResult.getTranslation(), null, false);
                            retryCount++;
                            if (StringUtils.isNullOrEmpty(translationDefinition) && retryCount < MAX_RETRY_COUNT) {
                                queryDictionary(query);
                            } else {
                                if (StringUtils.isNullOrEmpty(translationDefinition)) {
                                    translationDefinition = getDefinition(queryDictionaryResult.getDefinitions());
                                }

                                showResult(queryDictionaryResult, translationDefinition);
                            }
                        }
                    } else {
                        // A null body, or one whose isSuccess is false, is retried like an error.
                        // After the last attempt the dialog closes and the screen opens with the
                        // compute error and no transcript.
                        retryCount++;
                        if (retryCount < MAX_RETRY_COUNT) {
                            queryDictionary(query);
                        } else {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.cancel();
                            }
                            openSearchScreen(errorCodeForStage(errorStage), null,null);
                        }
                    }
                } else {
                    retryCount++;
                    // HTTP errors are retried only when the status code is classed as retriable;
                    // any other code ends the search at once.
                    if (RetrofitUtils.isRetriableAskElsaError(response.code()) && retryCount < MAX_RETRY_COUNT) {
                        queryDictionary(query);
                    } else {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.cancel();
                        }
                        openSearchScreen(errorCodeForStage(errorStage), null, null);
                    }
                }
            }

            // Cancelled calls return early, so cancelPendingCalls never causes a retry.
            // Non-retriable failures do nothing here, and the still-running timer later opens the
            // screen through onTimeout.
            @Override
            public void failure(Call<ComputeDictionaryResult> call, Throwable throwable) {
                //Ignore if the the call is cancelled
                if (call.isCanceled()) return;

                //Only handle retriable errors
                if (RetrofitUtils.isRetriableError()) {
                    retryCount++;
                    if (retryCount < MAX_RETRY_COUNT) {
                        queryDictionary(query);
                    } else {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.cancel();
                        }
                        openSearchScreen(errorCodeForStage(errorStage), null, null);
                    }
                }
            }
        });

        // Added after enqueue so that a later cancel reaches it. The list grows with each retry
        // until cancelPendingCalls clears it.
        pendingCalls.add(results);
    }

    /**
     * Only the first entry is checked. A null list, an empty list, a null first entry or a first
     * entry without text all give "", even when later entries have text.
     */
    public static String getDefinition(List<Definition> definitionList) {
        String definitions = "";
        if (!ListUtils.isNullOrEmpty(definitionList)) {
            Definition firstDefinition = definitionList.get(0);
            if (firstDefinition != null && !StringUtils.isNullOrEmpty(firstDefinition.getDefinition())) {
                definitions = firstDefinition.getDefinition();
            }
        }
        return definitions;
    }

    private void downloadAudioFromUrl(final String fileUrl, final List<TranscriptArpabet> transcriptArpabet, final String definition) {
        // From here any reported error code is ERROR_DOWNLOAD, which also zeroes the reported
        // download time.
        errorStage = ERROR_STAGE_DOWNLOAD;
        Call<ResponseBody> responseCall = ContentServerClientConfig.getContentServerInterface().downloadFileWithDynamicUrl(fileUrl);
        responseCall.enqueue(new CustomCallback<ResponseBody>() {
            @Override
            public void failure(Call<ResponseBody> call, Throwable throwable) {
                //Ignore if the the call is cancelled
                if (call.isCanceled()) return;
                // A transport failure is not retried; the screen opens without audio only if the
                // network is still up.
                openSearchScreenIfConnected(errorCodeForStage(errorStage), transcriptArpabet, definition);
            }

            @Override
            public void response(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    downloadTime = System.currentTimeMillis() - downloadStartTime;
                    cancelTimeoutTimer();
                    // The timer is stopped first so it cannot fire onTimeout. Cancelling the
                    // remaining calls stops any other in-flight query or download from racing this
                    // result.
                    cancelPendingCalls();
                    // Each search writes to the same search.mp3, replacing the previous word's
                    // audio.
                    String filePath = FileUtils.getUserSearchDirectory().getAbsolutePath() + "/search.mp3";
                    boolean isSaved = FileDLHelper.writeAudioResponseBodyToDisk(response.body(), filePath);
                    handleDownloadedAudio(filePath, isSaved, transcriptArpabet, definition);
                } else {
                    retryCount++;
                    if (RetrofitUtils.isRetriableAskElsaError(response.code()) && retryCount < MAX_RETRY_COUNT) {
                        downloadAudioFromUrl(fileUrl, transcriptArpabet, definition);
                    } else {
                        openSearchScreenIfConnected(errorCodeForStage(errorStage), transcriptArpabet, definition);
                    }
                }
            }
        });

        pendingCalls.add(responseCall);
    }

    /**
     * MediaPlayer.create returns null when it cannot prepare the file, so the player is built only
     * to test that the saved MP3 plays, and it is released straight after. A playable file opens
     * the screen with an empty error code. Anything else opens it with the current stage's code,
     * still passing the transcript and definition.
     */
    private void handleDownloadedAudio(String audioFilePath, boolean isSaved, List<TranscriptArpabet> transcriptArpabet, String definition) {
        if (isSaved) {
            //Check if MP3 file playable or not
            File audioFile = new File(audioFilePath);
            MediaPlayer mpp = MediaPlayer.create(activity, Uri.fromFile(audioFile));

            if (audioFile.exists()) {
                if (mpp != null) {
                    openSearchScreen("", transcriptArpabet, definition);
                } else {
                    openSearchScreen(errorCodeForStage(errorStage), transcriptArpabet, definition);
                }
            } else {
                //downloaded audio is having issue. so let's show the result to the user
                //without audio
                openSearchScreen(errorCodeForStage(errorStage), transcriptArpabet, definition);
            }
            if (mpp != null) {
                mpp.release();
            }
        } else {
            //Unable to save the audio
            //so let's show the result to the user
            //without audio
            openSearchScreen(errorCodeForStage(errorStage), transcriptArpabet, definition);
        }

        // On every branch the dialog is closed after the screen has been started.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    /**
     * Inline base64 audio takes precedence over a URL. With neither, the screen opens at once with
     * the current stage's code, which is ERROR_COMPUTE on a normal search.
     */
    private void showResult(ComputeDictionaryResult queryDictionaryResult, String definition) {
        //Tts bytes
        if (!StringUtils.isNullOrEmpty(queryDictionaryResult.getTtsBytes())) {
            playTtsBytes(queryDictionaryResult.getTtsBytes(), queryDictionaryResult.getTranscript(), definition);
        } else if (!StringUtils.isNullOrEmpty(queryDictionaryResult.getTtsUrl())) {
            // The download stage gets a fresh retry budget and its own start time for
            // download.time.
            retryCount = 0;
            downloadStartTime = System.currentTimeMillis();
            downloadAudioFromUrl(queryDictionaryResult.getTtsUrl(), queryDictionaryResult.getTranscript(), definition);
        } else {
            openSearchScreen(errorCodeForStage(errorStage), queryDictionaryResult.getTranscript(), definition);
        }
    }

    /**
     * Cancelled calls reach their failure handlers, which return early on isCanceled, so nothing
     * retries or opens a screen.
     */
    private void cancelPendingCalls() {
        for (Call pendingCall : pendingCalls) {
            pendingCall.cancel();
        }
        pendingCalls.clear();
    }

    private void openSearchScreen(String errorCode, List<TranscriptArpabet> transcriptArpabet, String definition) {
        cancelTimeoutTimer();
        // The timer is stopped before this check, so a null activity still leaves no pending
        // timeout.
        if (activity == null) return;

        //Reset the download time if there is error from downloading
        if (errorCode.equalsIgnoreCase(ERROR_DOWNLOAD)) {
            downloadTime = 0;
        }

        // Measured from searchWord, so it covers the retries and the download as well as the first
        // query.
        long queryTime = System.currentTimeMillis() - queryStartTime;
        Intent intent = new Intent(activity, UserSearchWordScreen.class);
        intent.putExtra("search.word.key", query);
        intent.putExtra("error.code", errorCode);
        intent.putExtra("download.time", downloadTime);
        intent.putExtra("query.time", queryTime);
        intent.putExtra("is.dictionary.word", isDictionaryWord);

        if (transcriptArpabet != null && !transcriptArpabet.isEmpty()) {
            intent.putExtra("transcript.details.ask.elsa", GsonFactory.get().toJson(transcriptArpabet));
        }
        if (!StringUtils.isNullOrEmpty(definition)) {
            intent.putExtra("translation.definition.details.dictionary", definition);
        }

        // CLEAR_TOP closes any activities above an existing result screen instead of stacking
        // another one on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The listener is called on every opening, error codes included, before the new screen
        // starts.
        if (queryFinishedListener != null) {
            queryFinishedListener.onFinishedSuccessfully();
        }
        activity.startActivity(intent);

        if (dialogFragment != null) {
            // dismissAllowingStateLoss lets the dialog close even after its state has been saved.
            dialogFragment.dismissAllowingStateLoss();
        }
    }

    /**
     * Runs when the 15-second timer finishes. It cancels the calls still in flight and opens the
     * screen with the current stage's code and no transcript or definition.
     */
    private void onTimeout() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
        cancelPendingCalls();
        openSearchScreen(errorCodeForStage(errorStage), null, null);
    }

    //Open the search screen only if the network is available.
    private void openSearchScreenIfConnected(final String errorCode, final List<TranscriptArpabet> transcriptArpabet, final String definition) {
        cancelPendingCalls();
        cancelTimeoutTimer();
        // Without a network no screen opens; only the dialog closes.
        if (NetworkUtils.isNetworkAvailable(true)) {
            openSearchScreen(errorCode, transcriptArpabet, definition);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    private void startTimeoutTimer() {
        CountDownTimer countDownTimer = new CountDownTimer(REQUEST_TIMEOUT, TIMEOUT_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                onTimeout();
            }
        };

        // start() returns the timer, which is kept so cancelTimeoutTimer can stop it.
        timeoutTimer = countDownTimer.start();
    }

    private void playTtsBytes(String ttsBytes, List<TranscriptArpabet> transcriptArpabet, String definition) {
        // An empty string returns without stopping the timer or the calls; showResult only calls
        // this method with non-empty bytes.
        if (StringUtils.isNullOrEmpty(ttsBytes)) return;

        cancelTimeoutTimer();
        cancelPendingCalls();

        String filePath = FileUtils.getUserSearchDirectory().getAbsolutePath() + "/search.mp3";
        // Inline audio needs no download, so download.time is reported as zero.
        downloadTime = 0;
        try {
            byte[] bytes = Base64.decode(ttsBytes, Base64.DEFAULT);
            boolean isSaved = FileDLHelper.writeAudioBytesToDisk(bytes, filePath);
            handleDownloadedAudio(filePath, isSaved, transcriptArpabet, definition);
        } catch (Exception e) {
            // A decode or write exception is handled like a failed save, so the screen still
            // opens, without audio.
            handleDownloadedAudio(filePath, false, transcriptArpabet, definition);
        }
    }

    private void cancelTimeoutTimer() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * Stops the timer and the in-flight calls without opening a screen or closing the dialog.
     */
    public void cancelSearch() {
        cancelTimeoutTimer();
        cancelPendingCalls();
    }

    public boolean isDictionaryWordFavorite(String dictionaryWord) {
        return false;
    }

    public void searchWord(String query, boolean isDictionaryWord) {
        // The plain overload passes "Text" as voiceInput, with no article and no listener.
        searchWord(query, isDictionaryWord, "Text", null, null);
    }

    public void searchWord(final String query, boolean isDictionaryWord, final String voiceInput, String articleId, QueryFinishedListener listener) {
        // Without a network the call does nothing: no dialog, no timer and no query.
        if (!NetworkUtils.isNetworkAvailable(true)) return;

        this.queryFinishedListener = listener;
        FileUtils.getUserSearchDirectory();
        this.isDictionaryWord = isDictionaryWord;
        this.query = query;
        progressDialog = AlertUtils.getCustomProgressDialog(activity, activity.getString(R.string.checking) + " \"" + query + "\"");
        progressDialog.setOnCancelListener(new DictionaryCancelListener(this));
        progressDialog.show();

        // The stage and start time are set before the first request, so its errors report
        // ERROR_COMPUTE and query.time counts from this point.
        errorStage = ERROR_STAGE_COMPUTE;
        startTimeoutTimer();
        speechServerInterface = ClientConfig.getSpeechServerInterface();
        queryStartTime = System.currentTimeMillis();
        queryDictionary(query);
    }

    public interface QueryFinishedListener {
        void onFinishedSuccessfully();
    }
}
