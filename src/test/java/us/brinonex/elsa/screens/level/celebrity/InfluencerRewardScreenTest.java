/*
 * Robolectric tests of the reward screen that follows a lesson in an influencer topic. Each test
 * first loads the content index from the server into preferences and binds it. It then opens the
 * screen with a lessons-played count, which decides which reward, if any, is unlocked. Finally it
 * checks which player view is visible and that leaving starts GameScoreScreen with the lesson's
 * extras. loadContents must run before open, so the bound contents exist when the screen is set
 * up.
 */
package us.brinonex.elsa.screens.level.celebrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.content.server.client.ContentServerClientConfig;
import us.brinonex.elsa.api.content.server.model.ElsaContents;
import us.brinonex.elsa.content.holder.ContentLoader;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.screens.game.result.GameScoreScreen;
import us.brinonex.elsa.testing.AppFlow;
import us.brinonex.elsa.testing.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class InfluencerRewardScreenTest {
    /**
     * Gives each test its own server; the content index, and the hosted video in the second test,
     * are fetched from it.
     */
    @Rule public StubServerRule server = new StubServerRule();

    /** The content index from the server, bound as the home screen binds it. */
    private static void loadContents() throws Exception {
        // execute() runs the Retrofit call synchronously on the test thread, and body() is the
        // parsed index; the 30 is passed as the client's timeout setting.
        ElsaContents contents = ContentServerClientConfig.getContentServerInterfaceTimeOut(30).getContents().execute().body();
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        // The index is stored in the content preferences first and only then bound globally.
        prefs.getContentPrefs().updateAppContents(contents);
        ContentLoader.bindContentsGlobally();
    }

    /** Opened as GameHandler.showNextScreen opens it after a lesson of an influencer topic. */
    private static InfluencerRewardScreen open(int lessonsPlayedInTopic) {
        // The extras below use the keys the lesson flow passes, and the close tests read the same
        // values back from the GameScoreScreen intent to show they are forwarded unchanged.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfluencerRewardScreen.class);
        intent.putExtra("prev.skill.score", 55f);
        intent.putExtra("topic.id.key", "TOPIC_EVERYDAY");
        intent.putExtra("module.id.key", "stub_sounds");
        // This count picks the reward: 3 unlocks none, 5 the YouTube video and 10 the
        // server-hosted video, as the three tests show.
        intent.putExtra("topic.lessons.played.count.key", lessonsPlayedInTopic);
        // setup() drives the activity through create, start and resume, and idling the main looper
        // then runs posted work so the views and fragments have settled before the asserts.
        InfluencerRewardScreen screen = Robolectric.buildActivity(InfluencerRewardScreen.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void theUnlockedYoutubeRewardIsShownAndCloseGoesOnToTheScore() throws Exception {
        loadContents();
        // Five lessons played with the default mode of 5 unlock reward 1, a YouTube video.
        InfluencerRewardScreen screen = open(5);
        // Exactly one of the two player views is shown: the YouTube one here and the ExoPlayer
        // view when the reward is hosted.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.celebrity_youtube_player).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.player_view).getVisibility());
        // The YouTube stand-in reports the service missing: no player, but the screen stays usable.
        assertTrue(!screen.isFinishing());

        // Tapping close is what starts the score screen; nothing is started before it.
        AppFlow.tap(screen.findViewById(R.id.close_button));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(GameScoreScreen.class.getName(), next.getComponent().getClassName());
        assertEquals("stub_sounds", next.getStringExtra("module.id.key"));
        assertEquals("TOPIC_EVERYDAY", next.getStringExtra("topic.id.key"));
        // A zero delta makes this an exact match, since 55f passes through untouched.
        assertEquals(55f, next.getFloatExtra("prev.skill.score", 0f), 0f);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theUnlockedHostedRewardPlaysAndCloseGoesOnToTheScore() throws Exception {
        loadContents();
        // Ten lessons unlock reward 2, a video the content server hosts, played through ExoPlayer.
        InfluencerRewardScreen screen = open(10);
        PlayerView view = screen.findViewById(R.id.player_view);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.celebrity_youtube_player).getVisibility());
        Player player = view.getPlayer();
        // waitFor polls until ExoPlayer has buffered the video from the server; STATE_READY means
        // it can start playing, and a positive duration shows the media was read.
        StubServerRule.waitFor(() -> player.getPlaybackState() == Player.STATE_READY);
        assertTrue(player.getDuration() > 0);
        // exo_play is the PlayerView's own play control, so the video plays to STATE_ENDED before
        // close is tested.
        AppFlow.tap(screen.findViewById(R.id.exo_play));
        StubServerRule.waitFor(() -> player.getPlaybackState() == Player.STATE_ENDED);

        AppFlow.tap(screen.findViewById(R.id.close_button));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(GameScoreScreen.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withNoRewardUnlockedBackStillLeadsToTheScore() throws Exception {
        loadContents();
        InfluencerRewardScreen screen = open(3);
        // With 3 lessons no reward is unlocked, so no fragment is attached to show one.
        assertTrue(screen.getSupportFragmentManager().getFragments().isEmpty());
        // Back, not close, is used here, and it must still lead to the score with the module
        // extra.
        screen.onBackPressed();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(GameScoreScreen.class.getName(), next.getComponent().getClassName());
        assertEquals("stub_sounds", next.getStringExtra("module.id.key"));
    }
}
