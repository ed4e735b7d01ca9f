/*
 * Robolectric tests for the word-stress game on lesson "word_stress_1" of module "stub_sounds".
 * play opens the lesson, sets the microphone to a tone or to silence, checks the word "banana" and
 * its hints, records once, and waits for the screen's private speechResult field. One test checks
 * the server's stress markers, the total score and moving on with skip. The other checks the toast
 * shown when silence is sent.
 */
package us.brinonex.elsa.screens.game.curriculum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;
import static us.brinonex.elsa.testing.GameTestSupport.*;
import static us.brinonex.elsa.testing.StubServerRule.waitFor;

import android.content.Intent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult;
import us.brinonex.elsa.score.GameScoreCalculator;
import us.brinonex.elsa.testing.AppFlow;
import us.brinonex.elsa.testing.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class WordStressGameTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * speak chooses between a tone of length 0.7 passed to microphoneHearsToneFor and silence;
     * either way the method returns only after the server's result has been stored in
     * speechResult.
     */
    private WordStressGameScreen play(boolean speak) throws Exception {
        Intent intent = startLesson("stub_sounds", "word_stress_1");
        assertEquals(WordStressGameScreen.class.getName(), intent.getComponent().getClassName());
        if (speak) {
            microphoneHearsToneFor(0.7);
        } else {
            microphoneHearsSilence();
        }
        WordStressGameScreen game = launch(WordStressGameScreen.class, intent);
        pass(2500);
        // The word to say and its hints show before the user records.
        assertEquals("banana", AppFlow.textOnScreen(game.findViewById(R.id.content_view)));
        assertEquals(game.getString(R.string.view_moe), AppFlow.textOnScreen(game.findViewById(R.id.txtMoreDetails)));
        assertFalse(AppFlow.textOnScreen(game.findViewById(R.id.hints_view)).isEmpty());
        AppFlow.tap(game.findViewById(R.id.record_button));
        pass(1800);
        AppFlow.tap(game.findViewById(R.id.record_button));
        // speechResult is set for silence too; the silence test reads isHasSpeech() == false from
        // it, so this wait is not a test of speech.
        waitFor(() -> getField(game, "speechResult") != null);
        return game;
    }

    @Test
    public void stressIsScoredByTheSpeechServer() throws Exception {
        WordStressGameScreen game = play(true);
        SpeechRecorderResult result = getField(game, "speechResult");
        assertTrue(result.isHasSpeech());
        // The server returns three stress markers for the word.
        assertEquals(3, result.getWordStressMarkers().size());
        // The score the screen keeps is computed from that result: the stressed syllable, said well, earns its points.
        assertNotNull(getField(game, "lastScoreType"));
        // The screen's GameScoreCalculator holds a total of 100 for this one answer.
        assertEquals(100, ((GameScoreCalculator) getField(game, "scoreCalculator")).getTotalScore());
        // Once scored, the user moves on with skip: the next of the lesson's two words is shown.
        waitFor(() -> game.findViewById(R.id.skip_button_layout).getVisibility() == View.VISIBLE);
        AppFlow.tap(game.findViewById(R.id.skip_button_layout));
        // currentQuestionIndex counts from zero, so 1 means the second of the lesson's two words
        // is now current.
        assertEquals(1, (int) getField(game, "currentQuestionIndex"));
    }

    @Test
    public void silenceIsReportedAsNotHeard() throws Exception {
        WordStressGameScreen game = play(false);
        SpeechRecorderResult result = getField(game, "speechResult");
        assertFalse(result.isHasSpeech());
        String toast = ShadowToast.getTextOfLatestToast();
        // Either message passes, since silence may be reported as not heard or as a sentence that
        // could not be decoded.
        assertTrue(toast, game.getString(R.string.elsa_didnt_hear).equals(toast)
                || game.getString(R.string.sentence_not_decoded_error).equals(toast));
    }
}
