/*
 * Persists the app's user profile, settings, progress data and one-off screen flags in a single
 * encrypted key-value store. Most values are model objects turned into JSON with one shared Gson
 * instance and saved as strings under fixed keys; simple flags and numbers use the store's typed
 * put and get calls. The constructor builds the store, wipes its file once if the IS_SECURED
 * marker is not set, creates the Gson instance, hands the same store and Gson to ContentPrefs and
 * WordListDataPrefsHandler, and then runs a one-time profile migration. Each setter opens its own
 * editor and calls apply, so writes are asynchronous and never grouped. Getters differ on missing
 * data: some return null, some an empty list, some a default object, and only a few catch
 * malformed JSON.
 */
package us.brinonex.elsa.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.securepreferences.SecurePreferences;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import us.brinonex.elsa.BuildConfig;
import us.brinonex.elsa.api.user.server.model.receive.LevelPoints;
import us.brinonex.elsa.api.user.server.model.receive.ProgressImprovementResult;
import us.brinonex.elsa.api.user.server.model.receive.StatisticsResult;
import us.brinonex.elsa.api.user.server.model.receive.purchase.ProductDetails;
import us.brinonex.elsa.api.user.server.model.receive.purchase.Subscription;
import us.brinonex.elsa.api.user.server.model.receive.referral.ReferralInfo;
import us.brinonex.elsa.api.user.server.model.receive.state.UserState;
import us.brinonex.elsa.branch.BranchGotoInfo;
import us.brinonex.elsa.config.DeviceConfig;
import us.brinonex.elsa.game.AssessmentGameResultEntry;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.notification.NotificationInterval;
import us.brinonex.elsa.prefs.helper.WordListDataPrefsHandler;
import us.brinonex.elsa.prefs.model.BranchReferralDLInfo;
import us.brinonex.elsa.prefs.model.CoachStatus;
import us.brinonex.elsa.prefs.model.CoachV3Status;
import us.brinonex.elsa.prefs.model.DictionaryPaywallTracker;
import us.brinonex.elsa.prefs.model.FTUED0D7Status;
import us.brinonex.elsa.prefs.model.FireStoreData;
import us.brinonex.elsa.prefs.model.FirebaseNotificationPayloadTracker;
import us.brinonex.elsa.prefs.model.FreeTrialStatus;
import us.brinonex.elsa.prefs.model.HandPointerTracker;
import us.brinonex.elsa.prefs.model.HomeScreenSortedThemeInfo;
import us.brinonex.elsa.prefs.model.InviteFriendReferralStatus;
import us.brinonex.elsa.prefs.model.Key1Status;
import us.brinonex.elsa.prefs.model.LessonSessionDataHolder;
import us.brinonex.elsa.prefs.model.LessonTimeTracker;
import us.brinonex.elsa.prefs.model.OnBoardingUserStatus;
import us.brinonex.elsa.prefs.model.OneTimeOfferTracker;
import us.brinonex.elsa.prefs.model.ReferredUserAcceptanceStatus;
import us.brinonex.elsa.prefs.model.SignUpShowStatus;
import us.brinonex.elsa.prefs.model.StoreRatingPopupStatus;
import us.brinonex.elsa.prefs.model.WordBankDataFetchStaus;
import us.brinonex.elsa.score.model.GlobalScoreModel;
import us.brinonex.elsa.screens.home.coach.CoachHelper;
import us.brinonex.elsa.screens.settings.VolumeType;
import us.brinonex.elsa.tutorial.ModuleTutorialHolder;
import us.brinonex.elsa.user.FacebookUserProfile;
import us.brinonex.elsa.user.UserLevelInfo;
import us.brinonex.elsa.user.UserProfile;
import us.brinonex.elsa.user.UserSessionInfo;
import us.brinonex.elsa.utils.StringUtils;

