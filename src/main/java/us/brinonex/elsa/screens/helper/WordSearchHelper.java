/*
 * Validates the word and the network, optionally shows a progress dialog, and queries the
 * dictionary, all from the constructor. A good reply goes to queryWordDictionaryResult. Then, if
 * audio is wanted, the audio is saved either from inline base64 bytes or from a downloaded url,
 * into a file named after the word. Each branch ends in one call to reportSuccess or
 * reportFailure, and both dismiss the progress dialog before calling the listener.
 */
package us.brinonex.elsa.screens.helper;

import android.util.Base64;

import java.io.File;
import java.util.Collections;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.content.server.client.ContentServerClientConfig;
import us.brinonex.elsa.api.speech.server.client.ClientConfig;
import us.brinonex.elsa.api.speech.server.model.post.QueryDictionaryBody;
import us.brinonex.elsa.api.speech.server.model.receiver.ComputeDictionaryResult;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.retrofit.CustomCallback;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.game.helper.FileDLHelper;
import us.brinonex.elsa.user.Language;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.CustomProgressDialog;
import us.brinonex.elsa.utils.NetworkUtils;
import us.brinonex.elsa.utils.StringUtils;

/**
 * Looks a word up on the speech server's dictionary and, when asked, saves its pronunciation audio
 * into the given directory. The search starts as soon as the helper is built.
 */
public class WordSearchHelper {
    private final ScreenBase screen;
    private final String word;
    private final File directory;
    private final boolean downloadAudio;
    private final QueryFinishedListener listener;
    /**
     * Stays null unless showProgress was true. It is assigned only in the constructor.
     */
    private CustomProgressDialog progressDialog;

    public WordSearchHelper(ScreenBase screen, boolean showProgress, String word, File directory,
                            boolean downloadAudio, QueryFinishedListener listener) {
        this.screen = screen;
        this.word = word;
        this.directory = directory;
        this.downloadAudio = downloadAudio;
        this.listener = listener;
        // Early failures call the listener before the constructor returns, so the listener must be
        // ready to run at that point.
        if (StringUtils.isNullOrEmpty(word)) {
            reportFailure(screen.getString(R.string.something_went_wrong));
            return;
        }
        // The no-network case reports a null message.
        if (!NetworkUtils.isNetworkAvailable(showProgress)) {
            reportFailure(null);
            return;
        }
        if (showProgress) {
            // For the word cat, the dialog text is the "checking" string followed by "cat" in
            // quotes.
            progressDialog = AlertUtils.getCustomProgressDialog(screen, screen.getString(R.string.checking) + " \"" + word + "\"");
            progressDialog.show();
        }
        query();
    }

    private void query() {
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        String nativeLanguage = prefs != null && prefs.getUserProfile() != null ? prefs.getUserProfile().getNativeLanguage() : null;
        String translationLanguage = Language.getCodeByNameToSpeechServer(nativeLanguage);
        // The word is queried as English, with a single translation language taken from the stored
        // native language.
        QueryDictionaryBody body = new QueryDictionaryBody(word, Language.ENGLISH.getLanguageCode(),
                Collections.singletonList(translationLanguage), "true");
        ClientConfig.getSpeechServerInterface().computeDictionary(body).enqueue(new CustomCallback<ComputeDictionaryResult>() {
            @Override
            public void response(Call<ComputeDictionaryResult> call, Response<ComputeDictionaryResult> response) {
                ComputeDictionaryResult result = response.body();
                // An HTTP error, empty body or a result that reports no success all give the same
                // generic message.
                if (!response.isSuccessful() || result == null || !result.isSuccess()) {
                    reportFailure(screen.getString(R.string.something_went_wrong));
                    return;
                }
                // The listener gets the result before any audio work, so it can receive a result
                // and then onFailure if saving the audio fails.
                if (listener != null) {
                    listener.queryWordDictionaryResult(result);
                }
                if (!downloadAudio) {
                    reportSuccess(null);
                } else if (!StringUtils.isNullOrEmpty(result.getTtsBytes())) {
                    saveBytes(result.getTtsBytes());
                } else if (!StringUtils.isNullOrEmpty(result.getTtsUrl())) {
                    download(result.getTtsUrl());
                } else {
                    reportFailure(screen.getString(R.string.something_went_wrong));
                }
            }

            @Override
            public void failure(Call<ComputeDictionaryResult> call, Throwable t) {
                reportFailure(t != null ? t.getMessage() : null);
            }
        });
    }

    private File audioFile() {
        if (!directory.exists()) {
            directory.mkdirs();
        }
        // For example, "  Ice Cream! " is trimmed and lowercased, and each run of characters
        // outside a-z and 0-9 becomes one underscore, giving ice_cream_.mp3. The same word always
        // maps to the same file name.
        return new File(directory, word.trim().toLowerCase().replaceAll("[^a-z0-9]+", "_") + ".mp3");
    }

    private void saveBytes(String ttsBytes) {
        File file = audioFile();
        boolean saved;
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which is caught
            // and treated as a failed save.
            saved = FileDLHelper.writeAudioBytesToDisk(Base64.decode(ttsBytes, Base64.DEFAULT), file.getAbsolutePath());
        } catch (IllegalArgumentException e) {
            saved = false;
        }
        if (saved) {
            reportSuccess(file);
        } else {
            reportFailure(screen.getString(R.string.something_went_wrong));
        }
    }

    private void download(String url) {
        ContentServerClientConfig.getContentServerInterface().downloadFileWithDynamicUrl(url).enqueue(new CustomCallback<ResponseBody>() {
            @Override
            public void response(Call<ResponseBody> call, Response<ResponseBody> response) {
                File file = audioFile();
                // The body is written only when the response is successful.
                if (response.isSuccessful() && FileDLHelper.writeAudioResponseBodyToDisk(response.body(), file.getAbsolutePath())) {
                    reportSuccess(file);
                } else {
                    reportFailure(screen.getString(R.string.something_went_wrong));
                }
            }

            @Override
            public void failure(Call<ResponseBody> call, Throwable t) {
                reportFailure(t != null ? t.getMessage() : null);
            }
        });
    }

    private void dismissProgress() {
        // Skips dismissal when the dialog is absent, not showing, or the screen's activity is
        // closed.
        if (progressDialog != null && progressDialog.isShowing() && !screen.isActivityClosed()) {
            progressDialog.dismiss();
        }
    }

    private void reportSuccess(File file) {
        // The progress dialog is dismissed before the listener runs.
        dismissProgress();
        if (listener != null) {
            listener.onFinishedSuccessfully(file);
        }
    }

    private void reportFailure(String message) {
        dismissProgress();
        if (listener != null) {
            listener.onFailure(message);
        }
    }

    public interface QueryFinishedListener {
        void onFinishedSuccessfully(File file);

        void onFailure(String message);

        void queryWordDictionaryResult(ComputeDictionaryResult result);
    }
}
