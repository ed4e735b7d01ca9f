/*
 * Static helpers that drive onboarding. They unpack the bundled onboarding.zip, read onboarding
 * settings from Firebase Remote Config, and walk the user through up to three game lessons kept in
 * per-order folders. startOnBoardingGames stores the chosen language and seeds an
 * OnBoardingUserStatus at order 1, then calls showNextOnBoardingGame. That method reads the stored
 * order and opens CurriculumLevelIntroScreen for it, and once the order is above 3 it sends the
 * native score and shows CongratulationActivity. onSkipped sends the same upgrade but opens
 * TrialActivity instead. All progress state lives in the Preference bound in GlobalContext.
 */
package us.brinonex.elsa.screens.onboarding;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.api.content.server.model.LessonData;
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.client.UserServerClientInterface;
import us.brinonex.elsa.api.user.server.model.post.AccountUpgradeBody;
import us.brinonex.elsa.api.user.server.model.receive.AccountUpgradeResult;
import us.brinonex.elsa.config.AppDirectoryPath;
import us.brinonex.elsa.content.holder.LessonModule;
import us.brinonex.elsa.firebase.model.NotificationTime;
import us.brinonex.elsa.firebase.model.OnBoardingContent;
import us.brinonex.elsa.firebase.model.OnBoardingVersionModel;
import us.brinonex.elsa.global.AssetManager;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.prefs.model.OnBoardingUserStatus;
import us.brinonex.elsa.retrofit.CustomCallback;
import us.brinonex.elsa.screens.game.curriculum.CurriculumLevelIntroScreen;
import us.brinonex.elsa.user.UserProfile;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.FileUtils;
import us.brinonex.elsa.utils.ListUtils;
import us.brinonex.elsa.utils.LocaleHelper;
import us.brinonex.elsa.utils.StringRWUtils;
import us.brinonex.elsa.utils.StringUtils;

public class OnBoardingHandler {

    public static final String ON_BOARDING_V4_LESSON_TITLE = "Welcome Lesson";
    private static final String onBoardingDirectory = AppDirectoryPath.ON_BOARDING_DIRECTORY + "/";
    public static final String ON_BOARDING_V4_RESOURCE_PATH = onBoardingDirectory + "sound_game_v4/";

    /**
     * Maps game order 1 to 3 to its lesson folder. It is built once when the class loads, and any
     * other key returns null.
     */
    private static final Map<Integer, String> gameDirectories = buildGameDirectories();

    /**
     * Lesson id passed to the intro screen for each order, matching the folder names in
     * gameDirectories. For example, order 2 gives "stress_game", and any order outside 1 to 3
     * gives the empty string.
     */
    private static String getLessonIdForOrder(int orderId) {
        switch (orderId) {
            case 1: {
                return "listening_game";
            }

            case 2: {
                return "stress_game";
            }

            case 3: {
                return "sound_game";
            }

            default:
                return "";
        }
    }

    /**
     * The annotation silences the Android lint suggestion to use SparseArray for an Integer-keyed
     * map.
     */
    @SuppressLint("UseSparseArrays")
    private static Map<Integer, String> buildGameDirectories() {
        Map<Integer, String> resultMap = new HashMap<>();
        resultMap.put(3, onBoardingDirectory + "sound_game/");
        resultMap.put(2, onBoardingDirectory + "stress_game/");
        resultMap.put(1, onBoardingDirectory + "listening_game/");
        return resultMap;
    }

    /**
     * Sends only the native score, the native language and a true flag; every other body field is
     * null. The profile is saved in both the failure and the response callback, so the onboarding
     * result is stored locally whether or not the request succeeds. Because the call is queued,
     * that save happens after this method returns.
     */
    private static void upgradeAccount(Activity activity, final float nativeScore,
                                       final String nativeLanguage) {
        UserServerClientInterface userServer = UserServerClientConfig.getUserServerInterface();
        final Preference preference = new Preference(activity);
        AccountUpgradeBody upgradeBody = new AccountUpgradeBody(null, null,
                null, null, nativeScore, nativeLanguage, true,
                null, null, null, null, null, null, null);
        Call<AccountUpgradeResult> call = userServer.accountUpgradeCall(upgradeBody);
        call.enqueue(new CustomCallback<AccountUpgradeResult>() {
            @Override
            public void failure(Call<AccountUpgradeResult> call, Throwable t) {
                saveOnBoardingResult(preference, nativeScore, nativeLanguage);
            }

            @Override
            public void response(Call<AccountUpgradeResult> call, Response<AccountUpgradeResult> response) {
                saveOnBoardingResult(preference, nativeScore, nativeLanguage);
            }
        });
    }

    /**
     * Expects getUserProfile to return a profile. It writes the language and score and marks
     * onboarding finished in one update.
     */
    private static void saveOnBoardingResult(Preference preference, float nativeScore,
                                             String nativeLanguage) {
        UserProfile profile = preference.getUserProfile();
        profile.setNativeLanguage(nativeLanguage);
        profile.setNativeScore(nativeScore);
        profile.setFinishOnboard(true);
        preference.updateUserProfile(profile);

    }

