/*
 * Supports a home screen by starting level-list, lesson and upgrade screens, reading JSON and
 * boolean flags from Firebase Remote Config, and managing an unlock popup and a survey popup.
 * Popups are kept in fields so later calls can check whether they are showing or cancel them. A
 * per-user "Key1" status in preferences controls the automatic unlock prompt. updateKey1Status
 * turns it on when it was never checked or when at least two days have passed since the stored
 * time. An automatic prompt with empty heading and message turns it off again and stamps the
 * current time. Preferences, content, config and analytics all come from GlobalContext on each
 * call, and each of these may be null.
 */
package us.brinonex.elsa.screens.helper;

import android.content.Intent;
import android.os.Handler;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.List;

import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.api.content.server.model.Module;
import us.brinonex.elsa.content.holder.ContentHolder;
import us.brinonex.elsa.content.holder.LocalLesson;
import us.brinonex.elsa.firebase.model.HomeScreenVisualChange;
import us.brinonex.elsa.firebase.model.Medal;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.global.RunTimeConfig;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.prefs.model.Key1Status;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.dialogs.PopupConfirmUnlockPro;
import us.brinonex.elsa.screens.dialogs.SurveyPopupHandler;
import us.brinonex.elsa.screens.iap.SubscriptionUtils;
import us.brinonex.elsa.screens.iap.UnlockElsaProScreen;
import us.brinonex.elsa.screens.level.LevelsScreenActivity;
import us.brinonex.elsa.user.UserProfileType;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.CustomProgressDialog;
import us.brinonex.elsa.utils.DateUtils;
import us.brinonex.elsa.utils.ListUtils;
import us.brinonex.elsa.utils.StringUtils;

public class HomeScreenHelper {
    private CustomProgressDialog progressDialog;
    /**
     * Last unlock popup built by showUnlockPopup; kept so isExpiredAlertDisplayed and
     * cancelPopupConfirmUnlockPro can reach it.
     */
    private PopupConfirmUnlockPro unlockPopup;
    /**
     * Set only when a survey is actually shown by checkForSurvey, so isSurveyPopupShowing reflects
     * the visible survey.
     */
    private SurveyPopupHandler surveyPopup;
    private ScreenBase screen;
    private AnalyticsTracker analyticsTracker;

    public HomeScreenHelper(ScreenBase screen) {
        this.screen = screen;
        this.analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
    }

    /**
     * Stores a disabled status stamped with now; updateKey1Status keeps it disabled until
     * DateUtils reports two or more days passed since this time.
     */
    private void resetKey1Status() {
        Preference preference = GlobalContext.get(GlobalContext.PREFS);
        if (preference == null) {
            return;
        }
        preference.setHomeScreenKey1Status(new Key1Status(false, System.currentTimeMillis()));
    }

    private void showUnlockPopup(String heading,
                                 String message,
                                 String source,
                                 PopupConfirmUnlockPro.ButtonPressListener buttonPressListener) {
        unlockPopup = new PopupConfirmUnlockPro(screen, analyticsTracker, screen.getScreenIdentifier(), buttonPressListener, PopupConfirmUnlockPro.TYPE.NORMAL);
        unlockPopup.showKey1ConfirmUnlockPro(heading, message, source);

        // Only the automatic prompt, which checkForSurvey calls with empty heading and message,
        // restarts the Key1 wait; a prompt with its own text leaves the status alone.
        if (StringUtils.isNullOrEmpty(heading) && StringUtils.isNullOrEmpty(message)) {
            resetKey1Status();
        }
    }

    /**
     * Passes the ids of the modules, in list order, to the level list; a null or empty list starts
     * nothing, and the topics flag is added only when true.
     */
    private void openModulesInLevelList(List<Module> modules, boolean fromTopics) {
        if (!ListUtils.isNullOrEmpty(modules)) {
            ArrayList<String> moduleIds = new ArrayList<>();
            for (Module module : modules) {
                moduleIds.add(module.getModuleId());
            }

            Intent levelsIntent = new Intent(screen, LevelsScreenActivity.class);

            if(fromTopics) {
                levelsIntent.putExtra("is.from.topics", true);
            }

            levelsIntent.putStringArrayListExtra("modules.array.key", moduleIds);
            screen.startActivity(levelsIntent);
        }
    }

