/*
 * Downloads lesson content and launches lesson screens, all keyed on a lesson.json file under the
 * app modules directory. downloadLesson looks up one lesson's info, shows a progress dialog and
 * hands the work to LessonDownloadHelper. LessonDownloadCallback closes that dialog and then
 * reports success or offers a retry, and a retry calls downloadLesson again with the same
 * arguments. startLesson checks that the lesson is present, unlocked, typed and parseable. It then
 * binds the raw JSON in GlobalContext, picks a game screen by GameType and starts it for a result.
 * The short startLesson overloads and the two package-private entry points only fill in defaults
 * for the full startLesson.
 */
package us.brinonex.elsa.screens.level;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.JsonParseException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.api.content.server.client.ContentServerClientConfig;
import us.brinonex.elsa.api.content.server.model.LessonData;
import us.brinonex.elsa.api.content.server.model.LessonInfo;
import us.brinonex.elsa.config.AppDirectoryPath;
import us.brinonex.elsa.content.holder.ContentHolder;
import us.brinonex.elsa.content.holder.LocalLesson;
import us.brinonex.elsa.game.GameType;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.game.conversation.ConversationGameScreen;
import us.brinonex.elsa.screens.game.conversation.VideoConvoGameScreen;
import us.brinonex.elsa.screens.game.curriculum.CurriculumGameScreenV4;
import us.brinonex.elsa.screens.game.curriculum.WordStressGameScreen;
import us.brinonex.elsa.screens.game.ielts.IELTSGameScreen;
import us.brinonex.elsa.screens.game.intonation.IntonationGameScreenV3;
import us.brinonex.elsa.screens.game.listening.ListeningGameActivityScreen;
import us.brinonex.elsa.screens.helper.LessonDownloadHelper;
import us.brinonex.elsa.screens.helper.LessonSessionHandler;
import us.brinonex.elsa.screens.helper.SuccessFailureCallback;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.CustomProgressDialog;
import us.brinonex.elsa.utils.FileUtils;
import us.brinonex.elsa.utils.StringRWUtils;
import us.brinonex.elsa.utils.StringUtils;

public class LevelUtils {

    /**
     * Every source flag is passed as false, so recommendedBy is the only context this entry point
     * adds to the launch intent.
     */
    static void startLessonWithRecommendation(Activity activity, LocalLesson localLesson, String topicId, String
            freeStarLessonsPlayed, String freeStarLessonsRemaining, String recommendedBy) {

        startLesson(activity, localLesson, topicId, freeStarLessonsPlayed, freeStarLessonsRemaining, false,
                false, false, false, recommendedBy);
    }

    /**
     * The D0-initiative and coach flags are fixed to false; only the planet and explore flags and
     * recommendedBy come from the caller.
     */
    static void startLessonWithSource(Activity activity, LocalLesson localLesson, String topicId, String
            freeStarLessonsPlayed, String freeStarLessonsRemaining, boolean isFromPlanet, boolean isFromExplore,
                                      String recommendedBy) {

        startLesson(activity, localLesson, topicId, freeStarLessonsPlayed, freeStarLessonsRemaining, false,
                false, isFromPlanet, isFromExplore, recommendedBy);
    }

