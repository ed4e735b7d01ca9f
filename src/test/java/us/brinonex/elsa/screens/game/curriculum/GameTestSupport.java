package us.brinonex.elsa.screens.game.curriculum;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import us.brinonex.elsa.api.content.server.client.ContentServerClientConfig;
import us.brinonex.elsa.api.content.server.model.ElsaContents;
import us.brinonex.elsa.content.holder.ContentHolder;
import us.brinonex.elsa.content.holder.ContentLoader;
import us.brinonex.elsa.content.holder.LocalLesson;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.helper.SuccessFailureCallback;
import us.brinonex.elsa.screens.level.LevelUtils;
import us.brinonex.elsa.testing.StubServerRule;

/** Shared by the game tests: fetch the content index, download a lesson and start its game as the app does. */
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

    /** Fetches the content index from the content server, as ModuleDownloader does, and binds it. */
    public static ContentHolder loadContents() throws IOException {
        ElsaContents contents = ContentServerClientConfig.getContentServerInterfaceTimeOut(30).getContents().execute().body();
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        prefs.getContentPrefs().updateAppContents(contents);
        ContentLoader.bindContentsGlobally();
        return GlobalContext.get(GlobalContext.CONTENT_HOLDER);
    }

    /**
     * Downloads the lesson with LevelUtils.downloadLesson and starts it with LevelUtils.startLesson
     * (as the lesson list does); returns the intent of the game screen it started.
     */
    public static Intent startLesson(String moduleId, String lessonId) throws IOException {
        ContentHolder holder = loadContents();
        ScreenBase host = Robolectric.buildActivity(HostScreen.class).setup().get();
        final int[] outcome = {0};
        LevelUtils.downloadLesson(host, lessonId, moduleId, false, new SuccessFailureCallback() {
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
        LevelUtils.startLesson(host, lesson, lesson.getThemeId(), "", "", false, false, true, false, null);
        Intent game = shadowOf(host).getNextStartedActivity();
        assertNotNull("no game screen started", game);
        return game;
    }

    /** Starts the game activity from the intent LevelUtils built. */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Grants the microphone; it hears a steady 200 Hz tone (speech-loud); without this it hears silence. */
    public static void feedTone() {
        feedTone(Double.POSITIVE_INFINITY);
    }

    /** As feedTone, with the tone lasting the given seconds of each recording (a word said in its time), then silence. */
    public static void feedTone(double seconds) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The provider is asked on every read, so each recording's position is kept by its AudioRecord.
        java.util.Map<Object, long[]> heard = new java.util.WeakHashMap<>();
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
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void waitFor(BooleanSupplier condition) {
        StubServerRule.waitFor(condition);
    }

    /** Reads a private field of a screen (the result it received from the speech server). */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(target);
            } catch (NoSuchFieldException e) {
                // look further up
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }
}
