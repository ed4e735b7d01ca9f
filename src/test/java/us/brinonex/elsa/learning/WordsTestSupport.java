package us.brinonex.elsa.learning;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import stubserver.LocalServer;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.user.UserProfile;
import us.brinonex.elsa.user.UserProfileType;
import us.brinonex.elsa.user.UserSessionInfo;

/** Shared steps of the word, dictionary and study-set tests (jobs 11-13). */
public final class WordsTestSupport {
    private static final OkHttpClient HTTP = new OkHttpClient();

    private WordsTestSupport() {
    }

    /** Registers an account on the stand-in user server, signs in, and stores the session as the sign-in screens do. */
    public static String signUp(String email) throws Exception {
        String base = LocalServer.url() + "user/";
        MediaType json = MediaType.parse("application/json");
        String body = "{\"type\":\"basic\",\"email\":\"" + email + "\",\"password\":\"secret12\",\"username\":\"Learner\"}";
        try (Response r = HTTP.newCall(new Request.Builder().url(base + "v1/account").post(RequestBody.create(json, body)).build()).execute()) {
            if (r.code() != 201) throw new AssertionError("register " + r.code());
        }
        JsonObject login;
        try (Response r = HTTP.newCall(new Request.Builder().url(base + "v1/account/login")
                .post(RequestBody.create(json, "{\"email\":\"" + email + "\",\"password\":\"secret12\"}")).build()).execute()) {
            login = JsonParser.parseString(r.body().string()).getAsJsonObject();
        }
        String userId = login.getAsJsonObject("profile").get("user_id").getAsString();
        Preference preference = GlobalContext.get(GlobalContext.PREFS);
        preference.setUserSessionInfo(new UserSessionInfo(true, login.get("session_token").getAsString(),
                login.get("refresh_token").getAsString(), System.currentTimeMillis()));
        preference.updateUserProfile(new UserProfile(userId, "Learner", "English", 0f, true, false, "",
                false, true, true, email, UserProfileType.EMAIL_USER, false, "", "", false, "", 0, 0, ""));
        return userId;
    }

    /** What another device of this user left in a word-bank bucket (POST v1/bucket, as LearningEngine sends). */
    public static void postBucketEntry(String bucket, String word, String exerciseId, float score) throws Exception {
        Preference preference = GlobalContext.get(GlobalContext.PREFS);
        String body = "{\"bucket_id\":\"" + bucket + "\",\"word\":\"" + word + "\",\"sentence\":\"" + word
                + "\",\"game_type\":\"pronunciation\",\"exercise_id\":\"" + exerciseId + "\",\"lesson_id\":\"pron_th\","
                + "\"module_id\":\"stub_sounds\",\"targets\":[],\"score\":" + score + ",\"number_of_tries\":1}";
        try (Response r = HTTP.newCall(new Request.Builder().url(LocalServer.url() + "user/v1/bucket")
                .header("x-session-token", preference.getUserSessionInfo().getSessionToken())
                .post(RequestBody.create(MediaType.parse("application/json"), body)).build()).execute()) {
            if (!r.isSuccessful()) throw new AssertionError("bucket " + r.code());
        }
    }

    /** A value served by Remote Config as if fetched and activated from the console. */
    @SuppressWarnings("unchecked")
    public static void remoteValue(String key, String value) throws Exception {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        config.getString(key);
        Field field = FirebaseRemoteConfig.class.getDeclaredField("activated");
        field.setAccessible(true);
        ((Map<String, String>) field.get(config)).put(key, value);
    }

    @SuppressWarnings("unchecked")
    public static void clearRemoteValues() throws Exception {
        Field field = FirebaseRemoteConfig.class.getDeclaredField("activated");
        field.setAccessible(true);
        ((Map<String, String>) field.get(FirebaseRemoteConfig.getInstance())).clear();
    }

    /** The microphone hears a steady 220 Hz tone (speech-like level) while recording. */
    public static void micHearsTone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private long n;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, n++) {
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 220 * n / 16000.0));
                }
                return size;
            }
        });
    }

    /** The device can play the dictionary's saved pronunciation (Robolectric's MediaPlayer needs to be told). */
    public static void searchAudioPlays() {
        Application app = RuntimeEnvironment.getApplication();
        java.io.File audio = new java.io.File(us.brinonex.elsa.utils.FileUtils.getUserSearchDirectory(), "search.mp3");
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                org.robolectric.shadows.util.DataSource.toDataSource(app, android.net.Uri.fromFile(audio)),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(600, 0));
    }

    /** The texts the user sees on a screen, each in brackets, in view order. */
    public static String shownText(android.view.View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof android.widget.TextView && v.isShown()) b.append('[').append(((android.widget.TextView) v).getText()).append(']');
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) b.append(shownText(((android.view.ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    public static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
