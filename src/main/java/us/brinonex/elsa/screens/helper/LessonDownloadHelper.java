/*
 * Downloads a list of lessons one at a time, starting at index 0 and moving to the next only after
 * the previous one has been written or skipped. Each lesson comes either as a tgz archive
 * extracted into the given path, or as a single lesson.json when lazy JSON loading applies.
 * Failures are retried through retryOrFail, with the retry counter shared across lessons and reset
 * after each success. Progress ends in one DownloadCallBack call, or in an app-update redirect
 * when a link has expired. Start, success and failure of each attempt are sent to analytics.
 */
package us.brinonex.elsa.screens.helper;

import androidx.annotation.NonNull;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.api.content.server.client.ContentServerClientConfig;
import us.brinonex.elsa.api.content.server.client.ContentServerClientInterface;
import us.brinonex.elsa.api.content.server.model.LessonInfo;
import us.brinonex.elsa.config.AppDirectoryPath;
import us.brinonex.elsa.game.GameType;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.helper.LessonTracker;
import us.brinonex.elsa.retrofit.CustomCallback;
import us.brinonex.elsa.retrofit.RetrofitUtils;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.utils.ScreenTransitionUtils;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.DateUtils;
import us.brinonex.elsa.utils.FileUtils;
import us.brinonex.elsa.utils.NetworkUtils;
import us.brinonex.elsa.utils.StringUtils;
import us.brinonex.elsa.utils.WriteUtils;

public class LessonDownloadHelper {
    private final ScreenBase screen;
    private final DownloadCallBack callBack;
    private List<LessonInfo> lessons;
    private final ContentServerClientInterface contentServerInterface;
    /**
     * Attempts already failed for the current lesson; reset to zero after each successful write.
     */
    private int retryCount = 0;
    private final String extractPath;
    /**
     * Most recent request, checked by moveToNextLesson to stop the chain after cancellation.
     */
    private Call<ResponseBody> downloadCall;
    private int currentIndex;
    /**
     * Counts lessons finished so far, including null entries that were skipped, and is reported to
     * onFailure.
     */
    private int completedCount;
    private final String moduleId;
    private final boolean jsonDownloadAllowed;
    private final AnalyticsTracker analyticsTracker;

    public interface DownloadCallBack {
        void onSuccess();

        /**
         * completedCount is the number of lessons done before the failure; failedIndex is the list
         * position that gave up.
         */
        void onFailure(int completedCount, int failedIndex);
    }

    public LessonDownloadHelper(ScreenBase screen, @NonNull List<LessonInfo> lessons, String extractPath,
                                String moduleId, LessonDownloadHelper.DownloadCallBack callBack, ContentServerClientConfig.ProgressListener progressListener) {
        // This overload leaves jsonDownloadAllowed false, so lazy JSON loading stays possible when
        // the other conditions hold.
        this(screen, lessons, extractPath, moduleId, callBack,false, progressListener);
    }

    public LessonDownloadHelper(ScreenBase screen,
                                @NonNull List<LessonInfo> lessons,
                                String extractPath,
                                String moduleId,
                                LessonDownloadHelper.DownloadCallBack callBack,
                                boolean jsonDownloadAllowed,
                                ContentServerClientConfig.ProgressListener progressListener) {
        this.screen = screen;
        this.callBack = callBack;
        this.lessons = lessons;
        this.contentServerInterface = ContentServerClientConfig.getContentServerInterface(progressListener);
        this.extractPath = extractPath;
        this.moduleId = moduleId;
        this.jsonDownloadAllowed = jsonDownloadAllowed;
        this.analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
    }

    /**
     * Neither callback is called on this path; control goes to the content upgrade and home screen
     * instead.
     */
    private void showAppUpdateRequired() {
        // Show update app
        AlertUtils.showShortToast(screen.getResources().getString(R.string.updating_app));
        ScreenTransitionUtils.upgradeContentsAndMoveToHomeScreen(screen);
    }

    private void downloadLessonAt(final int index) {
        final LessonInfo lessonInfo = lessons.get(index);
        if (lessonInfo != null) {
            // Check download link expiration
            String downloadLink = lessonInfo.getDownloadLink();
            // A null or empty link also counts as expired.
            if (isLinkExpired(downloadLink)) {
                showAppUpdateRequired();
                return;
            }

            long startTime = System.currentTimeMillis();
            GameType gameType = lessonInfo.getGameType();
            FirebaseRemoteConfig firebaseRemoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);

            // JSON loading needs all of these: jsonDownloadAllowed false, a JSON link present, a
            // game type that supports it, and the remote flag on.
            final boolean jsonLoading = !jsonDownloadAllowed && !StringUtils.isNullOrEmpty(lessonInfo.getDownloadJsonLink()) && gameType != null && gameType.isJsonDownloadSupported() &&
                    firebaseRemoteConfig != null && firebaseRemoteConfig.getBoolean("flag_lazyloading_v1");

            if (GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) != null) {
                GlobalContext.get(GlobalContext.ANALYTICS_TRACKER).setUserProperty("abtest flag_lazyloading",
                        jsonLoading);
            }

            downloadCall = contentServerInterface.
                    downloadLesson(jsonLoading ? lessonInfo.getDownloadJsonLink() : downloadLink);

