/*
 * Downloads one file from a URL into directory/fileName through Retrofit, retrying failed attempts
 * and reporting the outcome through a SuccessFailureCallback. startDownloading clears the cancel
 * flag and starts at attempt 1. Each unsuccessful response or failed write starts the next attempt
 * from inside the callback. cancelDownload stops the chain through the shared canceled flag and
 * the current downloadCall.
 */
package us.brinonex.elsa.screens.game.helper;

import java.io.File;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import us.brinonex.elsa.api.content.server.client.ContentServerClientConfig;
import us.brinonex.elsa.api.content.server.client.ContentServerClientInterface;
import us.brinonex.elsa.screens.helper.SuccessFailureCallback;
import us.brinonex.elsa.utils.FileUtils;
import us.brinonex.elsa.utils.NetworkUtils;
import us.brinonex.elsa.utils.StringUtils;

public class AutoHintDLHelper {
    /**
     * Checked at the start of every attempt and in onResponse; once it is set, the next attempt
     * reports onFailure instead of sending a request.
     */
    private boolean canceled = false;
    private final String url;
    private final String fileName;
    private final String directory;
    private final SuccessFailureCallback callback;
    private Call<ResponseBody> downloadCall;

    public AutoHintDLHelper(String downloadLink, String fileName,
                            String directory, SuccessFailureCallback callback) {
        this.url = downloadLink;
        this.fileName = fileName;
        this.directory = directory;
        this.callback = callback;
    }

    /**
     * Attempts numbered 1 to 10 send requests, and the call with retryCount 11 reports failure, so
     * at most ten requests are made; a null or empty URL fails at once.
     */
    private void downloadWithRetry(final int retryCount, final ContentServerClientInterface client) {
        if (canceled || retryCount > 10 ||
                StringUtils.isNullOrEmpty(url)) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }

        // Replaced on each attempt so that cancelDownload always targets the newest request.
        downloadCall = client.downloadFileWithDynamicUrl(url);
        downloadCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                // A response that arrives after cancelling is not written; it goes to
                // downloadWithRetry, which sees the flag and reports onFailure.
                if (response.isSuccessful() && !canceled) {
                    final boolean fileDownloadSuccessful = FileDLHelper.writeAudioResponseBodyToDisk(response.body(),
                            FileUtils.createNewFile(directory, fileName).getAbsolutePath());
                    // Success needs both a true result from the write and an existing directory;
                    // anything else requests the whole file again.
                    if (fileDownloadSuccessful && new File(directory).exists()) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        downloadWithRetry(retryCount + 1, client);
                    }
                } else {
                    downloadWithRetry(retryCount + 1, client);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // When the network is down the download is canceled instead of retried, and
                // onFailure is reported. A call that was itself canceled stops without a
                // retry.
                if (NetworkUtils.isNetworkAvailable(false)) {
                    if (!call.isCanceled()) {
                        downloadWithRetry(retryCount + 1, client);
                    }
                } else {
                    cancelDownload();
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }
        });
    }

    public void cancelDownload() {
        // Before the first request downloadCall is null, so nothing happens and the flag stays
        // false.
        if (downloadCall != null && !downloadCall.isCanceled() && !canceled) {
            downloadCall.cancel();
            canceled = true;
        }
    }

    /**
     * Calling this again after a cancel restarts the attempt count at 1.
     */
    public void startDownloading() {
        canceled = false;
        ContentServerClientInterface client = ContentServerClientConfig
                .getContentServerInterfaceTimeOut(5);
        downloadWithRetry(1, client);
    }
}