public class Preference {
    /**
     * Storage keys for each entry. Changing a string orphans data saved under the old one. All of
     * them share one store with ContentPrefs, WordListDataPrefsHandler and whatever keys callers
     * pass to setStagURL, so a new key must not collide with those.
     */
    private static final String USER_PROFILE_KEY = "user.profile.prefs.key";
    private static final String ADAPTIVENESS_KEY = "adaptiveness.prefs.key";
    private static final String NOTIFICATION_INTERVAL_KEY = "notification.interval.prefs.key";
    private static final String NOTIFICATION_TIME_KEY = "notification.time.prefs.key";
    private static final String NOTIFICATION_TIME_HOUR_KEY = "notification.time.hour.prefs.key";
    private static final String NOTIFICATION_TIME_MINUTE_KEY = "notification.time.minute.prefs.key";
    private static final String MOTHER_TONGUE_KEY = "mother.tongue";
    private static final String IS_FACEBOOK_PROFILE_ACTIVE_KEY = "is.facebook.profile.active";
    private static final String ASK_ELSA_GAME_TUTORIALS_HOLDER_KEY = "ask.elsa.tutorials.holder.key";
    /**
     * Unlike the other keys this one is public, so code outside the class can address the stored
     * user state entry by name.
     */
    public static final String USER_STATE_KEY = "user.state.key.v2";
    private static final String STATISTICS_RESULT_KEY = "statistics.result.holder";
    private static final String LEVEL_POINTS_KEY = "level.points.key";
    private static final String PROGRESS_IMPROVEMENT_RESULT_KEY = "progress.improvement.result.holder";
    private static final String PRODUCT_LIST_KEY = "purchase.product.list";
    /**
     * The string here is distinct from the literal key used by getToolTipShown and
     * setToolTipShown, which only shares its prefix, so the two entries never overwrite each
     * other.
     */
    private static final String LAST_PLAYED_GAME_TYPE_KEY = "ftuev4_tooltip.prefs.key";
    private static final String PAYWALL_TRACKER_KEY = "dictionary.paywall.tracker";
    private static final String USER_SESSION_KEY = "user.session.prefs.key";
    private static final String STORE_RATING_POPUP_STATUS_KEY = "store.rating.popup.status";
    private static final String FIXED_ASSESSMENT_ENTRY_KEY = "assessment.game.result.entries";
    private static final String REFERRED_USER_ACCEPTANCE_STATUS_KEY = "referred.user.acceptance.status";
    private static final String STAR_RATING_FEEDBACK = "star.ratting.feedback";
    private static final String ONBOARDING_USER_STATUS = "on.boarding.user.status";
    private static final String PAID_REFERRAL_POPUP_STATUS_KEY = "paid.referral.popup.status";
    private static final String KEY1_POPUP_STATUS_STORAGE_PERMISSION_KEY = "key1.popup.status.storage.permission";
    private static final String SHARED_CUSTOM_LIST_ID_KEY = "shared.custom.list.id";
    private static final String USER_INFO_TRACKER_KEY = "user.info.tracker";
    private static final String USER_INFO_TRACKER_VALUES_KEY = "user.info.tracker.values";
    private static final String KEY1_PROFILE_INDEX_KEY = "key1.profile.index";
    private static final String LAST_PLAYED_THEME_ID_KEY = "last.played.theme.id";
    private static final String HOME_SCREEN_SORTED_THEME_INFO_KEY = "home.screen.sorted.theme.info";
    private static final String KEY1_STATUS_KEY = "home.screen.key1.status";
    private static final String BRANCH_ASSESSMENT_ID_KEY = "branch.assessment.id";
    private static final String BRANCH_REFERRAL_DL_TRACKER_KEY = "referral.branch.dl.tracker";
    private static final String IS_RESET_APP_TO_UPDATE_LANGUAGE_KEY = "is.reset.app.to.update.language";
    private static final String REFERRAL_API_INFO_TRACKER_KEY = "referral.api.info.tracker";
    private static final String GENERIC_IDS_PATCHED = "generic.ids.patched";
    private static final String LESSONS_TRACKER_KEY = "lessons.tracker";
    private static final String FREE_TRIAL_STATUS_KEY = "free.trial.status";
    private static final String USER_REGISTRATION_NOTIFICATIONS_ACTIVE = "is.user.registration.notifications.active";
    private static final String IS_FRESH_INSTALL_KEY = "is.fresh.install";
    private static final String SIGNUP_SHOW_STATUS_KEY = "signup.show.status";
    private static final String ONE_TIME_OFFER_KEY = "one.time.offer.tracker";
    private static final String BUCKET_DATA_FETCHER = "bucket.data.fetcher";
    private static final String ON_BOARDING_STRICTNESS_SWITCH = "user.profile.switch.strictness.state";
    private static final String PROFILE_PIC_FETCHED = "is.profile.pic.fetched";
    private static final String ASSESSMENT_TEST_STARTED = "is.assessment.test.started";
    private static final String FIRESTORE_DATA_KEY = "firestore.data.key";
    private static final String HAS_USER_SUBMITTED_PHONE_NUMBER_KEY = "has.user.submitted.phone.number";
    private static final String IS_ZOOM_MODE = "zoom_conversation_mode";
    private static final String ZOOM_TOOL_TIP_ZOOM_MODE = "zoom_tool_tip_zoom_mode";
    private static final String ZOOM_TOOL_TIP_ZOOM_NON_MODE = "zoom_tool_tip_zoom_non_mode";
    private static final String IS_FRESH_INSTALL_NOTIFICATIONS_ACTIVE = "is.fresh.install.notifications.active";
    private static final String HAND_POINTER_TRACKER_KEY = "hand.pointer.tracker";
    private static final String PHONE_DEFINED_VOLUME_KEY = "phone.defined.volume.key";
    private static final String LEARNING_COMMITMENT_KEY = "learning.commitment";
    private static final String AUTO_LOGOUT_MESSAGE_KEY = "auto.logout.message.show";
    private static final String LESSSON_SESSION_DATA_HOLDER_KEY = "lesson.session.data.holder";
    private static final String REGULAR_FEEDBACK_MODE = "regular_feedback_mode";
    private static final String FTUED0_D7STATUS_KEY = "ftue.d0.d7.status";
    private static final String BRANCH_GOTO_INFO_KEY = "goto.branch.info";
    private static final String AUDIO_AUTO_PLAY_FOR_HINTS_KEY = "audio.auto.play.for.hints.key";
    private static final String MODULE_TUTORIAL_HOLDER_KEY = "module.lesson.tutorials.holder.key";
    private static final String AVAILABLE_SUBSCRIPTIONS_KEY = "available.subscriptions";
    private static final String SELF_DECLARED_PROFICIENCY = "self.declared.proficiency";
    private static final String SAVED_LEARNING_COMMITMENT_KEY = "saved.learning.commitment";
    private static final String SHOW_UPGRADE_PLAN_KEY = "show.upgrade.plan";
    private static final String INVITE_FRIEND_REFERRAL_STATUS_KEY = "invite.friend.referral.status";
    private static final String FIREBASE_NOTIFICATION_PAYLOAD_TRACKER_KEY = "firebase.notification.payload.tracker";
    private static final String IS_INTONATION_TUTORIAL_SHOWN_KEY = "is.intonation.tutorial.shown";
    private static final String IS_LINKAGE_TUTORIAL_SHOWN_KEY = "is.linkage.tutorial.shown";
    private static final String SHOW_SONTUNG_INTRO_KEY = "show.sontung.intro";
    private static final String PENTAGON_INTRODUCTION_POPUP_KEY = "pentagon.introduction.popup";
    private static final String ENABLE_TODAY_LESSON_POPUP_KEY = "enable.today.lesson.popup";
    private static final String ADVERTISING_ID_FIREBASE_TOKEN_PATH_KEY = "advertising.id.firebase.token.path.status";
    /**
     * Marker written by the constructor right after the one-time wipe. As long as it does not read
     * as true, every new Preference clears the whole file again.
     */
    private static final String IS_SECURED = "is.prefs.secured";
    private static final String IS_WEEKLY_CHALLENGE_POPUP_SHOWN = "is.weekly.challenge.popup.shown";
    private static final String FIREBASE_REMOTE_CONFIG_KEYS_UPDATED_TIME = "firebase.remote.config.keys.updated.time";
    private static final String VIDEO_CONVERSATION_POPUP_STATUS_KEY = "video.conversation.popup.status";
    private static final String VIP_EVENT_POPUP_SHOWN_STATUS_KEY = "vip.event.popup.shown.status";
    private static final String WORD_BANK_ALERT_KEY = "word.bank.alert.key";
    private static final String COACH_STATUS_KEY = "coach.status";
    private static final String COACH_V3_STATUS_KEY = "coach.v3.status";
    private static final String GLOBAL_SCORE_HOLDER_KEY = "global.score.holder";
    private static final String LEARNING_PURPOSE_KEY = "learning.purpose";
    /**
     * The encrypted store returned by getSecurePrefernces. Every accessor here and both helper
     * objects read and write through this one instance.
     */
    private final SharedPreferences prefs;
    private final WordListDataPrefsHandler wordListDataPrefsHandler;
    /**
     * One plain Gson instance with default settings, used for all JSON in this class except
     * getProgressImprovementResult, which goes through GsonFactory instead. It is also shared with
     * ContentPrefs.
     */
    private final Gson gson;
    private final ContentPrefs contentPrefs;

    /**
     * The order of steps matters: the store must exist before the secured check, the wipe must
     * finish before the marker flags are written, and gson must be assigned before
     * mergeUserProfile runs, because that path serialises through it.
     */
    public Preference(Context context) {
        prefs = getSecurePrefernces(context);

        // A missing marker and a stored false both take this branch, because getBoolean falls back
        // to false.
        if (!prefs.getBoolean(IS_SECURED, false)) {
            boolean isEncryptedPrefInitializedAfterKeyStoreChange = false;
            // Only on API 28 and later, where the store is keyed with the device id, a marker that
            // exists but does not read as true is treated as a sign that the earlier data could no
            // longer be read. For example, a present key whose value reads back false sets the
            // flag to true here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && prefs.contains(IS_SECURED)) {
                isEncryptedPrefInitializedAfterKeyStoreChange = true;
            }

            //If prefs are not secured, reset all the preferences.
            // Later store a boolean to specify prefs are secured.
            clearPrefs(context);
            prefs.edit().putBoolean(IS_SECURED, true).apply();
            // This saves the key-change result from above, so showAutoLogoutMessage returns true
            // only after a wipe caused by an unreadable marker. onAutoLogoutMessageShown later
            // resets it to false.
            prefs.edit().putBoolean(AUTO_LOGOUT_MESSAGE_KEY, isEncryptedPrefInitializedAfterKeyStoreChange).apply();
        }

