/*
 * Downloads content files from URLs into local paths, optionally with a progress dialog, retries,
 * bandwidth sampling and analytics. Every download method funnels into resolveAndDownload, which
 * splits the target path and hands it to fetchFile. fetchFile skips the network when the file
 * already exists; otherwise it enqueues a Retrofit call, writes the body to disk and reports
 * through a SuccessFailureCallback. downloadFileWithRetry wraps that path with a dialog, analytics
 * and recursive retries, while downloadFiles walks a list from index 0 through downloadNextFile.
 * The two static write methods copy raw bytes or a response body straight to a file path.
 */
package us.brinonex.elsa.screens.game.helper;

import android.os.Handler;

import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.ConnectionQuality;
import com.facebook.network.connectionclass.DeviceBandwidthSampler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.api.content.server.client.ContentServerClientConfig;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.retrofit.CustomCallback;
import us.brinonex.elsa.retrofit.RetrofitUtils;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.helper.SuccessFailureCallback;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.CustomProgressDialog;
import us.brinonex.elsa.utils.FileUtils;
import us.brinonex.elsa.utils.NetworkUtils;
import us.brinonex.elsa.utils.StringUtils;
import us.brinonex.elsa.utils.WriteUtils;

public class FileDLHelper {

    /**
     * Prepended as is to the directory part of each path, with no separator added. AUDIO_AUTO_HINT
     * files skip it and use the path alone.
     */
    private final String baseDirectory;
    /**
     * Supplies strings for the dialog and toasts. It is also checked for visibility and for a
     * closed activity before callbacks or the timeout act.
     */
    final ScreenBase screen;

    // Download file enum.
    public static enum FileType {
        /**
         * Each constant carries a display name that toString returns. sendDownloadAnalytics logs
         * it as the file type, and fetchFile treats AUDIO_AUTO_HINT apart by not prefixing the
         * base directory.
         */
        AUDIO_REFERENCE("Audio Reference"), AUDIO_HINT("Audio Hint"), AUDIO_AUTO_HINT("Audio Auto Hint"),
        MEDIA("Media"), JSON("Json");

        private final String name;

        FileType(String name) {
            this.name = name;

        }

        @Override
        public String toString() {
            return name;
        }
    }

    // Holds resource download URLs and file paths.
    public static final class UrlPathList {
        /**
         * downloadNextFile reads these fields directly. Both must be non-empty, or
         * resolveAndDownload reports failure.
         */
        private final String url;
        private final String path;

        // Constructor.
        public UrlPathList(String url, String path) {
            this.url = url;
            this.path = path;
        }

        public String getPath() {
            return path;
        }

        public String getUrl() {
            return url;
        }
    }

    // Constructor.
    public FileDLHelper(ScreenBase screen, String baseDirectory) {
        this.screen = screen;
        this.baseDirectory = baseDirectory;
    }

    /**
     * Returns the slow-internet string only when a network is reported and the sampler rates the
     * connection POOR or MODERATE. Every other case, including no network or no quality reading,
     * gives an empty string, which the caller treats as no toast.
     */
    private String getSlowInternetMessage() {
        if (!NetworkUtils.isNetworkAvailable(true)) {
            return "";
        }

        ConnectionQuality quality = ConnectionClassManager.getInstance().getCurrentBandwidthQuality();
        if (quality != null) {
            switch (quality) {
                case POOR:
                case MODERATE: {
                    return screen.getString(R.string.extremely_slow_internet);
                }
            }
        }

        return "";
    }

    // Calculates download speed and sends to 'Global Context'.
    private void recordDownloadSpeed(long startDownloadTime, long fileSize) {
        // Converts bytes and milliseconds into kilobits per second, rounded to two decimals. For
        // example, 102400 bytes in 2000 ms is 100 KB over 2 s, or 50 KB/s; times 8 is 400 kbps,
        // times 100 rounds to 40000, and dividing back stores 400.0.
        long downloadTimeMillis = System.currentTimeMillis() - startDownloadTime;
        double speedKbps = (fileSize / 1024.0F) / (((double) downloadTimeMillis) / 1000);
        double round = (double) Math.round(speedKbps * 8 * 100);
        GlobalContext.bind(GlobalContext.LATEST_DOWNLOAD_SPEED_KBPS, round / 100);
    }

