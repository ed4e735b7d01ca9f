/*
 * Robolectric tests for the curriculum pronunciation game, run against the speech and content
 * servers that StubServerRule provides. Each test opens lesson "pron_th" of module "stub_sounds"
 * through startLesson, sets what the microphone hears before launching CurriculumGameScreenV4, and
 * then drives the screen through taps. sayIt records one answer and returns the screen's private
 * recorderResult field, read by reflection. The tests then check what the screen shows: the score
 * in advanced mode, the extra information and video search, the colour of a repeated failure under
 * flag_limit_red, the word feedback dialog, and the study-set picker.
 */
package us.brinonex.elsa.screens.game.curriculum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;
import static us.brinonex.elsa.testing.GameTestSupport.*;
import static us.brinonex.elsa.testing.StubServerRule.waitFor;

import android.content.Intent;
import android.app.Dialog;

import androidx.fragment.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult;
import us.brinonex.elsa.screens.game.ask.elsa.UserSearchWordYouglishScreen;
import us.brinonex.elsa.testing.AppFlow;
import us.brinonex.elsa.testing.RemoteConfigOverride;
import us.brinonex.elsa.testing.StubServerRule;
import us.brinonex.elsa.score.ScoreFormatter;

@RunWith(RobolectricTestRunner.class)
public class PronunciationGameTest {

    /**
     * JUnit builds a new test class instance for each test, so each test gets its own rule; the
     * waitFor polling used below is also imported from this rule's class.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    /** Taps the mic, speaks (the tone) for a while, taps again, and waits for the server's result. */
    static SpeechRecorderResult sayIt(android.app.Activity game, int recordButtonId) {
        // Lets 2.5 s pass before the first tap so the screen is ready to record; the 1.8 s between
        // the two taps is how long the tone is recorded.
        pass(2500);
        AppFlow.tap(game.findViewById(recordButtonId));
        pass(1800);
        AppFlow.tap(game.findViewById(recordButtonId));
        // Polls until the screen's private recorderResult field has been set by the server's
        // reply; the same object is returned, so callers can compare the screen's text with the
        // exact score it holds.
        waitFor(() -> getField(game, "recorderResult") != null);
        return getField(game, "recorderResult");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void recordingIsScoredByTheSpeechServer() throws Exception {
        // Checking the intent's target class first shows that this lesson is routed to
        // CurriculumGameScreenV4 before the test launches it.
        Intent intent = startLesson("stub_sounds", "pron_th");
        assertEquals(CurriculumGameScreenV4.class.getName(), intent.getComponent().getClassName());
        microphoneHearsTone();
        CurriculumGameScreenV4 game = launch(CurriculumGameScreenV4.class, intent);

        SpeechRecorderResult result = sayIt(game, R.id.record_button);
        // The tone must be recognised as speech and earn a nativeness score above zero, or the
        // score checks below would prove nothing.
        assertTrue(result.isHasSpeech());
        assertTrue(result.getNativenessScorePercentageUser() > 0);
        AppFlow.assertReadable(game.findViewById(R.id.chat_message_part1));

        // Advanced mode shows the score the speech server gave.
        AppFlow.tap(game.findViewById(R.id.toggle_mode).findViewById(R.id.off));
        AppFlow.assertReadable(game.findViewById(R.id.toggle_mode).findViewById(R.id.on));
        AppFlow.assertReadable(game.findViewById(R.id.toggle_mode).findViewById(R.id.off));
        TextView percent = game.findViewById(R.id.native_speaker_percentage);
        assertEquals(View.VISIBLE, game.findViewById(R.id.circular_progress_layout).getVisibility());
        // The expected text comes from the same result through
        // ScoreFormatter.getRoundedPercentage, so the check holds whatever score the server
        // returns.
        assertEquals(String.valueOf(ScoreFormatter.getRoundedPercentage(result.getNativenessScorePercentageUser())),
                percent.getText().toString());

        // "Extra information" opens the word's example; "Watch a video" looks the word up in videos.
        AppFlow.tap(game.findViewById(R.id.ll_expand));
        // After the tap, the expand label switches to the "collapse" string and the expandable
        // layout becomes visible.
        assertEquals(game.getString(R.string.collapse), ((TextView) game.findViewById(R.id.tv_expand)).getText().toString());
        assertEquals(View.VISIBLE, game.findViewById(R.id.ll_expandable_layout).getVisibility());
        AppFlow.tap(game.findViewById(R.id.ll_watch_more));
        Intent videos = AppFlow.startedBy(game);
        AppFlow.assertStarts(UserSearchWordYouglishScreen.class, videos);
        // The video search receives the lesson's word "think" under the extra key
        // "search.word.key".
        assertEquals("think", videos.getStringExtra("search.word.key"));
    }

    /** With flag_limit_red, a sound that failed on an earlier try is shown yellow ("Almost") when it fails again. */
    @Test
    public void limitRedSoftensARepeatedFailure() throws Exception {
        // The flag is set before the lesson is started and the screen launched, so the screen
        // reads the overridden value.
        RemoteConfigOverride.set("flag_limit_red", "true");
        Intent intent = startLesson("stub_sounds", "pron_th");
        microphoneHearsTone();
        CurriculumGameScreenV4 game = launch(CurriculumGameScreenV4.class, intent);
        TextView title = game.findViewById(R.id.chat_title);
        sayIt(game, R.id.record_button);
        waitFor(() -> title.getText().length() > 0);
        // The first failure of the sound shows the plain try-again title.
        assertEquals(game.getString(R.string.sound_game_v3_try_again), title.getText().toString());
        // Clearing the title makes the next waitFor wait for the second verdict rather than return
        // at once on the first verdict's text.
        title.setText("");
        sayIt(game, R.id.record_button);
        waitFor(() -> title.getText().length() > 0);
        assertEquals(game.getString(R.string.almost_not_quite), title.getText().toString());
    }

    @Test
    public void tappingAScoredWordOpensItsFeedback() throws Exception {
        Intent intent = startLesson("stub_sounds", "pron_th");
        microphoneHearsTone();
        CurriculumGameScreenV4 game = launch(CurriculumGameScreenV4.class, intent);
        sayIt(game, R.id.record_button);
        // Gives the scored word time to show before it is tapped.
        pass(1500);

        AppFlow.tap(game.findViewById(R.id.exercise));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The word's score is shown as a percentage.
        String score = ((TextView) dialog.findViewById(R.id.tv_percent)).getText().toString();
        // The pattern accepts only 0 to 100 without leading zeros: "Score: 7" and "Score: 100"
        // match, "Score: 07" and "Score: 101" do not.
        assertTrue(score, score.matches("Score: ([0-9]|[1-9][0-9]|100)"));
    }

    @Test
    public void bookmarkOpensTheStudySetPickerForTheWord() throws Exception {
        Intent intent = startLesson("stub_sounds", "pron_th");
        // No microphone input is set here because this test never records.
        CurriculumGameScreenV4 game = launch(CurriculumGameScreenV4.class, intent);
        pass(2500);
        AppFlow.tap(game.findViewById(R.id.fav_icon));
        pass(200);
        // The picker is found by its fragment tag "custom_list_dialog"; the cast fails the test if
        // that tag holds something other than a DialogFragment.
        DialogFragment picker = (DialogFragment) game.getSupportFragmentManager().findFragmentByTag("custom_list_dialog");
        assertNotNull(picker);
        assertEquals("think", ((TextView) picker.getView().findViewById(R.id.tv_phrase)).getText().toString());
    }
}
