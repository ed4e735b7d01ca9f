package us.brinonex.elsa.testing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.UnaryOperator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import us.brinonex.elsa.api.content.server.client.ContentServerClientConfig;
import us.brinonex.elsa.api.content.server.model.ElsaContents;
import us.brinonex.elsa.config.AppDirectoryPath;
import us.brinonex.elsa.content.holder.ContentHolder;
import us.brinonex.elsa.content.holder.ContentLoader;
import us.brinonex.elsa.content.holder.LocalLesson;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.helper.SuccessFailureCallback;
import us.brinonex.elsa.screens.level.LevelUtils;
import us.brinonex.elsa.utils.ViewUtils;

/**
 * Shared by the game tests: the content index as the app loads it, a lesson downloaded and started
 * as the lesson lists do, what the microphone hears, and time passing while the recorder runs.
 */
public final class GameTestSupport {

    private GameTestSupport() {
    }

    /** The screen a lesson is started from (LevelUtils needs a ScreenBase). */
    public static class HostScreen extends ScreenBase {
        @Override
        public String getScreenIdentifier() {
            return "Test Host";
        }
    }

    /**
     * The app's 800 ms click lock and its lesson folder are static: a lock or lessons left by an
     * earlier test would drop taps or skip downloads.
     */
    public static void releaseInputLockAndDeleteLessons() {
        ViewUtils.enableUserInput();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        deleteTree(new File(AppDirectoryPath.APP_MODULES_DIRECTORY_PATH));
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /** What the home screen's ModuleContentsCallback does with the content server's answer. */
    public static ContentHolder loadContents() throws Exception {
        return loadContents(json -> json);
    }

    /** As above, with the served contents edited (as JSON) before the app stores them. */
    public static ContentHolder loadContents(UnaryOperator<String> edit) throws Exception {
        ElsaContents served = ContentServerClientConfig.getContentServerInterfaceTimeOut(30).getContents().execute().body();
        ElsaContents contents = GsonFactory.get().fromJson(edit.apply(GsonFactory.get().toJson(served)), ElsaContents.class);
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        prefs.getContentPrefs().updateAppContents(contents);
        ContentLoader.bindContentsGlobally();
        return GlobalContext.get(GlobalContext.CONTENT_HOLDER);
    }

    /**
     * Loads the content index, downloads the lesson with LevelUtils.downloadLesson and starts it with
     * LevelUtils.startLesson, as the lesson lists do; returns the intent of the game screen it started.
     */
    public static Intent startLesson(String moduleId, String lessonId) throws Exception {
        ContentHolder holder = loadContents();
        ScreenBase host = Robolectric.buildActivity(HostScreen.class).setup().get();
        final int[] outcome = {0};
        LevelUtils.downloadLesson(host, lessonId, moduleId, true, new SuccessFailureCallback() {
            @Override
            public void onSuccess() {
                outcome[0] = 1;
            }

            @Override
            public void onFailure() {
                outcome[0] = 2;
            }
        });
        StubServerRule.waitFor(() -> outcome[0] != 0);
        assertTrue("lesson download failed", outcome[0] == 1);
        LocalLesson lesson = holder.getLessonFromId(moduleId, lessonId);
        LevelUtils.startLesson(host, lesson, lesson.getThemeId(), false);
        Intent game = shadowOf(host).getNextStartedActivity();
        assertNotNull("no game screen started", game);
        return game;
    }

    /** Starts the game activity from the intent LevelUtils built. */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        T game = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return game;
    }

    /** Grants the microphone; it hears a steady 200 Hz tone (speech-loud). */
    public static void microphoneHearsTone() {
        microphoneHearsToneFor(Double.POSITIVE_INFINITY);
    }

    /** Grants the microphone; it hears nothing. */
    public static void microphoneHearsSilence() {
        microphoneHearsToneFor(0);
    }

    /** As microphoneHearsTone, with the tone lasting the given seconds of each recording (a word said in its time), then silence. */
    public static void microphoneHearsToneFor(double seconds) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The provider is asked on every read, so each recording's position is kept by its AudioRecord.
        Map<Object, long[]> heard = new WeakHashMap<>();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                long[] sample = heard.computeIfAbsent(record, r -> new long[1]);
                for (int i = 0; i < sizeInShorts; i++, sample[0]++) {
                    audioData[offsetInShorts + i] = sample[0] >= seconds * 16000 ? 0 : (short) (9000 * Math.sin(2 * Math.PI * 200 * sample[0] / 16000.0));
                }
                return sizeInShorts;
            }
        });
    }

    /** Lets real and looper time pass for the given milliseconds (the recorder runs in real time). */
    public static void pass(long millis) {
        long end = System.currentTimeMillis() + millis;
        StubServerRule.waitFor(() -> System.currentTimeMillis() > end);
    }
}