        gson = new Gson();
        // ContentPrefs and WordListDataPrefsHandler receive the same store, and ContentPrefs also
        // the same Gson, so their entries live in the same encrypted file as the keys above.
        contentPrefs = new ContentPrefs(prefs, gson);
        wordListDataPrefsHandler = new WordListDataPrefsHandler(prefs);
        // Runs on each construction until mergeUserProfile stores its completion flag; after that
        // the migration is skipped.
        if (!isUserProfileMerged()) {
            mergeUserProfile();
        }
    }

    /**
     * Clears the file named BuildConfig.PREFS_NAME, the same name passed to both SecurePreferences
     * constructors. Mode 0 is the platform's private mode.
     */
    private void clearPrefs(Context context) {
        context.getSharedPreferences(BuildConfig.PREFS_NAME, 0)
                .edit()
                .clear()
                .apply();
    }

    private boolean isFacebookProfileActive() {
        return prefs.getBoolean(IS_FACEBOOK_PROFILE_ACTIVE_KEY, false);
    }

    /**
     * Uses a literal key that is not among the constants, so any rename must change it here and in
     * mergeUserProfile together.
     */
    private boolean isUserProfileMerged() {
        return prefs.getBoolean("is.user.profile.merged", false);
    }

    /**
     * Reads whatever JSON sits under USER_PROFILE_KEY as a FacebookUserProfile. If anything is
     * stored, it re-saves it through updateUserProfile. Because the object is then a
     * FacebookUserProfile, that call also sets IS_FACEBOOK_PROFILE_ACTIVE_KEY to true. With
     * nothing stored, only the merged flag is written.
     */
    private void mergeUserProfile() {
        FacebookUserProfile facebookUserProfile = getFacebookUserProfile();

        if (facebookUserProfile != null) {
            //If facebook user is logged in, store it as a user profile.
            updateUserProfile(facebookUserProfile);
        }

        prefs.edit().putBoolean("is.user.profile.merged", true).apply();
    }

    /**
     * On API 28 and later the store is created with DeviceConfig.getDeviceId as the salt argument
     * and 10000 key-derivation iterations. Older versions use the library's constructor without a
     * salt, so the two paths derive different keys for the same file name.
     */
    public static SecurePreferences getSecurePrefernces(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return new SecurePreferences(context, BuildConfig.PREFS_SECRET_KEY, DeviceConfig.getDeviceId(context), BuildConfig.PREFS_NAME, 10000);
        }

        return new SecurePreferences(context, BuildConfig.PREFS_SECRET_KEY, BuildConfig.PREFS_NAME);
    }

    /**
     * Exposes the raw store. Writes made through it bypass the JSON handling and defaults of the
     * typed accessors here.
     */
    public SharedPreferences getPrefs() {
        return prefs;
    }

    public ContentPrefs getContentPrefs() {
        return contentPrefs;
    }

    public WordListDataPrefsHandler getWordListDataPrefsHandler() {
        return wordListDataPrefsHandler;
    }

    /**
     * Makes two separate apply calls, one for the JSON and one for the subtype flag, so
     * getUserProfile relies on both having been written. A plain UserProfile stores false and a
     * FacebookUserProfile stores true.
     */
    public void updateUserProfile(UserProfile userProfile) {
        //Update user profile
        prefs.edit().putString(USER_PROFILE_KEY, gson.toJson(userProfile)).apply();
        //Store whether the user profile is of FB user or not
        prefs.edit().putBoolean(IS_FACEBOOK_PROFILE_ACTIVE_KEY, userProfile instanceof FacebookUserProfile).apply();
    }

    /**
     * The subtype flag picks the target class. With the flag true, the same JSON is rebuilt as a
     * FacebookUserProfile. With nothing stored, Gson gets null and returns null, so callers must
     * handle a missing profile.
     */
    public UserProfile getUserProfile() {
        String userProfileGson = prefs.getString(USER_PROFILE_KEY, null);
        return gson.fromJson(userProfileGson, isFacebookProfileActive() ? FacebookUserProfile.class : UserProfile.class);
    }

    /**
     * Ignores the subtype flag and always parses as FacebookUserProfile, which is how
     * mergeUserProfile can read a profile saved as either type.
     */
    public FacebookUserProfile getFacebookUserProfile() {
        String userProfileGson = prefs.getString(USER_PROFILE_KEY, null);
        return gson.fromJson(userProfileGson, FacebookUserProfile.class);
    }

    public void setUserSessionInfo(UserSessionInfo info) {
        prefs.edit().putString(USER_SESSION_KEY, gson.toJson(info)).apply();
    }

    /**
     * Never returns null for a missing entry: it builds UserSessionInfo(false, "", "", 0L)
     * instead. The default is not saved.
     */
    public UserSessionInfo getUserSessionInfo() {
        UserSessionInfo info;
        String sessionInfoGson = prefs.getString(USER_SESSION_KEY, null);

        if (sessionInfoGson != null) {
            info = gson.fromJson(sessionInfoGson, UserSessionInfo.class);
        } else {
            info = new UserSessionInfo(false, "", "", 0L);
        }

        return info;
    }

    /**
     * A null interval is stored as an empty string, which getNotificationInterval maps back to
     * null, so clearing round-trips.
     */
    public void updateNotificationInterval(NotificationInterval interval) {
        prefs.edit().putString(NOTIFICATION_INTERVAL_KEY, interval == null ? "" : interval.getInterval()).apply();
    }

    /**
     * Returns null for both a missing and an empty entry. Otherwise it rebuilds the value through
     * NotificationInterval.fromInterval from the stored interval string.
     */
    public NotificationInterval getNotificationInterval() {
        String interval = prefs.getString(NOTIFICATION_INTERVAL_KEY, null);
        return !StringUtils.isNullOrEmpty(interval) ? NotificationInterval.fromInterval(interval) : null;
    }

    public void updateNotificationTime(String time) {
        prefs.edit().putString(NOTIFICATION_TIME_KEY, time).apply();
    }

    /**
     * "9 PM" covers both a missing key and a stored empty or null string, so callers always get
     * text.
     */
    public String getNotificationTime() {
        String time = prefs.getString(NOTIFICATION_TIME_KEY, "9 PM");
        return StringUtils.isNullOrEmpty(time) ? "9 PM" : time;
    }

    public void updateNotificationTimeHour(int time) {
        prefs.edit().putInt(NOTIFICATION_TIME_HOUR_KEY, time).apply();
    }

    /**
     * The default 21 together with the minute default of 0 gives 21:00, which matches the "9 PM"
     * default of getNotificationTime.
     */
    public int getNotificationTimeHour() {
        return prefs.getInt(NOTIFICATION_TIME_HOUR_KEY, 21);
    }

    public void updateNotificationTimeMinute(int time) {
        prefs.edit().putInt(NOTIFICATION_TIME_MINUTE_KEY, time).apply();
    }

    public int getNotificationTimeMinute() {
        return prefs.getInt(NOTIFICATION_TIME_MINUTE_KEY, 0);
    }

    public void updateAdaptiveness(String adaptiveness) {
        prefs.edit().putString(ADAPTIVENESS_KEY, adaptiveness).apply();
    }

    /**
     * Falls back to the fixed literal when nothing is stored. The setter accepts any string,
     * including null, without checks.
     */
    public String getAdaptiveness() {
        return prefs.getString(ADAPTIVENESS_KEY, "آسان");
    }

    public void saveMotherTongue(String motherTongue) {
        prefs.edit().putString(MOTHER_TONGUE_KEY, motherTongue).apply();
    }

    public String getMotherTongue() {
        return prefs.getString(MOTHER_TONGUE_KEY, "");
    }

    public void updateUserState(UserState userState) {
        prefs.edit().putString(USER_STATE_KEY, gson.toJson(userState)).apply();
    }

    /**
     * Returns null when nothing is stored. Malformed JSON is not caught and surfaces from Gson as
     * JsonSyntaxException.
     */
    public UserState getUserState() {
        String userStateGson = prefs.getString(USER_STATE_KEY, null);

        if (userStateGson != null) {
            return gson.fromJson(userStateGson, UserState.class);
        }

        return null;
    }

    public boolean isAudioAutoPlayForHints() {
        return prefs.getBoolean(AUDIO_AUTO_PLAY_FOR_HINTS_KEY, false);
    }

    public void updateAudioAutoPlayForHints(boolean isAutoPlay) {
        prefs.edit().putBoolean(AUDIO_AUTO_PLAY_FOR_HINTS_KEY, isAutoPlay).apply();
    }

    public void updateStatisticsResult(StatisticsResult result) {
        prefs.edit().putString(STATISTICS_RESULT_KEY, gson.toJson(result)).apply();
    }

    /**
     * The TypeToken here is for a non-generic class, so it behaves like passing
     * StatisticsResult.class. A missing entry yields null, and malformed JSON throws.
     */
    public StatisticsResult getStatisctics() {
        Type type = new TypeToken<StatisticsResult>(){}.getType();
        String statisticsGson = prefs.getString(STATISTICS_RESULT_KEY, null);

        return gson.fromJson(statisticsGson, type);
    }

    public void updateLevelPoints(LevelPoints levelPoints) {
        prefs.edit().putString(LEVEL_POINTS_KEY, gson.toJson(levelPoints)).apply();
    }

    public LevelPoints getLevelPoints() {
        LevelPoints levelPoints = null;
        String levelPointsGson = prefs.getString(LEVEL_POINTS_KEY, null);

        if (levelPointsGson != null) {
            levelPoints = gson.fromJson(levelPointsGson, LevelPoints.class);
        }

        return levelPoints;
    }

    public void updateProgressImprovementResult(ProgressImprovementResult progressImprovementResult) {
        prefs.edit().putString(PROGRESS_IMPROVEMENT_RESULT_KEY, gson.toJson(progressImprovementResult)).apply();
    }

    /**
     * Parsing goes through GsonFactory rather than the shared gson. The instanceof check turns any
     * result that is not a ProgressImprovementResult, null included, into null.
     */
    public ProgressImprovementResult getProgressImprovementResult() {
        Type type = new TypeToken<ProgressImprovementResult>(){}.getType();
        String progressImprovementResultGson = prefs.getString(PROGRESS_IMPROVEMENT_RESULT_KEY, null);
        Object object = GsonFactory.fromJson(progressImprovementResultGson, type);

        if(object instanceof ProgressImprovementResult) {
            return (ProgressImprovementResult) object;
        } else {
            return null;
        }
    }

    public void saveSubscriptions(List<Subscription> subscriptions) {
        prefs.edit().putString(AVAILABLE_SUBSCRIPTIONS_KEY, gson.toJson(subscriptions)).apply();
    }

    /**
     * Returns null, not an empty list, when no subscriptions were saved. The TypeToken keeps the
     * element type so each entry is rebuilt as a Subscription.
     */
    public List<Subscription> getAvailableSubscriptions() {
        Type type = new TypeToken<List<Subscription>>(){}.getType();
        String subscriptionsGson = prefs.getString(AVAILABLE_SUBSCRIPTIONS_KEY, null);

        return gson.fromJson(subscriptionsGson, type);
    }

    public void updateProductList(List<ProductDetails> products) {
        prefs.edit().putString(PRODUCT_LIST_KEY, gson.toJson(products)).apply();
    }

    /**
     * Like getAvailableSubscriptions, this yields null when nothing is stored. The generic
     * TypeToken keeps Gson from producing untyped maps for the elements.
     */
    public List<ProductDetails> getProductList() {
        Type type = new TypeToken<List<ProductDetails>>(){}.getType();
        String productsGson = prefs.getString(PRODUCT_LIST_KEY, null);

        return gson.fromJson(productsGson, type);
    }

    public Map<Integer, Boolean> getAskElsaGameTutorialsHolder() {
        Map<Integer, Boolean> data;
        Type type = new TypeToken<Map<Integer, Boolean>>(){}.getType();
        // The local variable named gson shadows the field, which is why the parse below must say
        // this.gson.
        String gson = prefs.getString(ASK_ELSA_GAME_TUTORIALS_HOLDER_KEY, null);

        // A missing entry yields a new empty HashMap, so callers can put entries and pass the map
        // back to updateAskElsaTutorialHolder.
        if(gson != null) {
            data = this.gson.fromJson(gson, type);
        } else {
            data = new HashMap<>();
        }

        return data;
    }

    public void updateAskElsaTutorialHolder(Map<Integer, Boolean> holder) {
        prefs.edit().putString(ASK_ELSA_GAME_TUTORIALS_HOLDER_KEY, gson.toJson(holder)).apply();
    }

    /**
     * Returns an empty list when nothing is stored. updateCategoryTutorialsHolder writes the same
     * key despite its different name.
     */
    public List<ModuleTutorialHolder> getModuleTutorialsTracker() {
        List<ModuleTutorialHolder> data = new ArrayList<>();
        Type type = new TypeToken<List<ModuleTutorialHolder>>(){}.getType();
        String json = prefs.getString(MODULE_TUTORIAL_HOLDER_KEY, null);

        if (json != null) {
            data = gson.fromJson(json, type);
        }

        return data;
    }

    public void updateCategoryTutorialsHolder(List<ModuleTutorialHolder> tutorialHolders) {
        prefs.edit().putString(MODULE_TUTORIAL_HOLDER_KEY, gson.toJson(tutorialHolders)).apply();
    }

    public void updateLastPlayedGameType(String gameType) {
        prefs.edit().putString(LAST_PLAYED_GAME_TYPE_KEY, gameType).apply();
    }

    public String getLastPlayedGameType() {
        return prefs.getString(LAST_PLAYED_GAME_TYPE_KEY, "");
    }

    /**
     * The caller chooses the key, so the entry shares the store with every constant above. A
     * matching key would overwrite or read another entry. getStagUrl returns "" for a key never
     * written.
     */
    public void setStagURL(String key, String url) {
        prefs.edit().putString(key, url).apply();
    }

    public String getStagUrl(String key) {
        return prefs.getString(key, "");
    }

    public void updatePaywallTracker(List<DictionaryPaywallTracker> paywallTracker) {
        prefs.edit().putString(PAYWALL_TRACKER_KEY, gson.toJson(paywallTracker)).apply();
    }

    /**
     * Starts from an empty list, so a missing entry returns [] rather than null. Malformed JSON
     * still throws.
     */
    public List<DictionaryPaywallTracker> getPaywallTracker() {
        List<DictionaryPaywallTracker> paywallTrackers = new ArrayList<>();
        Type type = new TypeToken<List<DictionaryPaywallTracker>>(){}.getType();
        String paywallTrackersGson = prefs.getString(PAYWALL_TRACKER_KEY, null);

        if(paywallTrackersGson != null) {
            paywallTrackers  = gson.fromJson(paywallTrackersGson, type);
        }

        return paywallTrackers;
    }

    public void updateStoreRatingStatus(StoreRatingPopupStatus status) {
        prefs.edit().putString(STORE_RATING_POPUP_STATUS_KEY, gson.toJson(status)).apply();
    }

    /**
     * Returns null when no status was ever saved, so callers decide the initial state.
     */
    public StoreRatingPopupStatus getStoreRatingStatus() {
        Type type = new TypeToken<StoreRatingPopupStatus>(){}.getType();
        String values = prefs.getString(STORE_RATING_POPUP_STATUS_KEY, null);
        StoreRatingPopupStatus status = null;

        if(values != null) {
            status = gson.fromJson(values, type);
        }

        return status;
    }

    public void saveAssessmentGameResultEntries(List<AssessmentGameResultEntry> assessmentGameResultEntries) {
        prefs.edit().putString(FIXED_ASSESSMENT_ENTRY_KEY, gson.toJson(assessmentGameResultEntries)).apply();
    }

    /**
     * Yields null when no entries were saved, and Gson returns null for a null string.
     */
    public List<AssessmentGameResultEntry> getAssessmentGameResultEntries() {
        Type type = new TypeToken<List<AssessmentGameResultEntry>>(){}.getType();
        String assessmentGameResultEntries = prefs.getString(FIXED_ASSESSMENT_ENTRY_KEY, null);

        return gson.fromJson(assessmentGameResultEntries, type);
    }

    public void setVipEventPopupStatus(boolean status){
        prefs.edit().putBoolean(VIP_EVENT_POPUP_SHOWN_STATUS_KEY, status).apply();
    }

    public boolean getVipEventPopupStatus(){
        return prefs.getBoolean(VIP_EVENT_POPUP_SHOWN_STATUS_KEY, false);
    }

    /**
     * An empty list is the result for a missing entry. setReferredUserAcceptanceStatus replaces
     * the whole list on each call.
     */
    public List<ReferredUserAcceptanceStatus> getReferralAcceptanceStatus() {
        List<ReferredUserAcceptanceStatus> status = new ArrayList<>();
        Type type = new TypeToken<List<ReferredUserAcceptanceStatus>>(){}.getType();
        String referralAcceptanceStatusGson = prefs.getString(REFERRED_USER_ACCEPTANCE_STATUS_KEY, null);

        if(referralAcceptanceStatusGson != null) {
            status  = gson.fromJson(referralAcceptanceStatusGson, type);
        }

        return status;
    }

    public void setReferredUserAcceptanceStatus(List<ReferredUserAcceptanceStatus> status) {
        prefs.edit().putString(REFERRED_USER_ACCEPTANCE_STATUS_KEY, gson.toJson(status)).apply();
    }

    public int getStarRattingFeedback() {
        return prefs.getInt(STAR_RATING_FEEDBACK, 0);
    }

    public void updateStarRattingFeedback(int feedbackType) {
        prefs.edit().putInt(STAR_RATING_FEEDBACK, feedbackType).apply();
    }

    /**
     * A null or empty string gives OnBoardingUserStatus.getDefault(). That default is not
     * persisted until setOnBoardingUserStatus is called.
     */
    public OnBoardingUserStatus getOnBoardingUserStatus() {
        String status = prefs.getString(ONBOARDING_USER_STATUS, null);
        return StringUtils.isNullOrEmpty(status) ? OnBoardingUserStatus.getDefault() : gson.fromJson(status, OnBoardingUserStatus.class);
    }

    public void setOnBoardingUserStatus(OnBoardingUserStatus status) {
        prefs.edit().putString(ONBOARDING_USER_STATUS, gson.toJson(status)).apply();
    }

    public boolean getPaidReferralPopupStatus() {
        return prefs.getBoolean(PAID_REFERRAL_POPUP_STATUS_KEY, false);
    }

    public void setPaidReferralPopupStatus(boolean status) {
        prefs.edit().putBoolean(PAID_REFERRAL_POPUP_STATUS_KEY, status).apply();
    }

    public void updateKey1ProfileIndex(int index) {
        prefs.edit().putInt(KEY1_PROFILE_INDEX_KEY, index).apply();
    }

    public int getKey1ProfileIndex() {
        return prefs.getInt(KEY1_PROFILE_INDEX_KEY, 0);
    }

    public String getSharedCustomListId() {
        return prefs.getString(SHARED_CUSTOM_LIST_ID_KEY, "");
    }

    public void setSharedCustomListId(String listId) {
        prefs.edit().putString(SHARED_CUSTOM_LIST_ID_KEY, listId).apply();
    }

    /**
     * Reads USER_INFO_TRACKER_VALUES_KEY, not USER_INFO_TRACKER_KEY, which getUserLevelInfos uses.
     * Malformed JSON is swallowed and leaves the initial empty list.
     */
    public List<String> getUserInfoTracker() {
        List<String> selectedValues = new ArrayList<>();
        Type type = new TypeToken<List<String>>(){}.getType();

        try {
            String userInfoTruckerSelectedValues = prefs.getString(USER_INFO_TRACKER_VALUES_KEY, null);

            if(userInfoTruckerSelectedValues != null) {
                selectedValues  = gson.fromJson(userInfoTruckerSelectedValues, type);
            }
        } catch (JsonSyntaxException e) {
            // Malformed data falls back to an empty list
        }

        return selectedValues;
    }

    public void updateUserInfoTracker(List<String> userInfoTruckerSelectedValues) {
        prefs.edit().putString(USER_INFO_TRACKER_VALUES_KEY, gson.toJson(userInfoTruckerSelectedValues)).apply();
    }

    /**
     * Literal key shared with setToolTipShown; both must change together.
     */
    public boolean getToolTipShown() {
        return prefs.getBoolean("ftuev4_tooltip.prefs.key.4.1", false);
    }

    public void setToolTipShown(boolean isShown) {
        prefs.edit().putBoolean("ftuev4_tooltip.prefs.key.4.1", isShown).apply();
    }

    public String getLastPlayedThemeId(){
        return prefs.getString(LAST_PLAYED_THEME_ID_KEY, "");
    }

    public void updateLastPlayedThemeId(String themId){
        prefs.edit().putString(LAST_PLAYED_THEME_ID_KEY, themId).apply();
    }

    public List<HomeScreenSortedThemeInfo> getHomeScreenSortedThemesInfo(){
        List<HomeScreenSortedThemeInfo> sortedThemesInfo = new ArrayList<>();
        Type type = new TypeToken<List<HomeScreenSortedThemeInfo>>(){}.getType();
        String themesId = prefs.getString(HOME_SCREEN_SORTED_THEME_INFO_KEY, null);

        if(themesId != null) {
            sortedThemesInfo  = gson.fromJson(themesId, type);
        }

        return sortedThemesInfo;
    }

    public void saveHomeScreenSortedThemeInfo(List<HomeScreenSortedThemeInfo> homeScreenSortedThemeInfo){
        prefs.edit().putString(HOME_SCREEN_SORTED_THEME_INFO_KEY, gson.toJson(homeScreenSortedThemeInfo)).apply();
    }

    /**
     * A null status is passed to putString as null rather than as JSON. getHomeScreenKey1Status
     * treats null or empty as no status.
     */
    public void setHomeScreenKey1Status(Key1Status status) {
        prefs.edit().putString(KEY1_STATUS_KEY, status == null ? null : gson.toJson(status)).apply();
    }

    public Key1Status getHomeScreenKey1Status() {
        String status = prefs.getString(KEY1_STATUS_KEY, null);
        Type type = new TypeToken<Key1Status>(){}.getType();

        // Returns a fresh Key1Status for a missing or empty entry, so callers never see null from
        // this path.
        return StringUtils.isNullOrEmpty(status) ? new Key1Status() : gson.fromJson(status, type);
    }

    public String getBranchAssessmentId() {
        return prefs.getString(BRANCH_ASSESSMENT_ID_KEY, "");
    }

    public void updateBranchAssesmentId(String id) {
        prefs.edit().putString(BRANCH_ASSESSMENT_ID_KEY, id).apply();
    }

    /**
     * A missing entry and malformed JSON both give BranchReferralDLInfo.getDefault(). The default
     * is not written back.
     */
    public BranchReferralDLInfo getBranchReferralInfo() {
        String gsonString = prefs.getString(BRANCH_REFERRAL_DL_TRACKER_KEY, null);
        try {
            return  gsonString == null ? BranchReferralDLInfo.getDefault() : gson.fromJson(gsonString, BranchReferralDLInfo.class);
        } catch (JsonSyntaxException e) {
            return BranchReferralDLInfo.getDefault();
        }
    }

    public void updateBranchReferralInfo(BranchReferralDLInfo info) {
        prefs.edit().putString(BRANCH_REFERRAL_DL_TRACKER_KEY, gson.toJson(info)).apply();
    }

    public boolean isResetAppToUpdateLanguage() {
        return prefs.getBoolean(IS_RESET_APP_TO_UPDATE_LANGUAGE_KEY, false);
    }

    public void setResetAppToUpdateLanguage(boolean isReset) {
        prefs.edit().putBoolean(IS_RESET_APP_TO_UPDATE_LANGUAGE_KEY, isReset).apply();
    }

    /**
     * Returns null when nothing is stored or the JSON cannot be parsed, so both cases look the
     * same to callers.
     */
    public ReferralInfo getReferralInfo() {
        ReferralInfo info = null;
        String referralInfoGson = prefs.getString(REFERRAL_API_INFO_TRACKER_KEY, null);

        try {
            if (referralInfoGson != null) {
                info  = gson.fromJson(referralInfoGson, ReferralInfo.class);
            }
        } catch (JsonSyntaxException e) {
            // Malformed data is treated as missing
        }

        return info;
    }

    public void updateReferralInfo(ReferralInfo info) {
        prefs.edit().putString(REFERRAL_API_INFO_TRACKER_KEY, gson.toJson(info)).apply();
    }

    /**
     * A missing entry gives a new empty ArrayList. setGenericIdsPatched replaces the whole list,
     * so callers add to the returned list and save it back.
     */
    public List<String> getGenericIdsPatched() {
        Type type = new TypeToken<List<String>>(){}.getType();
        String genericIds = prefs.getString(GENERIC_IDS_PATCHED, null);
        return genericIds == null ? new ArrayList<>() : gson.fromJson(genericIds, type);
    }

    public void setGenericIdsPatched(List<String> patchedGenericIds) {
        prefs.edit().putString(GENERIC_IDS_PATCHED, gson.toJson(patchedGenericIds)).apply();
    }

    public boolean isSonTungIntroShown() {
        return prefs.getBoolean(SHOW_SONTUNG_INTRO_KEY, false);
    }

    /**
     * Only ever writes true. Nothing here sets the flag back to false, so once shown it stays
     * shown until the store is wiped.
     */
    public void onSonTungIntroPopupShown() {
        prefs.edit().putBoolean(SHOW_SONTUNG_INTRO_KEY, true).apply();
    }

    public boolean isLinkageTutorialShown() {
        return prefs.getBoolean(IS_LINKAGE_TUTORIAL_SHOWN_KEY, false);
    }

    public void setLinkageTutorialShownStatus(boolean isShown) {
        prefs.edit().putBoolean(IS_LINKAGE_TUTORIAL_SHOWN_KEY, isShown).apply();
    }

    public boolean isIntonationTutorialShown() {
        return prefs.getBoolean(IS_INTONATION_TUTORIAL_SHOWN_KEY, false);
    }

    public void setIntonationTutorialShownStatus(boolean isShown) {
        prefs.edit().putBoolean(IS_INTONATION_TUTORIAL_SHOWN_KEY, isShown).apply();
    }

    /**
     * Malformed JSON is caught and leaves the empty list created above, the same fallback as a
     * missing key.
     */
    public List<UserLevelInfo> getUserLevelInfos() {
        List<UserLevelInfo> userLevelInfos = new ArrayList<>();
        Type type = new TypeToken<List<UserLevelInfo>>(){}.getType();
        String levelInfos = prefs.getString(USER_INFO_TRACKER_KEY, null);

        try {
            if(levelInfos != null) {
                userLevelInfos = gson.fromJson(levelInfos, type);
            }
        } catch (JsonSyntaxException e) {
            // Malformed data falls back to an empty list
        }

        return userLevelInfos;
    }

    public void updateUserLevelInfo(List<UserLevelInfo> userLevelInfos) {
        prefs.edit().putString(USER_INFO_TRACKER_KEY, gson.toJson(userLevelInfos)).apply();
    }

    /**
     * Unlike most list getters here, this returns null when nothing is stored, so callers must
     * check before iterating.
     */
    public List<LessonTimeTracker> getLessonsTracker() {
        Type type = new TypeToken<List<LessonTimeTracker>>(){}.getType();
        String lessons = prefs.getString(LESSONS_TRACKER_KEY, null);

        return gson.fromJson(lessons, type);
    }

    public void updateLessonsTracker(List<LessonTimeTracker> lessonTimeTrackers) {
        prefs.edit().putString(LESSONS_TRACKER_KEY, gson.toJson(lessonTimeTrackers)).apply();
    }

    /**
     * A missing entry gives a new FreeTrialStatus without saving it.
     */
    public FreeTrialStatus getFreeTrialStatus() {
        Type type = new TypeToken<FreeTrialStatus>(){}.getType();
        String freeTrialStatusGson = prefs.getString(FREE_TRIAL_STATUS_KEY, null);

        return freeTrialStatusGson == null ? new FreeTrialStatus() : gson.fromJson(freeTrialStatusGson, type);
    }

    public void setFreeTrialStatus(FreeTrialStatus freeTrialStatus) {
        prefs.edit().putString(FREE_TRIAL_STATUS_KEY, gson.toJson(freeTrialStatus)).apply();
    }

    public boolean isUserRegistrationNotificationsActive() {
        return prefs.getBoolean(USER_REGISTRATION_NOTIFICATIONS_ACTIVE, false);
    }

    public void setUserRegistrationNotificationsActive(boolean isActive) {
        prefs.edit().putBoolean(USER_REGISTRATION_NOTIFICATIONS_ACTIVE, isActive).apply();
    }

    public boolean isFreshInstallNotificationsActive() {
        return prefs.getBoolean(IS_FRESH_INSTALL_NOTIFICATIONS_ACTIVE, false);
    }

    public void setFreshInstallNotificationsActive(boolean isActive) {
        prefs.edit().putBoolean(IS_FRESH_INSTALL_NOTIFICATIONS_ACTIVE, isActive).apply();
    }

    /**
     * Defaults to true, so a store with no entry, including one just wiped by the constructor,
     * counts as a fresh install until onInstall runs.
     */
    public boolean isFreshInstall() {
        return prefs.getBoolean(IS_FRESH_INSTALL_KEY, true);
    }

    /**
     * Writes false, which makes isFreshInstall return false from then on.
     */
    public void onInstall() {
        boolean isFirstTimeLaunch = false;
        prefs.edit().putBoolean(IS_FRESH_INSTALL_KEY, isFirstTimeLaunch).apply();
    }

    /**
     * Writes false so showAutoLogoutMessage returns false afterwards. The message is flagged only
     * by the constructor's wipe branch.
     */
    public void onAutoLogoutMessageShown() {
        boolean autoLogoutMessageShown = false;
        prefs.edit().putBoolean(AUTO_LOGOUT_MESSAGE_KEY, autoLogoutMessageShown).apply();
    }

    public boolean showAutoLogoutMessage() {
        return prefs.getBoolean(AUTO_LOGOUT_MESSAGE_KEY, false);
    }

    public void updateSignUpShowStatus(SignUpShowStatus status) {
        prefs.edit().putString(SIGNUP_SHOW_STATUS_KEY, gson.toJson(status)).apply();
    }

    /**
     * The default comes from SignUpShowStatus's Kotlin companion object and is used only when the
     * key is absent. A stored empty string would go to Gson instead.
     */
    public SignUpShowStatus getSignUpShowStatus() {
        Type type = new TypeToken<SignUpShowStatus>(){}.getType();
        String status = prefs.getString(SIGNUP_SHOW_STATUS_KEY, null);
        return status == null ? SignUpShowStatus.Companion.getDefault() : gson.fromJson(status, type);
    }

    /**
     * The key defaults to "" rather than null. Both an empty string and malformed JSON return
     * OneTimeOfferTracker.getDefault().
     */
    public OneTimeOfferTracker getOneTimeOfferTracker() {
        Type type = new TypeToken<OneTimeOfferTracker>(){}.getType();
        String gsonString = prefs.getString(ONE_TIME_OFFER_KEY, "");

        try {
            return StringUtils.isNullOrEmpty(gsonString) ? OneTimeOfferTracker.getDefault() : gson.fromJson(gsonString, type);
        } catch (JsonSyntaxException e) {
            return OneTimeOfferTracker.getDefault();
        }
    }

    public void updateOneTimeOfferTracker(OneTimeOfferTracker tracker) {
        // A null tracker is saved as "", which getOneTimeOfferTracker maps back to the default
        // tracker.
        prefs.edit().putString(ONE_TIME_OFFER_KEY, tracker == null ? "" : gson.toJson(tracker)).apply();
    }

    /**
     * An empty or missing entry and malformed JSON both fall back to
     * WordBankDataFetchStaus.getDefault(). updateStatus writes "" for null, so clearing also lands
     * on the default.
     */
    public WordBankDataFetchStaus getStatus(){
        Type type = new TypeToken<WordBankDataFetchStaus>(){}.getType();
        String json = prefs.getString(BUCKET_DATA_FETCHER, "");

        if(StringUtils.isNullOrEmpty(json)) {
            return WordBankDataFetchStaus.getDefault();
        } else {
            try {
                return gson.fromJson(json, type);
            } catch (JsonSyntaxException e) {
                return WordBankDataFetchStaus.getDefault();
            }
        }

    }

    public void updateStatus(WordBankDataFetchStaus staus){
        prefs.edit().putString(BUCKET_DATA_FETCHER, staus == null ? "" : gson.toJson(staus)).apply();
    }

    /**
     * Defaults to true when nothing is stored. This class has no method that writes
     * ON_BOARDING_STRICTNESS_SWITCH.
     */
    public boolean getSwitchStrictnessState() {
        return prefs.getBoolean(ON_BOARDING_STRICTNESS_SWITCH, true);
    }

    public void updatedAssessmentTestStarted(boolean isAssessmentTestStarted){
        prefs.edit().putBoolean(ASSESSMENT_TEST_STARTED, isAssessmentTestStarted).apply();
    }

    public boolean isAssessmentTestStarted(){
        return prefs.getBoolean(ASSESSMENT_TEST_STARTED, false);
    }

    public boolean isProfilePicFetched() {
        return prefs.getBoolean(PROFILE_PIC_FETCHED, false);
    }

    public void setProfilePicFetched(boolean profilePicFetched) {
        prefs.edit().putBoolean(PROFILE_PIC_FETCHED, profilePicFetched).apply();
    }

    /**
     * A missing entry gives FireStoreData("", "") instead of null. The default is not saved.
     */
    public FireStoreData getFirestoreData() {
        Type type = new TypeToken<FireStoreData>(){}.getType();
        String firestoreData = prefs.getString(FIRESTORE_DATA_KEY, null);

        return firestoreData == null ? new FireStoreData("" , "") : gson.fromJson(firestoreData, type);
    }

    public void setFirestoreData(FireStoreData firestoreData) {
        prefs.edit().putString(FIRESTORE_DATA_KEY, gson.toJson(firestoreData)).apply();
    }

    public boolean hasUserSubmittedPhoneNumber() {
        return prefs.getBoolean(HAS_USER_SUBMITTED_PHONE_NUMBER_KEY, false);
    }

    public void updateUserSubmittedPhoneNumber(boolean submittedPhoneNumber) {
        prefs.edit().putBoolean(HAS_USER_SUBMITTED_PHONE_NUMBER_KEY, submittedPhoneNumber).apply();
    }

    public boolean isZoomConversationMode() {
        return prefs.getBoolean(IS_ZOOM_MODE, false);
    }

    public void updateZoomConversationMode(boolean zoomMode) {
        prefs.edit().putBoolean(IS_ZOOM_MODE, zoomMode).apply();
    }

    public boolean shownZoomToolTipZomMode() {
        return prefs.getBoolean(ZOOM_TOOL_TIP_ZOOM_MODE, false);
    }

    public boolean shownZoomToolTipNonZomMode() {
        return prefs.getBoolean(ZOOM_TOOL_TIP_ZOOM_NON_MODE, false);
    }

    public void updateZoomToolTipZoomMode(boolean zoomTooltipShown) {
        prefs.edit().putBoolean(ZOOM_TOOL_TIP_ZOOM_MODE, zoomTooltipShown).apply();
    }

    public void updateZoomToolTipNonZoomMode(boolean zoomTooltipShown) {
        prefs.edit().putBoolean(ZOOM_TOOL_TIP_ZOOM_NON_MODE, zoomTooltipShown).apply();
    }

    public HandPointerTracker getHandPointerTracker() {
        String gsonString = prefs.getString(HAND_POINTER_TRACKER_KEY, null);
        // Null or empty gives HandPointerTracker.getDefault(). Malformed JSON is not caught.
        return StringUtils.isNullOrEmpty(gsonString) ? HandPointerTracker.getDefault() : gson.fromJson(gsonString, HandPointerTracker.class);
    }

    public void updateHandPointerTracker(HandPointerTracker tracker) {
        prefs.edit().putString(HAND_POINTER_TRACKER_KEY, gson.toJson(tracker)).apply();
    }

    public void updateFeedbackMode(boolean isRegularFeedbackMode) {
        prefs.edit().putBoolean(REGULAR_FEEDBACK_MODE, isRegularFeedbackMode).apply();
    }

    public boolean isRegularFeedbackMode() {
        // Regular feedback mode is on by default until updateFeedbackMode stores false.
        return prefs.getBoolean(REGULAR_FEEDBACK_MODE, true);
    }

    public void updatePhoneDefinedVolumeType(VolumeType type) {
        // Stores the enum's toString text. Passing null throws NullPointerException before
        // anything is written.
        prefs.edit().putString(PHONE_DEFINED_VOLUME_KEY, type.toString()).apply();
    }

    public VolumeType getPhoneDefinedVolumeType() {
        // The parameter name is reused for the raw enum text. When nothing is stored,
        // MAX_V0LUME_TYPE's text is the default passed to VolumeType.from.
        String gson = prefs.getString(PHONE_DEFINED_VOLUME_KEY, VolumeType.MAX_V0LUME_TYPE.toString());
        return VolumeType.from(gson);
    }

    /**
     * Returns -1 when no commitment was saved, which keeps the unset case apart from a stored
     * index of 0.
     */
    public int getLearningCommitment() {
        return prefs.getInt(LEARNING_COMMITMENT_KEY, -1);
    }

    public void setLearningCommitment(int index) {
        prefs.edit().putInt(LEARNING_COMMITMENT_KEY, index).apply();
    }

    /**
     * Returns null when no holder was stored, because Gson returns null for a null string.
     */
    public LessonSessionDataHolder getLessonSessionDataHolder() {
        Type type = new TypeToken<LessonSessionDataHolder>(){}.getType();
        String gsonString = prefs.getString(LESSSON_SESSION_DATA_HOLDER_KEY, null);
        return  gson.fromJson(gsonString, type);
    }

    public void updateLessionSessionDataHolder(LessonSessionDataHolder holder) {
        prefs.edit().putString(LESSSON_SESSION_DATA_HOLDER_KEY, gson.toJson(holder)).apply();
    }

    /**
     * The final null check also covers stored JSON that parses to null, such as the literal null,
     * so callers always get an FTUED0D7Status.
     */
    public FTUED0D7Status getFTUED0Status() {
        Type type = new TypeToken<FTUED0D7Status>(){}.getType();
        String json = prefs.getString(FTUED0_D7STATUS_KEY, null);
        FTUED0D7Status status = null;

        if(json != null) {
            status = gson.fromJson(json, type);
        }

        return  status == null ? new FTUED0D7Status() : status;
    }

    public void setFTUED0Status(FTUED0D7Status status) {
        prefs.edit().putString(FTUED0_D7STATUS_KEY, gson.toJson(status)).apply();
    }

    public void setKey1PopupStoragePermission(boolean shown) {
        prefs.edit().putBoolean(KEY1_POPUP_STATUS_STORAGE_PERMISSION_KEY, shown).apply();
    }

    /**
     * The primitive from getBoolean is boxed to Boolean, so the result is never null.
     */
    public Boolean showKey1PopupStoragePermission() {
        return prefs.getBoolean(KEY1_POPUP_STATUS_STORAGE_PERMISSION_KEY, false);
    }

    public void setGotoInfo(BranchGotoInfo info) {
        prefs.edit().putString(BRANCH_GOTO_INFO_KEY, gson.toJson(info)).apply();
    }

    /**
     * Returns null when no info was saved.
     */
    public BranchGotoInfo getBranchGotoInfo() {
        Type type = new TypeToken<BranchGotoInfo>() {}.getType();
        BranchGotoInfo info;
        String gsonString = prefs.getString(BRANCH_GOTO_INFO_KEY, null);

        if(gsonString != null) {
            info = gson.fromJson(gsonString, type);
        } else {
            info = null;
        }

        return info;
    }

    public boolean isEnableTodayLessonPopup() {
        return prefs.getBoolean(ENABLE_TODAY_LESSON_POPUP_KEY, false);
    }

    public void setEnableTodayLessonPopup(boolean enableTodayLessonPopup) {
        prefs.edit().putBoolean(ENABLE_TODAY_LESSON_POPUP_KEY, enableTodayLessonPopup).apply();
    }

    public boolean isEnableShowUpgradePlan() {
        prefs.getBoolean(SHOW_UPGRADE_PLAN_KEY, false);
        return false;
    }

    public void setEnableShowUpgradePlan(boolean enableShowUpgradePlan) {
        prefs.edit().putBoolean(SHOW_UPGRADE_PLAN_KEY, false).apply();
    }


    public int getSavedLearningCommitment() {
        return prefs.getInt(SAVED_LEARNING_COMMITMENT_KEY, -1);
    }

    public void setSavedLearningCommitment(int index) {
        prefs.edit().putInt(SAVED_LEARNING_COMMITMENT_KEY, index).apply();
    }

    /**
     * A missing entry gives a new InviteFriendReferralStatus that is not saved.
     */
    public InviteFriendReferralStatus getInviteFriendReferralStatus() {
        Type type = new TypeToken<InviteFriendReferralStatus>() {}.getType();
        String json = prefs.getString(INVITE_FRIEND_REFERRAL_STATUS_KEY, null);
        return json == null ? new InviteFriendReferralStatus() : gson.fromJson(json, type);
    }

    public void setInviteFriendReferralStatus(InviteFriendReferralStatus status) {
        prefs.edit().putString(INVITE_FRIEND_REFERRAL_STATUS_KEY, gson.toJson(status)).apply();
    }

    /**
     * Returns null when nothing is stored; callers create and save a tracker themselves.
     */
    public FirebaseNotificationPayloadTracker getFirebaseNotificationPayloadTracker() {
        Type type = new TypeToken<FirebaseNotificationPayloadTracker>(){}.getType();
        String json = prefs.getString(FIREBASE_NOTIFICATION_PAYLOAD_TRACKER_KEY, null);
        return gson.fromJson(json, type);
    }

    public void updateFirebaseNotificationPayloadTracker(FirebaseNotificationPayloadTracker tracker) {
        prefs.edit().putString(FIREBASE_NOTIFICATION_PAYLOAD_TRACKER_KEY, gson.toJson(tracker)).apply();
    }

    /**
     * The Integer parameter is unboxed for putInt, so passing null throws NullPointerException.
     */
    public void setSelfDeclaredProficiencyLevel(Integer level) {
        prefs.edit().putInt(SELF_DECLARED_PROFICIENCY, level).apply();
    }

    /**
     * -1 marks that no level was declared.
     */
    public int getSelfDeclaredProficiencyLevel() {
        return prefs.getInt(SELF_DECLARED_PROFICIENCY, -1);
    }

    public void updateAdvertisingIdFirebaseTokenPatchStatus(boolean isPatched) {
        prefs.edit().putBoolean(ADVERTISING_ID_FIREBASE_TOKEN_PATH_KEY, isPatched).apply();
    }

    public boolean isAdvertisingIdFirebaseTokenPatched() {
        return prefs.getBoolean(ADVERTISING_ID_FIREBASE_TOKEN_PATH_KEY, false);
    }

    public void setPentagonIntroductionPopupShow(boolean isPopupShown) {
        prefs.edit().putBoolean(PENTAGON_INTRODUCTION_POPUP_KEY, isPopupShown).apply();
    }

    public Boolean showPentagonIntroductionPopup() {
        return prefs.getBoolean(PENTAGON_INTRODUCTION_POPUP_KEY, false);
    }

    /**
     * Returns false when the status was never set.
     */
    public Boolean showVideoConversationPopup() {
        return prefs.getBoolean(VIDEO_CONVERSATION_POPUP_STATUS_KEY, false);
    }

    public void setVideoConversationPopupStatus(boolean status) {
        prefs.edit().putBoolean(VIDEO_CONVERSATION_POPUP_STATUS_KEY, status).apply();
    }

    public void setFirebaseRemoteConfigKeysUpdatedTime(long time){
        prefs.edit().putLong(FIREBASE_REMOTE_CONFIG_KEYS_UPDATED_TIME, time).apply();
    }

    /**
     * -1 means no update time has been recorded, since a real stored time can be compared against
     * it.
     */
    public long getFirebaseRemoteConfigKeysUpdatedTime(){
        return prefs.getLong(FIREBASE_REMOTE_CONFIG_KEYS_UPDATED_TIME, -1);
    }

    /**
     * Only ever writes true, with no parameter, so the flag is one-way in this class.
     */
    public void setWeeklyChallengePopupShown() {
        prefs.edit().putBoolean(IS_WEEKLY_CHALLENGE_POPUP_SHOWN, true).apply();
    }

    public boolean isWeeklyChallengePopupShown() {
        return prefs.getBoolean(IS_WEEKLY_CHALLENGE_POPUP_SHOWN, false);
    }

    public void updateWordBankAlertShown(boolean isShown) {
        prefs.edit().putBoolean(WORD_BANK_ALERT_KEY, isShown).apply();
    }

    public boolean isWordBankAlertShown() {
        return prefs.getBoolean(WORD_BANK_ALERT_KEY, false);
    }

    /**
     * With no stored JSON, or JSON that parses to null, it returns CoachHelper's cleared status
     * instead of null. The cleared value is not saved.
     */
    public CoachStatus getCoachStatus() {
        Type type = new TypeToken<CoachStatus>(){}.getType();
        String json = prefs.getString(COACH_STATUS_KEY, null);
        CoachStatus status = json != null ? gson.fromJson(json, type) : null;

        return status == null ? CoachHelper.Companion.clearedStatus() : status;
    }

    public void setCoachStatus(CoachStatus status) {
        prefs.edit().putString(COACH_STATUS_KEY, gson.toJson(status)).apply();
    }

    /**
     * Same fallback as getCoachStatus but for the v3 entry, using CoachHelper's clearedV3Status.
     */
    public CoachV3Status getCoachV3Status() {
        Type type = new TypeToken<CoachV3Status>(){}.getType();
        String json = prefs.getString(COACH_V3_STATUS_KEY, null);
        CoachV3Status status = json != null ? gson.fromJson(json, type) : null;

        return status == null ? CoachHelper.Companion.clearedV3Status() : status;
    }

    public void setCoachV3Status(CoachV3Status status) {
        prefs.edit().putString(COACH_V3_STATUS_KEY, gson.toJson(status)).apply();
    }

    public GlobalScoreModel getGlobalScoreHolder() {
        Type type = new TypeToken<GlobalScoreModel>(){}.getType();
        String json = prefs.getString(GLOBAL_SCORE_HOLDER_KEY, null);
        // Gson returns null for a missing key, which triggers the default below.
        GlobalScoreModel model = gson.fromJson(json, type);

        if (model == null) {
            // Nothing stored yet: create and persist a default holder
            model = GlobalScoreModel.getDefaultConstructor(this);
            updateGlobalScoreHolder(model);
        }

        return model;
    }

    public void updateGlobalScoreHolder(GlobalScoreModel model) {
        prefs.edit().putString(GLOBAL_SCORE_HOLDER_KEY, gson.toJson(model)).apply();
    }

    /**
     * Returns null, not an empty string, when no purpose was saved.
     */
    public String getLearningPurpose() {
        return prefs.getString(LEARNING_PURPOSE_KEY, null);
    }

    public void setLearningPurpose(String purpose) {
        prefs.edit().putString(LEARNING_PURPOSE_KEY, purpose).apply();
    }
}