    /**
     * Returns null when the JSON is empty or when GsonFactory yields anything that is not a
     * HomeScreenVisualChange, null included, since instanceof is false for null.
     */
    public static HomeScreenVisualChange getHomeScreenVisualChange() {
        String json = getVisualChangeJson();
        if (StringUtils.isNullOrEmpty(json)) {
            return null;
        }

        Object obj = GsonFactory.fromJson("flag_visualchange1", json, HomeScreenVisualChange.class);
        if (obj instanceof HomeScreenVisualChange) {
            return (HomeScreenVisualChange) obj;
        } else {
            return null;
        }
    }

    /**
     * The literal JSON is used only when no remote config object is registered; when one exists
     * its string is returned as is, and an empty value makes getHomeScreenVisualChange return
     * null.
     */
    public static String getVisualChangeJson() {
        FirebaseRemoteConfig firebaseRemoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        return firebaseRemoteConfig != null
                ? firebaseRemoteConfig.getString("flag_visualchange1")
                : "{\"astronaut\":false,\"nextlesson\":false,\"footer\":true,\"reverse\":false,\"lessonlist\":false}";

    }

    /**
     * Reads the module and lesson ids from the extras of the intent that launched the screen. It
     * returns false, showing nothing, if content or either item is missing. Otherwise it shows a
     * loading dialog, schedules the lesson to open after 1000 ms and returns true at once. The
     * lesson's unlocked state becomes the direct-start flag.
     */
    public boolean canStartLesson() {
        String thirdCardLessonId = screen.getIntent().getStringExtra("lesson.id.key");
        String moduleId = screen.getIntent().getStringExtra("module.id.key");

        ContentHolder contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);
        if (contentHolder == null) {
            return false;
        }

        final LocalLesson nextLesson = contentHolder.getLessonFromId(moduleId, thirdCardLessonId);
        final Module nextModule = contentHolder.getModuleFromId(moduleId);

        if (nextLesson == null || nextModule == null) {
            return false;
        }