    /**
     * Unpacks the bundled onboarding.zip asset into the onboarding directory that the lesson
     * lookups below read from.
     */
    public static void extractOnBoardingLessons(Context context) {
        File destination = FileUtils.getDirectoryFile(AppDirectoryPath.ON_BOARDING_DIRECTORY, true);
        new AssetManager(context).extractAssetZipFile("onboarding.zip", destination);
    }

    /**
     * Returns null when the flag_onboarding value is null or empty, and otherwise the parsed
     * model. isNewLessonContinue, isOnBoardingV4 and isSkipRegister all turn that null into false.
     */
    public static OnBoardingVersionModel getFirebaseOnBoarding() {
        String onBoardingVersion = getOnBoardingFirebaseJson();
        if (StringUtils.isNullOrEmpty(onBoardingVersion)) {
            return null;
        }

        return (OnBoardingVersionModel) GsonFactory.fromJson(onBoardingVersion, OnBoardingVersionModel.class);
    }

    public static NotificationTime getNotificationTime() {
        String notificationTime = getNotificationTimeJson();
        if (StringUtils.isNullOrEmpty(notificationTime)) {
            // A missing or empty remote value falls back to the same literal JSON used when no
            // Remote Config is bound.
            notificationTime = "{\"value\":2100,\"random\":5}";
        }

        Object notificationTimeModel = GsonFactory.fromJson("notification_time", notificationTime, NotificationTime.class);
        // The instanceof check turns any result that is not a NotificationTime, including null,
        // into null.
        return notificationTimeModel instanceof NotificationTime ? (NotificationTime) notificationTimeModel : null;
    }

    public static String getNotificationTimeJson() {
        // Without a bound Remote Config instance, a literal JSON default is returned instead of
        // reading notification_time.
        FirebaseRemoteConfig firebaseRemoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        return firebaseRemoteConfig != null ? firebaseRemoteConfig.getString("notification_time") : "{\"value\":2100,\"random\":5}";
    }

    /**
     * Returns the first content entry whose language equals the current app language from
     * LocaleHelper. If there is no config, no context or no list, or nothing matches, the bundled
     * default from OnBoardingContent.Companion is returned.
     */
    public static OnBoardingContent getOnBoardingContent() {
        OnBoardingVersionModel onBoardingObject = getFirebaseOnBoarding();
        Context context = GlobalContext.getContext();
        if (onBoardingObject != null && context != null) {
            String language = LocaleHelper.getLanguage(context);
            if (!ListUtils.isNullOrEmpty(onBoardingObject.getContent())) {
                for (OnBoardingContent content : onBoardingObject.getContent()) {
                    if (content != null && content.getLanguage().equals(language)) {
                        return content;
                    }
                }
            }
        }

        return OnBoardingContent.Companion.getOnBoardingContentDefault();
    }

    public static String getOnBoardingFirebaseJson() {
        FirebaseRemoteConfig firebaseRemoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        // Without Remote Config, the fallback JSON names version 4.2.
        return firebaseRemoteConfig != null ? firebaseRemoteConfig.getString("flag_onboarding") : "{\"version\":\"4.2\"}";
    }

    /**
     * Reports V4 only when the remote version string equals V4's exactly. Any other value,
     * including a missing or unparsable config, reports V4_2.
     */
    public static String getOnBoardingVersion() {
        return isOnBoardingV4() ? OnBoardingVersion.V4.getVersion() : OnBoardingVersion.V4_2.getVersion();
    }

    public static boolean isNewLessonContinue() {
        OnBoardingVersionModel onBoardingVersion = getFirebaseOnBoarding();
        return onBoardingVersion != null && onBoardingVersion.getNewLessonContinue();
    }

    /**
     * Availability is judged only by the order-3 sound_game lesson.json; the listening and stress
     * folders are not checked.
     */
    public static boolean isOnBoardingLessonsAvailable() {
        return new File(onBoardingDirectory + "sound_game/lesson.json").exists();
    }

    public static boolean isOnBoardingV4() {
        OnBoardingVersionModel onBoardingVersion = getFirebaseOnBoarding();
        return onBoardingVersion != null && StringUtils.equals(onBoardingVersion.getVersion(), OnBoardingVersion.V4.getVersion());
    }

    public static boolean isSkipRegister() {
        OnBoardingVersionModel onBoardingVersion = getFirebaseOnBoarding();
        return onBoardingVersion != null && onBoardingVersion.getSkipRegister();
    }

    /**
     * Passes an empty default, so a status with no language stays without one.
     */
    public static void onSkipped(Activity activity) {
        onSkipped(activity, "");
    }