    /**
     * callback may be null, and every report to it is skipped in that case. If the content holder
     * or the lesson info is missing, it fails at once without showing any dialog. Otherwise
     * success or failure arrives later, through LessonDownloadCallback, after the download
     * finishes.
     */
    public static void downloadLesson(ScreenBase screenBase, String topicId, String moduleId, boolean isSubModuleLocked,
                                      SuccessFailureCallback callback) {
        ContentHolder contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);
        if (contentHolder == null) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }

        // Get the lesson info.
        List<LessonInfo> lessonInfoList = new ArrayList<>();
        // The lesson info is looked up by both topicId and moduleId, and the helper receives it
        // wrapped in a one-element list.
        LessonInfo lessonInfo = contentHolder.getLessonInfo(topicId, moduleId);
        if (lessonInfo == null) {
            // Fail if the lesson info can't be found
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }

        lessonInfoList.add(lessonInfo);
        // Files go into the module's own folder, for example <modules path>/m1 for moduleId "m1".
        // This is the same folder in which getLessonData later looks for lesson.json.
        String appDir = FileUtils.getDirectoryFile(AppDirectoryPath.APP_MODULES_DIRECTORY_PATH + "/" + moduleId,
                false).getAbsolutePath();

        // Show Loader.
        CustomProgressDialog dialog = AlertUtils.getCustomProgressDialog(screenBase, screenBase.getString(R.string
                .downloading_lesson));
        // The user cannot dismiss the loader; only LessonDownloadCallback closes it, in both
        // onSuccess and onFailure.
        dialog.setCancelable(false);
        dialog.show();

        // Start downloading the lesson.
        LessonDownloadHelper lessonDownloadHelper = new LessonDownloadHelper(screenBase, lessonInfoList, appDir,
                moduleId, new LessonDownloadCallback(dialog, callback, screenBase, topicId, moduleId,
                isSubModuleLocked), isSubModuleLocked, new ContentServerClientConfig.ProgressListener() {
            @Override
            public void update(long bytesRead, long contentLength, boolean done) {

            }
        });
        // The progress listener's update body is empty, so the dialog keeps its fixed
        // "downloading" text until the callback runs.
        lessonDownloadHelper.downloadLessons();
    }

    /**
     * Keeps every argument of the original downloadLesson call so that a retry can repeat that
     * call exactly, together with the dialog it must close.
     */
    static final class LessonDownloadCallback implements LessonDownloadHelper.DownloadCallBack {
        final CustomProgressDialog dialog;
        final SuccessFailureCallback callback;
        final ScreenBase base;
        final String topicId;
        final String moduleId;
        final boolean isSubModuleLocked;

        LessonDownloadCallback(CustomProgressDialog dialog, SuccessFailureCallback callback, ScreenBase base,
                               String topicId, String moduleId, boolean isSubModuleLocked) {
            this.dialog = dialog;
            this.callback = callback;
            this.base = base;
            this.topicId = topicId;
            this.moduleId = moduleId;
            this.isSubModuleLocked = isSubModuleLocked;
        }

        /**
         * errorType and downloadType are not read. The caller's callback is not told about the
         * failure here; it is held back until the user answers the retry prompt.
         */
        @Override
        public void onFailure(int errorType, int downloadType) {
            // Lesson downloading is failed.
            dialog.cancel();
            AlertUtils.showYesNoDialog(base, base.getResources().getString(R.string.download_failed_lesson),
                    base.getResources().getString(R.string.download_retry), new RetryDownloadListener(this));
        }

        /**
         * Closes the dialog before notifying the caller, so the caller's success handling runs
         * with the loader already gone.
         */
        @Override
        public void onSuccess() {
            dialog.cancel();

            if (callback != null) {
                callback.onSuccess();
            }
        }

        /**
         * Answers the retry prompt. Yes starts a new download, which brings a new dialog, helper
         * and callback. No reports the failure that onFailure held back.
         */
        static class RetryDownloadListener implements AlertUtils.YesNoCallBack {
            final LessonDownloadCallback owner;

            RetryDownloadListener(LessonDownloadCallback downloadCallback) {
                this.owner = downloadCallback;
            }

            /**
             * The same caller callback is passed on, so however many retries happen, the caller
             * hears only the outcome of the last attempt.
             */
            @Override
            public void onYesButtonPress() {
                downloadLesson(owner.base, owner.topicId, owner.moduleId, owner.isSubModuleLocked, owner
                        .callback);
            }

            @Override
            public void onNoButtonPress() {
                if (owner.callback != null) {
                    owner.callback.onFailure();
                }
            }
        }
    }

    /**
     * Returns null when lesson.json is missing, empty or malformed.
     */
    public static LessonData getLessonData(String moduleId) {
        // For moduleId "m1" this reads <modules path>/m1/lesson.json. Note that it uses moduleId,
        // while isLessonDownloadedFully and startLesson use the lesson's resource path.
        String myJsonPath = AppDirectoryPath.APP_MODULES_DIRECTORY_PATH + "/" + moduleId + "/lesson.json";
        if (StringUtils.isNullOrEmpty(myJsonPath)) {
            return null;
        }

        File myJson = new File(myJsonPath);
        if (myJson.exists()) {
            String data = StringRWUtils.readJsonString(myJson.getAbsolutePath());
            if (!StringUtils.isNullOrEmpty(data)) {
                try {
                    // Only JsonParseException is caught. Gson also returns null for empty or
                    // literal-null JSON, and that null passes through as the documented
                    // "malformed" result.
                    return GsonFactory.get().fromJson(data, LessonData.class);
                } catch (JsonParseException e) {
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Only checks that lesson.json exists under the lesson's resource path; the file's content is
     * not read or validated.
     */
    public static boolean isLessonDownloadedFully(LocalLesson localLesson) {
        String myJsonPath = AppDirectoryPath.APP_MODULES_DIRECTORY_PATH + "/" + localLesson.getResourcePath() + "/" +
                "lesson.json";
        File myJson = new File(myJsonPath);
        return myJson.exists();
    }

    /**
     * Every failed check shows a toast and returns before anything is bound in GlobalContext or
     * any activity starts. The null test comes first so that isUnlocked is never called on a
     * missing lesson.
     */
    public static void startLesson(Activity activity, LocalLesson localLesson, String topicId, String
            freeStarLessonsPlayed, String freeStarLessonsRemaining, boolean isFromD0Initiative, boolean isFromCoach,
                                   boolean isFromPlanet, boolean isFromExplore, String recommendedBy) {
        // If the lesson is missing or locked, can't start the lesson.
        if (localLesson == null || !localLesson.isUnlocked()) {
            AlertUtils.showToast(activity.getString(R.string.game_fail_to_start_lesson));
            return;
        }

        // A lesson whose game type is unknown gets its own "not supported" message rather than the
        // generic start failure.
        if (localLesson.getGameType() == null) {
            AlertUtils.showToast(activity.getString(R.string.lesson_not_supported_try_later));
            return;
        }

        // Read the lesson content.
        String lessonJsonPath = AppDirectoryPath.APP_MODULES_DIRECTORY_PATH + "/" + localLesson.getResourcePath() + "/" +
                "lesson.json";
        File lessonJsonFile = new File(lessonJsonPath);
        // These are the same lesson.json steps as getLessonData, but they use the resource path
        // and give the user a toast at each failure point.
        if (!lessonJsonFile.exists()) {
            AlertUtils.showToast(activity.getString(R.string.game_fail_to_start_lesson));
            return;
        }
        String lessonJson = StringRWUtils.readJsonString(lessonJsonFile.getAbsolutePath());
        if (StringUtils.isNullOrEmpty(lessonJson)) {
            AlertUtils.showToast(activity.getString(R.string.game_fail_to_start_lesson));
            return;
        }
        LessonData lessonData;
        try {
            // fromJson can either throw or return null, so both outcomes end at the single null
            // check below.
            lessonData = GsonFactory.get().fromJson(lessonJson, LessonData.class);
        } catch (JsonParseException e) {
            lessonData = null;
        }
        if (lessonData == null) {
            AlertUtils.showToast(activity.getString(R.string.game_fail_to_start_lesson));
            return;
        }

        AnalyticsTracker analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);

        GameType gameType = localLesson.getGameType();
        boolean isIeltsGame = gameType == GameType.IELTS;
        boolean isConversationGame = gameType == GameType.CONVERSATION || gameType == GameType.CONVERSATION_LINKAGE;
        boolean isVideoConversationGame = gameType == GameType.VIDEO_CONVERSATION;
        boolean isListeningGame = gameType == GameType.LISTEN_TEXT2AUDIO || gameType == GameType.LISTEN_AUDIO2TEXT;

        Class cls;

        FirebaseRemoteConfig firebaseRemoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        // Defaults to true when remote config is not registered in GlobalContext. Here the value
        // is only recorded as an analytics user property, and only when a tracker is present.
        boolean enableSensyResponse = true;
        if (firebaseRemoteConfig != null) {
            enableSensyResponse = firebaseRemoteConfig.getBoolean("flag_rotate_feedback");
        }

        if (analyticsTracker != null) {
            analyticsTracker.setUserProperty("abtest flag_rotate_feedback", enableSensyResponse);
        }

        FirebaseRemoteConfig lessonConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        // Defaults to false without remote config. It matters only for conversation games, where
        // it adds the play-selected extra further down.
        boolean hideLessonLevelIntroConversation = lessonConfig == null ? false :
                lessonConfig.getBoolean("flag_hide_level_intro");

        boolean isSentenceStressQuiz = gameType == GameType.SENTENCE_STRESS;
        boolean isWordStressQuiz = gameType == GameType.WORD_STRESS;

        // Pass the lesson data to next screen.
        GlobalContext.bind(GlobalContext.LESSON_DATA_HOLDER, lessonJson);

        // The first match wins. CONVERSATION_LINKAGE shares the conversation screen, and any type
        // not listed, including ordinary curriculum types, falls through to
        // CurriculumGameScreenV4.
        if (isIeltsGame) {
            cls = IELTSGameScreen.class;
        } else if (isVideoConversationGame) {
            cls = VideoConvoGameScreen.class;
        } else if (isListeningGame) {
            cls = ListeningGameActivityScreen.class;
        } else if (isConversationGame) {
            cls = ConversationGameScreen.class;
        } else if (isSentenceStressQuiz) {
            cls = IntonationGameScreenV3.class;
        } else if (isWordStressQuiz) {
            cls = WordStressGameScreen.class;
        } else {
            cls = CurriculumGameScreenV4.class;
        }

        // The intent is built from the application context, but it is started from the activity so
        // that the result returns to it.
        Intent lessonIntent = new Intent(activity.getApplicationContext(), cls);
        lessonIntent.putExtra("module.id.key", localLesson.getModuleId());
        lessonIntent.putExtra("lesson.id.key", localLesson.getLessonId());
        lessonIntent.putExtra("order.id.key", localLesson.getOrder());
        lessonIntent.putExtra("theme.id.key", topicId);
        lessonIntent.putExtra("resource.path", localLesson.getResourcePath());
        lessonIntent.putExtra("lesson.difficulty.key", localLesson.getDifficultyLevel());
        lessonIntent.putExtra("is.from.d0.initiative", isFromD0Initiative);
        lessonIntent.putExtra("is.from.coach", isFromCoach);
        lessonIntent.putExtra("is.from.planet", isFromPlanet);
        lessonIntent.putExtra("is.from.explore", isFromExplore);
        lessonIntent.putExtra("recommended.by", recommendedBy);
        // This topic id comes from the content holder's mapping of the module. It is separate from
        // the caller's topicId, which goes in under theme.id.key.
        String topicIdFromModule = GlobalContext.get(GlobalContext.CONTENT_HOLDER).getTopicIdFromModuleId(localLesson
                .getModuleId());
        lessonIntent.putExtra("topic.id.key", topicIdFromModule);

        // Empty strings are skipped. For example, the short overloads pass "", so neither
        // "percentage" nor "level" appears in their intents.
        if (!StringUtils.isNullOrEmpty(freeStarLessonsPlayed)) {
            lessonIntent.putExtra("percentage", freeStarLessonsPlayed);
        }
        if (!StringUtils.isNullOrEmpty(freeStarLessonsRemaining)) {
            lessonIntent.putExtra("level", freeStarLessonsRemaining);
        }

        // Both conditions are needed: with the flag on but a listening game, for example, no extra
        // is added.
        if (hideLessonLevelIntroConversation && isConversationGame) {
            lessonIntent.putExtra("is.convo.game.play.selected", true);
        }

        // The JSON was bound in GlobalContext before this call, so the new screen can read it when
        // it starts. The result comes back to this activity's onActivityResult with request code
        // 20, and the session handler is marked as started only after the launch call.
        activity.startActivityForResult(lessonIntent, 20);
        LessonSessionHandler.onStart();
    }

    /**
     * Both free-star strings are empty, the coach, planet and explore flags are false, and
     * recommendedBy is null.
     */
    public static void startLesson(Activity activity, LocalLesson localLesson, String topicId, boolean
            isFromD0Insiative) {
        startLesson(activity, localLesson, topicId, "", "", isFromD0Insiative, false, false, false, null);
    }

    /**
     * Same defaults as the overload above, except that the caller sets the coach flag.
     */
    public static void startLesson(Activity activity, LocalLesson localLesson, String topicId, boolean
            isFromD0Insiative, boolean isFromCoach) {
        startLesson(activity, localLesson, topicId, "", "", isFromD0Insiative, isFromCoach, false, false, null);
    }
}
