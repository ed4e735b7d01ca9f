package us.brinonex.elsa.screens.game.karaoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.LocalServer;
import us.brinonex.elsa.R;
import us.brinonex.elsa.screens.game.conversation.GameTestSupport;
import us.brinonex.elsa.testing.StubServerRule;

/**
 * Nothing in the app opens karaoke except the retry button of its own result screen
 * (KaraokeResultScreen), so the game is started with the extras that button passes: the song JSON,
 * the media file and its URL. The media is the stand-in content server's synthesised WAV.
 */
@RunWith(RobolectricTestRunner.class)
public class KaraokeGameTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    private static final String LINES = "[{\"start_time\":\"00:00.000\",\"end_time\":\"00:01.500\",\"sentence\":\"Wash your hands\"},"
            + "{\"start_time\":\"00:01.500\",\"end_time\":\"00:03.000\",\"sentence\":\"Stay at home\"}]";

    // Not covered: the song itself. The intro LottieAnimationView (R.id.lottie) in
    // activity_karaoke_game_screen carries no animation, so its onAnimationEnd (which builds the
    // lyrics and starts playback) never comes.

    private Intent retryIntent(String json) throws Exception {
        String url = LocalServer.url() + "content/media/tts.wav?text=Wash%20your%20hands.%20Stay%20at%20home.";
        File media = new File(RuntimeEnvironment.getApplication().getCacheDir(), "karaoke_song.wav");
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertTrue(response.isSuccessful());
            Files.write(media.toPath(), response.body().bytes());
        }
        return new Intent(RuntimeEnvironment.getApplication(), KaraokeGameScreen.class)
                .putExtra("karaoke.json.key", json)
                .putExtra("karaoke.media.path", media.getAbsolutePath())
                .putExtra("karaoke.id", "song1")
                .putExtra("karaoke.media.url", url);
    }

    @Test
    public void songWithoutExercisesClosesWithANotice() throws Exception {
        GameTestSupport.signInGuest();
        KaraokeGameScreen game = Robolectric.buildActivity(KaraokeGameScreen.class,
                retryIntent("{\"id\":\"song1\",\"singalong\":" + LINES + "}")).setup().get();
        assertTrue(game.isFinishing());
        assertEquals(game.getString(R.string.failed_to_load_lesson), ShadowToast.getTextOfLatestToast());
    }
}
