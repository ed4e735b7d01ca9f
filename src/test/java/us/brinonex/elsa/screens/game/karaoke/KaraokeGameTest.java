/*
 * A Robolectric test of karaoke from intro to result screen, plus a test of a song that cannot be
 * played. retryIntent downloads song1.wav from LocalServer into the app's cache and builds the
 * same extras the result screen's retry button passes. fetch does each download with OkHttp. The
 * main test checks that the song's two sentences are scored, that the progress carries over to
 * KaraokeResultScreen, that the shared PNG is not blank, and that retry passes the same song JSON
 * again. The second test feeds JSON with no exercises and expects the screen to close with a
 * toast.
 */
package us.brinonex.elsa.screens.game.karaoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.LocalServer;
import us.brinonex.elsa.R;
import us.brinonex.elsa.testing.AppFlow;
import us.brinonex.elsa.testing.GameTestSupport;
import us.brinonex.elsa.testing.SignedInUser;
import us.brinonex.elsa.testing.StubServerRule;

/**
 * Nothing in the app opens karaoke except the retry button of its own result screen
 * (KaraokeResultScreen), so the game is started with the extras that button passes: the song JSON,
 * the media file and its URL, here the stand-in content server's song1.
 */
@RunWith(RobolectricTestRunner.class)
public class KaraokeGameTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Downloads a URL synchronously and returns its body bytes; a non-2xx status fails the test,
     * and try-with-resources closes the response either way.
     */
    private static byte[] fetch(String url) throws Exception {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertTrue(response.isSuccessful());
            return response.body().bytes();
        }
    }

    /**
     * The song JSON is a parameter so a test can pass any content, while the media file, id and
     * URL are always those of song1.
     */
    private Intent retryIntent(String json) throws Exception {
        String url = LocalServer.url() + "content/karaoke/song1.wav";
        File media = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song1.wav");
        Files.write(media.toPath(), fetch(url));
        return new Intent(RuntimeEnvironment.getApplication(), KaraokeGameScreen.class)
                .putExtra("karaoke.json.key", json)
                .putExtra("karaoke.media.path", media.getAbsolutePath())
                .putExtra("karaoke.id", "song1")
                .putExtra("karaoke.media.url", url);
    }

    /** Drawn with the native graphics, so that the shared picture holds what the card shows. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void introThenSongWithItsSentencesScoredThenTheResult() throws Exception {
        SignedInUser.signInWithStoredSession(SignedInUser.EMAIL);
        GameTestSupport.microphoneHearsTone();
        // The JSON is decoded as UTF-8 and kept as a String so the retry check at the end can
        // compare it exactly.
        String song = new String(fetch(LocalServer.url() + "content/karaoke/song1.json"), "UTF-8");
        KaraokeGameScreen game = Robolectric.buildActivity(KaraokeGameScreen.class, retryIntent(song)).setup().get();
        LottieAnimationView intro = game.findViewById(R.id.lottie);
        // The intro (a 2 s animation) has played and the song started after it.
        assertEquals(2.0, intro.getDuration() / 1000.0, 0.01);
        assertEquals(View.GONE, game.findViewById(R.id.rl_dark).getVisibility());

        // The game starts the next activity only when it is done, so this wait covers the whole
        // song.
        StubServerRule.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        List<?> scored = getField(game, "sentenceResults");
        // Both sentences of song1 must have a result in the private sentenceResults list.
        assertEquals(2, scored.size());
        Intent result = shadowOf(game).getNextStartedActivity();
        assertEquals(KaraokeResultScreen.class.getName(), result.getComponent().getClassName());
        // The default of 0 makes a missing progress extra fail the check.
        int progress = result.getIntExtra("karaoke.progress", 0);
        assertTrue(progress > 0);

        KaraokeResultScreen screen = Robolectric.buildActivity(KaraokeResultScreen.class, result).setup().get();
        assertEquals(String.valueOf(progress), ((TextView) screen.findViewById(R.id.tv_progress_value)).getText().toString());
        // Share result shares a picture of the share card, which shows the result.
        AppFlow.tap(screen.findViewById(R.id.tv_share));
        // The share tap starts a chooser; the actual send intent is read from its EXTRA_INTENT.
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        // The picture is read back from the file the screen wrote in its cache,
        // Images/share_image.png.
        byte[] png = Files.readAllBytes(new File(screen.getCacheDir(), "Images/share_image.png").toPath());
        Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
        Set<Integer> colours = new HashSet<>();
        // Every pixel's colour goes into a set; a blank card gives a set of size 1, so more than
        // one colour means something was drawn.
        for (int x = 0; x < picture.getWidth(); x++) {
            for (int y = 0; y < picture.getHeight(); y++) {
                colours.add(picture.getPixel(x, y));
            }
        }
        assertTrue("the shared picture is blank", colours.size() > 1);
        AppFlow.tap(screen.findViewById(R.id.tv_retry));
        // Retry must pass the same song JSON that started the game.
        assertEquals(song, shadowOf(screen).getNextStartedActivity().getStringExtra("karaoke.json.key"));
    }

    @Test
    public void songWithoutExercisesClosesWithANotice() throws Exception {
        SignedInUser.signInWithStoredSession(SignedInUser.EMAIL);
        // This JSON has a singalong line but no exercises, so the game must finish at once and
        // show the failed-to-load toast.
        KaraokeGameScreen game = Robolectric.buildActivity(KaraokeGameScreen.class,
                retryIntent("{\"id\":\"song1\",\"singalong\":[{\"start_time\":\"00:00.300\",\"end_time\":\"00:02.300\",\"sentence\":\"Wash your hands\"}]}"))
                .setup().get();
        assertTrue(game.isFinishing());
        assertEquals(game.getString(R.string.failed_to_load_lesson), ShadowToast.getTextOfLatestToast());
    }
}
