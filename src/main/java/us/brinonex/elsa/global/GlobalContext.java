/*
 * Process-wide registry of shared objects and of values passed between screens, looked up by typed
 * keys so callers get values back without casting. One static map holds every binding. bind
 * overwrites any earlier value for a key, get returns null for a key that was never bound, and
 * onExit empties the map so that everything must be bound again. ElsaApplication fills in the core
 * services at start-up.
 */
package us.brinonex.elsa.global;

import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult;
import us.brinonex.elsa.config.DeviceConfig;
import us.brinonex.elsa.content.holder.ContentHolder;
import us.brinonex.elsa.firestore.CustomListFirestoreHelper;
import us.brinonex.elsa.firestore.model.CLPhrase;
import us.brinonex.elsa.firestore.model.CustomList;
import us.brinonex.elsa.game.AssessmentGameFinishedData;
import us.brinonex.elsa.game.FinishedGameData;
import us.brinonex.elsa.game.Game;
import us.brinonex.elsa.learning.LearningEngine;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.screens.helper.InviteFriendHelper;
import us.brinonex.elsa.screens.helper.LessonSessionHandler;
import us.brinonex.elsa.screens.helper.TopicsScreenHelper;
import us.brinonex.elsa.screens.home.coach.CoachHelper;
import us.brinonex.elsa.screens.home.custom.list.model.UserCLModel;
import us.brinonex.elsa.screens.home.fragment.progress.WordBankReviewHelper;

public final class GlobalContext {
    public static final TypedKey<Context> APP_CONTEXT = new TypedKey<>("app_context");
    public static final TypedKey<DeviceConfig> DEVICE_CONFIG = new TypedKey<>("device.config");
    public static final TypedKey<Preference> PREFS = new TypedKey<>("prefs");
    public static final TypedKey<ContentHolder> CONTENT_HOLDER = new TypedKey<>("content.holder");
    public static final TypedKey<Game> CURRENT_GAME = new TypedKey<>("current_game");
    /**
     * The data corresponding to each individual lesson.
     */
    public static final TypedKey<String> LESSON_DATA_HOLDER = new TypedKey<>("lesson_data_holder");
    public static final TypedKey<FinishedGameData> FINISHED_GAME_DATA = new TypedKey<>("finished_game_data");
    public static final TypedKey<AssessmentGameFinishedData> ASSESSMENT_FINISHED_GAME_DATA = new TypedKey<>("assessment_finished_game_data");
    public static final TypedKey<RunTimeConfig> RUN_TIME_CONFIG = new TypedKey<>("run.time.config");
    public static final TypedKey<AnalyticsTracker> ANALYTICS_TRACKER = new TypedKey<>("analytics.tracker");
    public static final TypedKey<LearningEngine> LEARNING_ENGINE = new TypedKey<>("learning.engine");
    public static final TypedKey<FirebaseRemoteConfig> FIREBASE_REMOTE_CONFIG = new TypedKey<>("firebase_remote_config");
    public static final TypedKey<InviteFriendHelper> INVITE_FRIEND_HELPER = new TypedKey<>("invite_friend_helper");
    public static final TypedKey<LessonSessionHandler> LESSON_SESSION_HANDLER = new TypedKey<>("lesson_session_handler");
    public static final TypedKey<Boolean> SHOW_INTRODUCING_PROFILE = new TypedKey<>("show_introducing_profile");
    public static final TypedKey<SpeechRecorderResult> DICTIONARY_VOICE_INPUT_RESULT = new TypedKey<>("dictionary_voice_input_result");
    // User created custom lists.
    public static final TypedKey<List<UserCLModel>> USER_CREATED_CUSTOM_LIST = new TypedKey<>("user_created_custom_list");
    public static final TypedKey<CustomListFirestoreHelper> FIRESTORE_HELPER = new TypedKey<>("firestore_helper");
    public static final TypedKey<CustomList> CUSTOM_LIST = new TypedKey<>("custom_list");
    public static final TypedKey<CoachHelper> COACH_HELPER = new TypedKey<>("coach_helper");
    public static final TypedKey<TopicsScreenHelper.ExploreSource> EXPLORE_SOURCE = new TypedKey<>("explore_source");
    public static final TypedKey<CLPhrase> CUSTOM_LIST_PHRASE = new TypedKey<>("custom_list_phrase");
    public static final TypedKey<CustomList> CUSTOM_LIST_POP_UP = new TypedKey<>("custom_list_pop_up");
    public static final TypedKey<Double> LATEST_DOWNLOAD_SPEED_KBPS = new TypedKey<>("latest_download_speed_kbps");
    public static final TypedKey<WordBankReviewHelper> WORD_BANK_REVIEW_HELPER = new TypedKey<>("word.bank.review.helper");
    public static final TypedKey<String> CURRENT_LEARNING_PATH = new TypedKey<>("current.learning.path");

    /**
     * The raw TypedKey type lets keys with different value types share one map; the typing is
     * enforced only by the signatures of bind and get. As a plain static HashMap, it does no
     * synchronization of its own.
     */
    private static final Map<TypedKey, Object> bindings = new HashMap<>();

    public static <T> void bind(TypedKey<T> key, T value) {
        bindings.put(key, value);
    }

    /**
     * Unchecked cast that relies on bind having accepted only a T for this key. A null result
     * means the key is unbound or was bound to null.
     */
    public static <T> T get(TypedKey<T> key) {
        return (T) bindings.get(key);
    }

    /**
     * Unlike get, this never returns null. An absent or null binding is first stored as false, so
     * later get calls on the same key also return false.
     */
    public static boolean getBoolean(TypedKey<Boolean> key) {
        if (bindings.get(key) == null) {
            bindings.put(key, false);
        }
        return get(key).booleanValue();
    }

    /**
     * Returns null until ElsaApplication.onCreate binds APP_CONTEXT, and again after onExit.
     */
    public static Context getContext() {
        return get(APP_CONTEXT);
    }

    /**
     * Drops every binding, including the services bound in onCreate. Any get afterwards returns
     * null until those services are bound again.
     */
    public static void onExit() {
        bindings.clear();
    }

}