        progressDialog = AlertUtils.getCustomProgressDialog(screen, "Loading Lesson...");
        progressDialog.show();
        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // thread that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delay can outlive the screen; returning here keeps a closed screen from
                // starting the level list.
                if (screen.isActivityClosed()) {
                    return;
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                openLevelListScreenAndLesson(nextModule, nextLesson, nextLesson.isUnlocked(), "");
            }
        }, 1000);
        return true;
    }

    public void cancelPopupConfirmUnlockPro() {
        if (unlockPopup != null) {
            // Clearing the field after cancel makes isExpiredAlertDisplayed false until a new
            // popup is built.
            unlockPopup.cancel();
            unlockPopup = null;
        }
    }

    public void cancelSurveyPopup() {
        if (surveyPopup != null) {
            surveyPopup.cancel();
            surveyPopup = null;
        }
    }

    /**
     * A new survey handler replaces the stored one only when it shows its popup. A survey takes priority. The
     * expiry prompt is only considered when no survey can be shown and no unlock popup is already
     * visible.
     */
    public void checkForSurvey(String fromScreen) {
        // A fresh handler is built on every call, and it is dropped if it cannot show or if a
        // survey is already on screen.
        SurveyPopupHandler newSurveyPopup = new SurveyPopupHandler(screen, analyticsTracker);

        if (newSurveyPopup.canShowSurvey()) {
            if (!isSurveyPopupShowing()) {
                surveyPopup = newSurveyPopup;
                surveyPopup.showSurveyPopup();
            }
        } else {
            if (!isExpiredAlertDisplayed()) {
                checkSubscriptionsExpired("","" , fromScreen, null);
            }
        }
    }

    /**
     * Guest users and pro subscribers never get the prompt. A non-empty heading always shows it.
     * An empty heading shows it only when Key1 is enabled and the run-time config says the expire
     * alert has not been shown. For example, checkForSurvey passes "" and so depends on Key1. The
     * message is not part of the test.
     */
    public void checkSubscriptionsExpired(String heading,
                                          String message,
                                          String source, PopupConfirmUnlockPro.ButtonPressListener buttonPressListener) {

        Preference preference = GlobalContext.get(GlobalContext.PREFS);
        if (preference == null || preference.getUserProfile() == null) {
            return;
        }

        UserProfileType userType = preference.getUserProfile().getUserType();
        if (userType == UserProfileType.GUEST_USER || SubscriptionUtils.isElsaPro()) {
            return;
        }

        RunTimeConfig runTimeConfig = GlobalContext.get(GlobalContext.RUN_TIME_CONFIG);
        if (!StringUtils.isNullOrEmpty(heading) || (isKey1Enabled() && runTimeConfig != null && !runTimeConfig.isExpireAlertDialogShown())) {
            showUnlockPopup(heading, message, source, buttonPressListener);
        }
    }

    /**
     * Parses the medal JSON in the same way as getHomeScreenVisualChange, giving null for empty
     * input or a non-Medal result.
     */
    public Medal getMedal() {
        String json = getMedalJson();
        if (StringUtils.isNullOrEmpty(json)) {
            return null;
        }

        Object obj = GsonFactory.fromJson("flag_medals", json, Medal.class);
        if (obj instanceof Medal) {
            return (Medal) obj;
        } else {
            return null;
        }
    }

    public String getMedalJson() {
        FirebaseRemoteConfig firebaseRemoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        // The fallback holds three score thresholds, 70, 80 and 100, each with an empty image.
        return firebaseRemoteConfig != null
                ? firebaseRemoteConfig.getString("flag_medals")
                : "{\"new_design\":true,\"medals\":[{\"max_score\":\"70\",\"img\":\"\"},{\"max_score\":\"80\",\"img\":\"\"},{\"max_score\":\"100\",\"img\":\"\"}]}";
    }

    /**
     * The planet id is looked up as a theme id; empty ids or missing content do nothing.
     */
    public void gotoPlanet(String planetId) {
        if(StringUtils.isNullOrEmpty(planetId)) {
            return;
        }

        ContentHolder contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);
        if (contentHolder == null) {
            return;
        }
        openModulesInLevelList(contentHolder.getModulesFromThemeId(planetId), false);
    }

    public void gotoTopic(String topicId) {
        if(StringUtils.isNullOrEmpty(topicId)) {
            return;
        }

        ContentHolder contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);
        if (contentHolder == null) {
            return;
        }
        // Same path as gotoPlanet, but looks up by topic and marks the level list as opened from
        // topics.
        openModulesInLevelList(contentHolder.getModulesFromTopicId(topicId), true);
    }

    public void gotoUnlockElsaProScreen() {
        gotoUnlockElsaProScreen("Elsa Home Screen");
    }

    public void gotoUnlockElsaProScreen(String fromScreen) {
        // Pro users are not sent to the upgrade screen; the no-argument overload passes "Elsa Home
        // Screen" as the source.
        if (screen == null || SubscriptionUtils.isElsaPro()) {
            return;
        }

        Intent i = new Intent(screen, UnlockElsaProScreen.class);
        i.putExtra("from.screen", fromScreen);
        screen.startActivity(i);
    }

    public boolean isExpiredAlertDisplayed() {
        return unlockPopup != null && unlockPopup.isShowing();
    }

    /**
     * Uses the same conditions as the empty-heading branch of checkSubscriptionsExpired, so it
     * tells whether that branch would show the prompt; the two must stay in sync.
     */
    public boolean isKey1Active() {
        Preference preference = GlobalContext.get(GlobalContext.PREFS);
        if (preference == null || preference.getUserProfile() == null) {
            return false;
        }

        UserProfileType userType = preference.getUserProfile().getUserType();
        if (userType == UserProfileType.GUEST_USER || SubscriptionUtils.isElsaPro()) {
            return false;
        }

        RunTimeConfig runTimeConfig = GlobalContext.get(GlobalContext.RUN_TIME_CONFIG);
        return isKey1Enabled() && runTimeConfig != null && !runTimeConfig.isExpireAlertDialogShown();
    }

    public boolean isKey1Enabled() {
        Preference preference = GlobalContext.get(GlobalContext.PREFS);
        // The stored Key1 status is dereferenced directly once preferences exist.
        return (preference != null && preference.getHomeScreenKey1Status().getEnabled());
    }

    public boolean isSurveyPopupShowing() {
        return surveyPopup != null && surveyPopup.isShowing();
    }

    /**
     * False when remote config is missing; otherwise the remote boolean decides.
     */
    public boolean launchCoachTab() {
        FirebaseRemoteConfig firebaseRemoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        return firebaseRemoteConfig != null
                && firebaseRemoteConfig.getBoolean("flag_launch_coach_tab");
    }

    public void openLevelListScreenAndLesson(Module module, LocalLesson lesson, boolean directStart) {
        // A request code of -1 makes startActivityForResult behave like startActivity, so no
        // result comes back to the screen.
        openLevelListScreenAndLesson(module, lesson, directStart, -1, "");
    }

    /**
     * Does nothing if either argument is null. The intent carries direct start, theme, lesson and
     * module ids. recommendedBy is added only when non-empty.
     */
    public void openLevelListScreenAndLesson(Module module, LocalLesson lesson, boolean directStart, int requestCode, String recommendedBy) {
        if (module == null || lesson == null) {
            return;
        }

        // Open level list screen with the given lesson.
        Intent levelListIntent = new Intent(screen, LevelsScreenActivity.class);
        levelListIntent.putExtra("start.lesson.directly", directStart);
        levelListIntent.putExtra("theme.id.key", module.getThemeId());
        levelListIntent.putExtra("lesson.id.key", lesson.getLessonId());
        levelListIntent.putExtra("module.id.key", module.getModuleId());

        if (!StringUtils.isNullOrEmpty(recommendedBy)) {
            levelListIntent.putExtra("recommended.by", recommendedBy);
        }

        // Add module ID to the intent.
        ArrayList<String> moduleIds = new ArrayList<>();
        // The modules list holds only this lesson's module, so the level list is limited to it.
        moduleIds.add(module.getModuleId());
        levelListIntent.putStringArrayListExtra("modules.array.key", moduleIds);
        screen.startActivityForResult(levelListIntent, requestCode);
    }

    public void openLevelListScreenAndLesson(Module module, LocalLesson lesson, boolean directStart, String recommendedBy) {
        openLevelListScreenAndLesson(module, lesson, directStart,-1, recommendedBy);
    }

    /**
     * The module is looked up from the lesson's own module id, and both branches open with direct
     * start on. A locked lesson first triggers a content download. In that case the screen opens
     * only on success, and only if the module is still found.
     */
    public void openLevelListScreenAndLesson(LocalLesson nextLesson) {
        ContentHolder contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);
        if (contentHolder == null || nextLesson == null) {
            return;
        }

        if (!nextLesson.isUnlocked()) {
            ContentDownloadHelper contentDownloadHelper = new ContentDownloadHelper(screen);
            contentDownloadHelper.downloadContent(true);
            contentDownloadHelper.setResult(new ContentDownloadHelper.ContentDownloadCallBack() {
                @Override
                public void onSuccess() {
                    Module moduleToOpen = contentHolder.getModuleFromId(nextLesson.getModuleId());

                    if (moduleToOpen != null) {
                        HomeScreenHelper.this.openLevelListScreenAndLesson(moduleToOpen, nextLesson, true, "");
                    }
                }

                @Override
                public void onFailure(String title, String message) {
                }
            });
        } else {
            Module moduleToOpen = contentHolder.getModuleFromId(nextLesson.getModuleId());

            if (moduleToOpen != null) {
                HomeScreenHelper.this.openLevelListScreenAndLesson(moduleToOpen, nextLesson, true,"");
            }
        }
    }

    /**
     * Leaves guests and pro users untouched. The stored checked time is kept and only the enabled
     * flag changes. A time of 0, never checked, enables Key1. Otherwise 1 day passed gives
     * disabled, and 2 or more give enabled.
     */
    public void updateKey1Status() {
        Preference preference = GlobalContext.get(GlobalContext.PREFS);
        if (preference == null || preference.getUserProfile() == null) {
            return;
        }

        if (preference.getUserProfile().getUserType() == UserProfileType.GUEST_USER) {
            return;
        }

        if (SubscriptionUtils.isElsaPro()) {
            return;
        }

        Key1Status key1Status = preference.getHomeScreenKey1Status();
        long checkedDayMillis = key1Status.getCheckedDayMillis();

        if (checkedDayMillis == 0) {
            key1Status.setEnabled(true);
        } else {
            long passedDays = DateUtils.getDaysPassed(checkedDayMillis, System.currentTimeMillis());
            boolean enabled = (passedDays >= 2);
            key1Status.setEnabled(enabled);
        }

        preference.setHomeScreenKey1Status(key1Status);
    }
}