            // -1 as the time leaves Response Time out of the event.
            trackDownloadEvent(AnalyticsEvent.LESSON_DOWNLOAD_START, lessonInfo, "", -1);
            downloadCall.enqueue(new CustomCallback<ResponseBody>() {
                @Override
                public void response(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        trackDownloadEvent(AnalyticsEvent.LESSON_DOWNLOAD_SUCCESSFUL, lessonInfo, "", System.currentTimeMillis() - startTime);
                        // Extract
                        String lessonFileName = lessonInfo.getName();
                        String zipFileName = "lesson.json";
                        // JSON mode writes lesson.json under the app modules directory plus the
                        // lesson's resource path. Archive mode extracts name + ".tgz" into
                        // extractPath. The JSON file is created in both modes.
                        String outputPath = AppDirectoryPath.APP_MODULES_DIRECTORY_PATH + File.separator + lessonInfo.getResourcePath();
                        File jsonOutputFile = FileUtils.createNewFile(outputPath, zipFileName);
                        if (jsonLoading ? WriteUtils.writeResponseBodyToDisk(response.body(), jsonOutputFile) :
                                WriteUtils.writeAndExtractToDisc(response.body(), lessonFileName + ".tgz", extractPath)) {
                            // Success
                            LessonTracker.onLessonDownloaded(lessonInfo);
                            resetRetryCount();
                            moveToNextLesson();
                        } else {
                            // Retry or Fail
                            retryOrFail(index);
                        }
                    } else {
                        trackDownloadEvent(AnalyticsEvent.LESSON_DOWNLOAD_FAILED, lessonInfo, response.toString(), System.currentTimeMillis() - startTime);
                        retryOrFail(index);
                    }
                }

                @Override
                public void failure(Call<ResponseBody> call, Throwable t) {
                    trackDownloadEvent(AnalyticsEvent.LESSON_DOWNLOAD_FAILED, lessonInfo, call.isCanceled() ?
                            "USER CANCELLED REQUEST" : RetrofitUtils.getErrorMessageAmplitude(t), System.currentTimeMillis() - startTime);
                    // A cancelled request ends the chain through onSuccess and is not retried.
                    if (call.isCanceled()) {
                        if (callBack != null) {
                            callBack.onSuccess();
                        }
                    } else {
                        retryOrFail(index);
                    }
                }
            });
        } else {
            // A null entry is skipped as if it had completed.
            moveToNextLesson();
        }
    }

    /**
     * Builds the event parameters from the lesson, module, game type, network type and screen.
     * Reason and Response Time are added only when given.
     */
    private void trackDownloadEvent(AnalyticsEvent event, LessonInfo lessonInfo, String reason, long timeTaken) {
        // Lesson download event
        if(analyticsTracker != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("\u0633\u0637\u062d Id", lessonInfo.getLessonId());
            params.put("Module Id", moduleId);
            if (lessonInfo.getGameType() != null) {
                params.put("Game Type", lessonInfo.getGameType().getGameType().toLowerCase(Locale.ROOT));
            }
            params.put("Network Type", NetworkUtils.getNetworkType());
            params.put("Screen", screen.getScreenIdentifier());
            if(!StringUtils.isNullOrEmpty(reason)) {
                params.put("Reason", reason);
            }
            if(timeTaken != -1) {
                params.put("Response Time", timeTaken);
            }

            analyticsTracker.recordEventWithParams(event, params);
        }
    }

    /**
     * Takes the text after "Expires" up to the first "&" and lets DateUtils judge it. For
     * "...&Expires=123&Sig=x" it passes "123". Links without "Expires", or without both "=" and
     * "&" after it, count as not expired.
     */
    private static boolean isLinkExpired(String downloadLink) {
        if (StringUtils.isNullOrEmpty(downloadLink)) {
            return true;
        }

        if (downloadLink.contains("Expires")) {
            String expiresString = downloadLink.substring(downloadLink.indexOf("Expires"), downloadLink.length());
            if (StringUtils.isNullOrEmpty(expiresString) || !expiresString.contains("=") || !expiresString.contains("&")) {
                return false;
            }
            expiresString = expiresString.substring(expiresString.indexOf("=")+1,
                    expiresString.indexOf("&"));

            return DateUtils.isExpired(expiresString);
        }

        return false;
    }

    /**
     * Counts the finished lesson and then advances. When the screen has closed it cancels the
     * request and stops without any callback. After the last index it calls onSuccess, but only if
     * the screen is still open.
     */
    private void moveToNextLesson() {
        completedCount++;
        if (currentIndex < lessons.size() - 1) {
            currentIndex++;
            if (screen.isActivityClosed()) {
                if (downloadCall != null) {
                    downloadCall.cancel();
                }
                return;
            }

            if (downloadCall == null || !downloadCall.isCanceled()) {
                downloadLessonAt(currentIndex);
            }
        } else {
            if (callBack != null && !screen.isActivityClosed()) {
                callBack.onSuccess();
            }
        }
    }

    /**
     * Retries the same index while the error is retriable and the count is below 3. Failures 1 and
     * 2 retry, and the third calls onFailure.
     */
    private void retryOrFail(int index) {
        retryCount++;
        if (RetrofitUtils.isRetriableError(true) && retryCount < 3) {
            downloadLessonAt(index);
        } else {
            // Failure
            if (callBack != null) {
                callBack.onFailure(completedCount, index);
            }
        }
    }

    private void resetRetryCount() {
        retryCount = 0;
    }

    /**
     * Reads index 0 with no size check, so the list needs at least one entry.
     */
    public void downloadLessons() {
        downloadLessonAt(0);
    }
}
