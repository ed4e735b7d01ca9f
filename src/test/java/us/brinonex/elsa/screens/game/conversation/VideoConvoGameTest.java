package us.brinonex.elsa.screens.game.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.google.android.exoplayer2.Player;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import us.brinonex.elsa.testing.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class VideoConvoGameTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void lessonVideoIsLoadedAndPlayed() throws Exception {
        GameTestSupport.signInGuest();
        GameTestSupport.loadContents();
        Intent intent = GameTestSupport.downloadAndStart(GameTestSupport.host(), "stub_talk", "video_cafe");
        assertEquals(VideoConvoGameScreen.class.getName(), intent.getComponent().getClassName());

        VideoConvoGameScreen game = Robolectric.buildActivity(VideoConvoGameScreen.class, intent).setup().get();
        assertFalse(game.isFinishing());
        StubServerRule.waitFor(() -> {
            Player player = GameTestSupport.field(game, "exoPlayer");
            return player != null && player.getPlaybackState() == Player.STATE_ENDED;
        });
        Player player = GameTestSupport.field(game, "exoPlayer");
        assertNotNull(player);
        // The stand-in's lesson video is a 7 s tone.
        assertEquals(7000, player.getDuration());
    }
}
