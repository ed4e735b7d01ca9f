/*
 * A Robolectric test for the intonation game on lesson "sentence_stress_1" of module
 * "stub_sounds". It dismisses the first-start tutorial, waits for the mic to be enabled, records a
 * tone for 2.5 s and waits for the screen's private speechResult field. It then checks that the
 * advanced tab shows the server's score and that the look-up control turns word look-up on.
 */
package us.brinonex.elsa.screens.game.intonation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;
import static us.brinonex.elsa.testing.GameTestSupport.*;
import static us.brinonex.elsa.testing.StubServerRule.waitFor;

import android.content.Intent;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult;
import us.brinonex.elsa.testing.AppFlow;
import us.brinonex.elsa.testing.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class IntonationGameTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void intonationIsScoredByTheSpeechServer() throws Exception {
        Intent intent = startLesson("stub_sounds", "sentence_stress_1");
        assertEquals(IntonationGameScreenV3.class.getName(), intent.getComponent().getClassName());
        microphoneHearsTone();
        IntonationGameScreenV3 game = launch(IntonationGameScreenV3.class, intent);
        // The first start shows the tutorial; "got it" opens the first sentence.
        AppFlow.tap(game.findViewById(R.id.tv_got_it));
        // Time for the sentence to start playing before the test waits on the mic.
        pass(2500);
        waitFor(() -> game.findViewById(R.id.record_button).isEnabled());   // the mic is off while the sentence plays
        AppFlow.tap(game.findViewById(R.id.record_button));
        // The tone is recorded for 2.5 s between the two taps on the mic.
        pass(2500);
        AppFlow.tap(game.findViewById(R.id.record_button));
        waitFor(() -> getField(game, "speechResult") != null);
        SpeechRecorderResult result = getField(game, "speechResult");
        assertTrue(result.isHasSpeech());

        // The advanced tab (open once the score sound has played) shows the server's score.
        pass(1500);
        AppFlow.tap(game.findViewById(R.id.toggle_mode).findViewById(R.id.off));
        TextView percent = game.findViewById(R.id.native_speaker_percentage);
        // Unlike the pronunciation test, the expected text truncates with an int cast: a score of
        // 72.9 is expected as "72".
        assertEquals(String.valueOf((int) result.getNativenessScorePercentageUser()), percent.getText().toString());

        // "Look up words" turns word look-up on.
        AppFlow.tap(game.findViewById(R.id.ll_lookup_toggle));
        // The tap lands on the enclosing layout, yet the toggle inside it must end up checked.
        assertTrue(((ToggleButton) game.findViewById(R.id.toggle_lookup)).isChecked());
    }
}