    // Sends log to analytics service.
    private void sendDownloadAnalytics(String status, long responseTime, String audio,
                                       String question, String moduleId, String levelId,
                                       FileType type) {
        // Does nothing when no tracker is bound in GlobalContext. The audio key is added only when
        // non-empty; the other values go in even if null.
        AnalyticsTracker tracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        if (tracker != null) {
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("Status", status);
            paramMap.put("Response Time", responseTime);
            if (!StringUtils.isNullOrEmpty(audio)) {
                paramMap.put("Audio", audio);
            }
            paramMap.put("Question", question);
            paramMap.put("Module Id", moduleId);
            paramMap.put("\u0633\u0637\u062d Id", levelId);
            paramMap.put("File Type", type.toString());
            paramMap.put("Text", "Listen closely now...");
            tracker.recordEventWithParams(AnalyticsEvent.INFO_MESSAGE_SHOWN, paramMap);
        }
    }

    // Downloads file with retry.
    private void downloadFileWithRetry(final String url, final String path, final FileType type,
                                       final String audio, final String question,
                                       final String moduleId, final String levelId,
                                       final int maxRetryCount,
                                       final int retryCount, final SuccessFailureCallback callback,
                                       final boolean showProgress, final boolean sampleBandwidth) {
        // A fresh cancelable dialog is built on every attempt, including each retry. It is shown
        // only when showProgress is set, so the callbacks check isShowing before cancelling it.
        final CustomProgressDialog customDialog = AlertUtils.getCustomProgressDialog(screen, screen.getString(R.string.loading));
        customDialog.setCancelable(true);
        if (sampleBandwidth) {
            // Sampling starts per attempt and is stopped in both callbacks, so each retry samples
            // again.
            DeviceBandwidthSampler.getInstance().startSampling();
        }

        // Show progress dialog.
        if (showProgress) {
            customDialog.show();
        }

        // Record start time.
        final long startTime = System.currentTimeMillis();

        // Download the file.
        resolveAndDownload(type, url, path, new SuccessFailureCallback() {
            // resolveAndDownload is given waitForWrite true and a 10 second timeout. Success here
            // therefore means the file already existed or was fully written, and a call still
            // pending after 10000 ms is cancelled.
            @Override
            public void onSuccess() {
                // Send DL analytics.
                if (showProgress) {
                    // Analytics are sent only for dialog-backed downloads, and they time this
                    // attempt alone.
                    sendDownloadAnalytics("OK", System.currentTimeMillis() - startTime, audio,
                            question, moduleId, levelId, type);
                }

                // Stop sampling bandwidth.
                if (sampleBandwidth) {
                    DeviceBandwidthSampler.getInstance().stopSampling();
                }

                // If the current screen is not visible, do nothing.
                if (!screen.isAppVisible()) {
                    // Cancel progress dialog.
                    if (customDialog.isShowing()) {
                        customDialog.cancel();
                    }
                    // When the app is not visible, the dialog is closed and the caller's callback
                    // is never invoked, on success or on failure.
                    return;
                }

                // Cancel progress dialog.
                if (customDialog.isShowing()) {
                    customDialog.cancel();
                }

                // Call the callback.
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure() {
                // Send DL analytics.
                if (showProgress) {
                    sendDownloadAnalytics("NOT OK", System.currentTimeMillis() - startTime, audio,
                            question, moduleId, levelId, type);
                }

                // Stop sampling bandwidth.
                if (sampleBandwidth) {
                    DeviceBandwidthSampler.getInstance().stopSampling();
                }

                // If the current screen is not visible, do nothing.
                if (!screen.isAppVisible()) {
                    // Cancel progress dialog.
                    if (customDialog.isShowing()) {
                        customDialog.cancel();
                    }
                    return;
                }

                // A retry needs both a retriable error and retryCount below maxRetryCount.
                // Attempts start at 1, so maxRetryCount 3 allows attempts 1, 2 and 3, while -1 or
                // 1 never retries.
                boolean retry = RetrofitUtils.isRetriableError(false) && retryCount < maxRetryCount;
                // The retry recurses with the same arguments and retryCount + 1. The caller's
                // callback is left for the final attempt to call.
                if (retry) {
                    // Retry.
                    downloadFileWithRetry(url, path, type, audio, question, moduleId, levelId,
                            maxRetryCount, retryCount + 1, callback, showProgress, sampleBandwidth);
                } else {
                    // Cancel customDialog.
                    if (customDialog.isShowing()) {
                        // Set toast message after failing to download resource.
                        String toastMessage = sampleBandwidth ? getSlowInternetMessage() :
                                screen.getString(R.string.download_failed_try_agian);
                        // With bandwidth sampling, the toast uses the slow-internet text, which
                        // may be empty so that no toast shows; otherwise it uses the generic
                        // failure text. The toast appears only if this attempt's dialog was
                        // showing.
                        if (!StringUtils.isNullOrEmpty(toastMessage)) {
                            AlertUtils.showToast(toastMessage);
                        }

                        // Hide progress dialog.
                        customDialog.cancel();
                        RetrofitUtils.isRetriableError(true);
                    }

                    // Call failure callback.
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }
        }, true, 10);
    }

    // Downloads next file.
    final void downloadNextFile(final FileType type, final int currentIndex, final List<UrlPathList> resources) {
        // Stops silently once the index reaches the end of the list. Each file is fetched without
        // waiting for the write, and NextFileCallback receives this helper, the type, the index
        // and the list.
        if (currentIndex >= resources.size()) {
            return;
        }

        downloadFile(type, resources.get(currentIndex).url, resources.get(currentIndex).path,
                new NextFileCallback(this, type, currentIndex, resources), false);
    }

    // Resolves and downloads file.
    private void resolveAndDownload(FileType type, String url, String path,
                                    SuccessFailureCallback callback, boolean waitForWrite, int timeoutSeconds) {
        // Return if url or path is NULL or empty.
        if (StringUtils.isNullOrEmpty(url) || StringUtils.isNullOrEmpty(path)) {
            // An empty url or path fails at once, with no network call.
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }

        // Splits at the last '/', so "a/b/c.mp3" gives directory "a/b" and fileName "c.mp3". A
        // trailing '/' leaves fileName empty and a leading or missing '/' leaves directory empty; both
        // are reported as failure below.
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        // Math.max keeps the end index at 0 when lastIndexOf returns -1.
        String directory = path.substring(0, Math.max(0, path.lastIndexOf('/')));

        // Return if fileName or directory is NULL or empty.
        if (StringUtils.isNullOrEmpty(fileName) || StringUtils.isNullOrEmpty(directory)) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }

        // Fetch the file.
        fetchFile(type, callback, url, directory, fileName, waitForWrite, timeoutSeconds);
    }

    // Stand-alone file download.
    private void fetchFile(FileType type, final SuccessFailureCallback callback, final String url,
                           final String directory, final String fileName, final boolean waitForWrite,
                           int timeoutSeconds) {
        // AUDIO_AUTO_HINT paths are taken as given, and every other type is resolved under
        // baseDirectory. The same rule applies to the existence check, the recheck after the
        // response and file creation.
        final boolean useBase = (type != FileType.AUDIO_AUTO_HINT);
        // An existing file counts as success with no network call, so files already on disk are
        // not downloaded or overwritten here.
        if (FileUtils.isFileExists((useBase ? baseDirectory : "") + directory + File.separator + fileName)) {
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }

        final Call<ResponseBody> call = ContentServerClientConfig.getGenericInterface().downloadFileWithDynamicUrl(url);

        // Cancel retrofit call after 'timeoutSeconds'.
        if (timeoutSeconds != -1) {
            // Handler() binds to the calling thread's Looper, so this method must run on a thread
            // that has one. The timer is skipped when timeoutSeconds is -1. Once fired, it cancels
            // the call unless the activity is closed; 10 seconds becomes a 10000 ms delay.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (screen.isActivityClosed()) {
                        return;
                    }

                    if (!call.isCanceled()) {
                        call.cancel();
                    }
                }
            }, timeoutSeconds * 1000);
        }

        // Start retrofit call.
        final long downloadStartTime = System.currentTimeMillis();
        CustomCallback<ResponseBody> customCallback = new CustomCallback<ResponseBody>() {
            @Override
            public void response(Call<ResponseBody> call, Response<ResponseBody> response) {
                // If the response is successful, write to the disk.
                if (response.isSuccessful() && response.body() != null) {
                    // Checked again because the file may have been created while this call was in
                    // flight.
                    if (FileUtils.isFileExists((useBase ? baseDirectory : "") + directory + File.separator + fileName)) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                        return;
                    }

                    // Create new file.
                    File file = FileUtils.createNewFile(((useBase ? baseDirectory : "") + directory), fileName);

                    // Call the callback if not asked to wait.
                    if (!waitForWrite) {
                        // Without waiting, success is reported before the body is written and the
                        // write result is ignored. Only this branch records download speed, using
                        // the written file's length.
                        if (callback != null) {
                            callback.onSuccess();
                        }

                        WriteUtils.writeResponseBodyToDisk(response.body(), file);
                        recordDownloadSpeed(downloadStartTime, file.length());

                    } else if (WriteUtils.writeResponseBodyToDisk(response.body(), file)) {

                        // We had been asked to wait for writing.
                        // Call the success callback if the write was success.
                        if (callback != null) {
                            // Waiting ties the outcome to writeResponseBodyToDisk's result, and no
                            // speed is recorded.
                            callback.onSuccess();
                        }

                    } else {
                        // Call the failure callback.
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                } else {
                    // Call the failure callback.
                    if (callback != null) {
                        callback.onFailure();
                    }
                }

                // Always cancel call when response arrives.
                if (!call.isCanceled()) {
                    // The call is cancelled after every response, so a timeout Runnable that fires
                    // later sees it as cancelled and skips its own cancel.
                    call.cancel();
                }
            }

            @Override
            public void failure(Call<ResponseBody> call, Throwable t) {
                // Call the failure callback.
                if (callback != null) {
                    callback.onFailure();
                }

                // Always cancel call when response arrives.
                if (!call.isCanceled()) {
                    call.cancel();
                }
            }
        };

        // Enqueue the call.
        call.enqueue(customCallback);
    }

    /**
     * Writes the whole array in one call, replacing any file at filePath. It returns false on an
     * IOException while opening or writing; a failure on close is ignored and the result stays
     * true.
     */
    public static boolean writeAudioBytesToDisk(byte[] body, String filePath) {
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(filePath);

            // Write the bytes over now.
            outputStream.write(body);

            // Make sure we're done.
            outputStream.flush();

            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Streams the body through a 4096-byte buffer until read returns -1, so the whole body is
     * never held in memory. The body, input and output are all closed in finally.
     */
    public static boolean writeAudioResponseBodyToDisk(ResponseBody body, String filePath) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        int offset = 0;

        try {
            byte[] buffer = new byte[4096];
            inputStream = body.byteStream();
            outputStream = new FileOutputStream(filePath);

            while ((offset = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, offset);
            }

            // Make sure we're done.
            outputStream.flush();
            return true;

        } catch (IOException ignored) {
            return false;

        } finally {
            try {
                if (body != null) {
                    body.close();
                }

                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ignored) {
                // A close failure here overrides the earlier return, so the method reports false
                // even after every byte was copied.
                return false;
            }
        }
    }

    // Downloads file (Single file).
    public void downloadFile(FileType type, String url, String path, SuccessFailureCallback callback, boolean waitForWrite) {
        // Makes a single attempt with no dialog and no retry, and -1 disables the cancel timer.
        resolveAndDownload(type, url, path, callback, waitForWrite, -1);
    }

    // Downloads file (Single file) with progress dialog.
    public void downloadFileWithProgress(String url, String path, FileType type, String audio, String question,
                                         String moduleId, String levelId, SuccessFailureCallback callback,
                                         boolean sampleBandwidth) {
        // maxRetryCount -1 with retryCount 1 fails the retry test, so this makes exactly one
        // attempt. That attempt shows a dialog, is logged to analytics and has the 10 second
        // timeout.
        downloadFileWithRetry(url, path, type, audio, question, moduleId, levelId, -1, 1,
                callback, true, sampleBandwidth);
    }

    // Downloads file (Single file) with NO progress dialog.
    public void downloadFileWithoutProgress(String url, String path, FileType type, String audio, String question,
                                            String moduleId, String levelId, int maxRetryCount, SuccessFailureCallback callback) {
        // Runs without a dialog, analytics or bandwidth sampling. The first attempt is numbered 1,
        // so a maxRetryCount of 1 or more is the total number of attempts allowed.
        downloadFileWithRetry(url, path, type, audio, question, moduleId, levelId, maxRetryCount, 1,
                callback, false, false);
    }

    // Downloads files (Multiple files).
    public void downloadFiles(final FileType type, final List<UrlPathList> resources) {
        // Return if 'resources' is empty.
        if (resources.isEmpty()) {
            // An empty list starts nothing. Otherwise downloads begin at index 0, and the one type
            // applies to every entry.
            return;
        }

        // Download first file.
        downloadNextFile(type, 0, resources);
    }
}
