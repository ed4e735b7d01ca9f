/*
 * A Robolectric test of the video conversation game against the stub server. The video plays a
 * question and its model answer, pauses near 5 s and opens the mic. The test then records an
 * answer and toggles the extended score. From there it follows next to the score screen and on to
 * the report, whose details expand behind "View more". The ExoPlayer and the speech result are
 * read from the screen's private fields by reflection.
 */
package us.brinonex.elsa.screens.game.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult;
import us.brinonex.elsa.screens.game.result.GameScoreScreen;
import us.brinonex.elsa.screens.game.result.PLReportScreenV2;
import us.brinonex.elsa.testing.AppFlow;
import us.brinonex.elsa.testing.GameTestSupport;
import us.brinonex.elsa.testing.SignedInUser;
import us.brinonex.elsa.testing.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class VideoConvoGameTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void questionPlaysThenTheAnswerIsScoredAndNextLeadsToTheScore() throws Exception {
        SignedInUser.signInWithStoredSession(SignedInUser.EMAIL);
        GameTestSupport.microphoneHearsTone();
        Intent intent = GameTestSupport.startLesson("stub_talk", "video_cafe");
        assertEquals(VideoConvoGameScreen.class.getName(), intent.getComponent().getClassName());
        VideoConvoGameScreen game = Robolectric.buildActivity(VideoConvoGameScreen.class, intent).setup().get();

        // The video plays the question and its model answer (to 5 s) and stops; then the mic opens.
        View mic = game.findViewById(R.id.record_button);
        // The player field may be null until the video is set up, so it is read afresh on every
        // poll. The wait ends only when playback has passed 5 s, stopped, and the mic is enabled.
        StubServerRule.waitFor(() -> {
            Player player = getField(game, "exoPlayer");
            return player != null && player.getCurrentPosition() >= 5000 && !player.isPlaying() && mic.isEnabled();
        });
        Player player = getField(game, "exoPlayer");
        // Together with the wait, this pins the stop between 5000 and 5999 ms.
        assertTrue(player.getCurrentPosition() < 6000);
        // STATE_READY means the player paused with media still loaded rather than reaching the
        // end, which would be STATE_ENDED.
        assertEquals(Player.STATE_READY, player.getPlaybackState());

        // As in the other games, one tap starts recording and the second, after 2.5 s, stops it.
        AppFlow.tap(mic);
        GameTestSupport.pass(2500);
        AppFlow.tap(mic);
        StubServerRule.waitFor(() -> getField(game, "speechResult") != null);
        assertTrue(((SpeechRecorderResult) getField(game, "speechResult")).isHasSpeech());

        View next = game.findViewById(R.id.next_button);
        // Next is shown only once the answer's result is in, which is also when the score ring can
        // be tapped.
        StubServerRule.waitFor(() -> next.getVisibility() == View.VISIBLE);
        // The score ring opens the extended score; the dimmed backdrop closes it.
        AppFlow.tap(game.findViewById(R.id.circular_progress_layout));
        assertEquals(View.VISIBLE, game.findViewById(R.id.drawer_layout).getVisibility());
        AppFlow.tap(game.findViewById(R.id.black_view));
        assertEquals(View.GONE, game.findViewById(R.id.drawer_layout).getVisibility());

        // Next after the only question ends the lesson and starts the score screen once the server
        // responds.
        AppFlow.tap(next);
        StubServerRule.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent scoreIntent = shadowOf(game).getNextStartedActivity();
        assertEquals(GameScoreScreen.class.getName(), scoreIntent.getComponent().getClassName());

        // The report lists the conversation's score details behind "View more".
        GameScoreScreen score = Robolectric.buildActivity(GameScoreScreen.class, scoreIntent).setup().get();
        // Continue starts the report directly, so its intent can be read without waiting.
        AppFlow.tap(score.findViewById(R.id.txt_continue));
        Intent reportIntent = shadowOf(score).getNextStartedActivity();
        assertEquals(PLReportScreenV2.class.getName(), reportIntent.getComponent().getClassName());
        PLReportScreenV2 report = Robolectric.buildActivity(PLReportScreenV2.class, reportIntent).setup().get();
        View details = report.findViewById(R.id.rv_chart_inner_details);
        // The details list starts hidden, and one tap on "View more" shows it and relabels the
        // toggle.
        assertEquals(View.GONE, details.getVisibility());
        AppFlow.tap(report.findViewById(R.id.ll_view_more));
        assertEquals(View.VISIBLE, details.getVisibility());
        assertEquals(report.getString(R.string.view_less), ((TextView) report.findViewById(R.id.tv_view_more)).getText().toString());
    }
}