    /**
     * Fills in the language from languageDefault only when none is stored, sends the score and
     * language, records the skip and saves the status. TrialActivity then opens with skip.register
     * taken from remote config. Without a Preference nothing is sent or saved, but TrialActivity
     * still opens. The calling activity is not finished.
     */
    public static void onSkipped(Activity activity, String languageDefault) {
        Preference preference = GlobalContext.get(GlobalContext.PREFS);
        if (preference != null) {
            OnBoardingUserStatus userStatus = preference.getOnBoardingUserStatus();
            if (StringUtils.isNullOrEmpty(userStatus.getNativeLanguage())) {
                // No language chosen yet, so fall back to the given default
                userStatus.setNativeLanguage(languageDefault);
            }

            // The values are read before userStatus.onSkip runs, so whatever onSkip changes does
            // not reach this request.
            upgradeAccount(activity, userStatus.getNativeSpeakerPercentage(), userStatus.getNativeLanguage());
            userStatus.onSkip();
            preference.setOnBoardingUserStatus(userStatus);
        }

        Intent intent = new Intent(activity, TrialActivity.class);
        intent.putExtra("skip.register", isSkipRegister());
        activity.startActivity(intent);
    }

    /**
     * Called for each game step and does nothing when no Preference is bound. For order 1 to 3 it
     * loads that folder's lesson.json and returns silently if the file is missing.
     */
    public static void showNextOnBoardingGame(Activity activity) {
        Preference preference = GlobalContext.get(GlobalContext.PREFS);
        if (preference == null) {
            return;
        }

        AnalyticsTracker tracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        OnBoardingUserStatus userStatus = preference.getOnBoardingUserStatus();
        int order = userStatus.getCurrentOrderId();
        // An order of 4 or more means all three games are done. The score is sent, the finish
        // event is recorded, and CongratulationActivity replaces the caller with
        // sign.in.screen.key set to false.
        if (order > 3) {
            upgradeAccount(activity, userStatus.getNativeSpeakerPercentage(), userStatus.getNativeLanguage());
            if (tracker != null) {
                tracker.recordEvent(AnalyticsEvent.FINISH_ON_BOARDING_GAME);
            }

            Intent intent = new Intent(activity, CongratulationActivity.class);
            intent.putExtra("sign.in.screen.key", false);
            activity.startActivity(intent);
            activity.finish();
            return;
        }

        File lessonJsonFile = new File(gameDirectories.get(order) + "lesson.json");
        if (!lessonJsonFile.exists()) {
            return;
        }

        // The JSON is parsed only to check it. The raw text, not the parsed object, is bound into
        // LESSON_DATA_HOLDER. The start event is recorded before that check, so it is logged even
        // when parsing yields null.
        String lessonJsonData = StringRWUtils.readJsonString(lessonJsonFile.getAbsolutePath());
        LessonData lessonData = GsonFactory.get().fromJson(lessonJsonData, LessonData.class);
        if (tracker != null) {
            tracker.recordOnBoardingGameStartEvent(order);
        }

        if (lessonData != null) {
            GlobalContext.bind(GlobalContext.LESSON_DATA_HOLDER, lessonJsonData);
            Intent intent = new Intent(activity, CurriculumLevelIntroScreen.class);
            intent.putExtra("module.id.key", LessonModule.ONBOARDING.getModule());
            // With an unchanged status, the current order equals order. For example, order 2 sends
            // lesson id "stress_game" and the stress_game folder as resource.path.
            intent.putExtra("lesson.id.key", getLessonIdForOrder(userStatus.getCurrentOrderId()));
            intent.putExtra("is.onboarding.game.order.id", order);
            intent.putExtra("resource.path", lessonJsonFile.getParentFile().getAbsolutePath());
            intent.putExtra("show.skip.lesson.option", true);
            // Unlike the completion branch, this one leaves the calling activity open.
            activity.startActivity(intent);
        } else {
            AlertUtils.showToast(activity.getString(R.string.failed_to_start_onboarding_game));
        }

    }

    /**
     * Writes the language into the stored profile, using a dummy profile when none exists. A fresh
     * status is created only when the stored one has no native language, so a resumed onboarding
     * keeps its order.
     */
    public static void startOnBoardingGames(Activity activity, String selectedLanguage) {
        Preference preference = GlobalContext.get(GlobalContext.PREFS);
        if (preference != null) {
            AnalyticsTracker tracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
            if (tracker != null) {
                tracker.recordEvent(AnalyticsEvent.START_ON_BOARDING_GAME);
            }

            UserProfile userProfile = preference.getUserProfile();
            if (userProfile == null) {
                userProfile = UserProfile.getDummyProfile("");
            }

            userProfile.setNativeLanguage(selectedLanguage);
            preference.updateUserProfile(userProfile);

            OnBoardingUserStatus userStatus = preference.getOnBoardingUserStatus();
            if (StringUtils.isNullOrEmpty(userStatus.getNativeLanguage())) {
                // A new status starts at order 1, the listening game, with -1.0 as the score until
                // games are played.
                userStatus = new OnBoardingUserStatus(1, selectedLanguage,
                        -1.0F,
                        false, false);
                preference.setOnBoardingUserStatus(userStatus);
            }
        }

        // Runs even when no Preference is bound; showNextOnBoardingGame then returns at once.
        showNextOnBoardingGame(activity);
    }
}
