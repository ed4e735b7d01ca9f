/*
 * Robolectric tests of the conversation game against the stub server, covering play mode, watch
 * mode, a linking conversation and silence. The helper start sets the intro-hiding remote config
 * flag, opens the lesson and checks the mode extra. The two answer helpers differ in how a
 * recording begins. answer taps record to start, while sayAnswer waits for the screen to start
 * recording itself. Both stop with a tap and then wait until the screen's private speechResult
 * field is set. Private fields (speechResult, scoreType, player, recorderHelper) are read by name
 * through reflection, so they must keep those names.
 */
package us.brinonex.elsa.screens.game.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult;
import us.brinonex.elsa.game.FinishedGameData;
import us.brinonex.elsa.game.GameType;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.score.ScoreType;
import us.brinonex.elsa.screens.game.helper.RecorderHelper;
import us.brinonex.elsa.screens.game.result.GameScoreScreen;
import us.brinonex.elsa.sound.SoundPlayer;
import us.brinonex.elsa.testing.AppFlow;
import us.brinonex.elsa.testing.GameTestSupport;
import us.brinonex.elsa.testing.RemoteConfigOverride;
import us.brinonex.elsa.testing.SignedInUser;
import us.brinonex.elsa.testing.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class ConversationGameTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    /** The lesson list starts the conversation straight in play mode when flag_hide_level_intro is on, else in watch mode. */
    private ConversationGameScreen start(boolean play) throws Exception {
        SignedInUser.signInWithStoredSession(SignedInUser.EMAIL);
        // The flag must be set before the lesson is started, since the intent carries the mode
        // chosen from it.
        RemoteConfigOverride.set("flag_hide_level_intro", String.valueOf(play));
        Intent intent = GameTestSupport.startLesson("stub_talk", "convo_greeting");
        assertEquals(ConversationGameScreen.class.getName(), intent.getComponent().getClassName());
        // A missing extra reads as false, so watch mode is also the result when the lesson list
        // adds nothing.
        assertEquals(play, intent.getBooleanExtra("is.convo.game.play.selected", false));
        return Robolectric.buildActivity(ConversationGameScreen.class, intent).setup().get();
    }

    /**
     * Waits until the mic can be used, taps to start and again after 2.5 s of simulated time to
     * stop. It returns once the screen has stored its speech result.
     */
    private static void answer(ConversationGameScreen game) {
        View record = game.findViewById(R.id.record_button);
        StubServerRule.waitFor(() -> record.isEnabled() && record.getVisibility() == View.VISIBLE);
        AppFlow.tap(record);
        GameTestSupport.pass(2500);
        AppFlow.tap(record);
        // speechResult is read reflectively, so this wait breaks if the screen's field is renamed.
        StubServerRule.waitFor(() -> getField(game, "speechResult") != null);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void answerIsRecordedAndScored() throws Exception {
        GameTestSupport.microphoneHearsTone();
        ConversationGameScreen game = start(true);
        // Both feedback modes show the answer to say: advanced in its own view, then standard.
        View toggle = game.findViewById(R.id.toggle_mode);
        // Tapping the off side switches to advanced feedback, whose answer view is checked first.
        AppFlow.tap(toggle.findViewById(R.id.off));
        AppFlow.assertReadable(toggle.findViewById(R.id.on));
        AppFlow.assertReadable(toggle.findViewById(R.id.off));
        assertEquals("I'm fine, thank you.", AppFlow.textOnScreen(game.findViewById(R.id.answer_advanced)));
        AppFlow.tap(toggle.findViewById(R.id.on));
        assertEquals("I'm fine, thank you.", AppFlow.textOnScreen(game.findViewById(R.id.answer)));
        answer(game);
        // After the answer is scored, the first pair's question is still shown.
        assertEquals("Hi! How are you today?", ((TextView) game.findViewById(R.id.question)).getText().toString());

        SpeechRecorderResult result = getField(game, "speechResult");
        assertTrue(result.isSentenceDecoded());
        ScoreType type = getField(game, "scoreType");
        // The expected rating follows the stored score type: CORRECT shows excellent, INCORRECT
        // shows not_quite, and any other type shows almost_there.
        int expected = type == ScoreType.CORRECT ? R.string.excellent
                : type == ScoreType.INCORRECT ? R.string.not_quite : R.string.almost_there;
        TextView ranking = game.findViewById(R.id.tv_ranking_result);
        assertEquals(View.VISIBLE, ranking.getVisibility());
        assertEquals(game.getString(expected), ranking.getText().toString());

        // The ear plays the answer back; the stop button shown meanwhile stops it.
        SoundPlayer player = getField(game, "player");
        View stop = game.findViewById(R.id.stop_audio);
        // Waiting for any earlier playback to finish means the stop button that appears next comes
        // from the play tap.
        StubServerRule.waitFor(() -> !player.isPlaying());
        AppFlow.tap(game.findViewById(R.id.play_button));
        StubServerRule.waitFor(() -> stop.getVisibility() == View.VISIBLE);
        AppFlow.tap(stop);
        // Stop must halt the player at once and hide itself in the same tap.
        assertTrue(!player.isPlaying());
        assertEquals(View.GONE, stop.getVisibility());

        // The user moves on with skip: the next pair's question is asked.
        View skip = game.findViewById(R.id.skip_button_layout);
        // Skip is usable only once the answer has been handled, hence the wait before tapping.
        StubServerRule.waitFor(() -> skip.isEnabled() && skip.getVisibility() == View.VISIBLE);
        AppFlow.tap(skip);
        assertEquals("Nice to meet you.", ((TextView) game.findViewById(R.id.question)).getText().toString());
    }

    @Test
    public void watchModePlaysEveryPairThenTheLastAnswerIsRecorded() throws Exception {
        GameTestSupport.microphoneHearsTone();
        ConversationGameScreen game = start(false);
        // In watch mode the pairs play without recording, and answer records the last one, whose
        // question is then shown.
        answer(game);
        assertEquals("Nice to meet you.", ((TextView) game.findViewById(R.id.question)).getText().toString());
        assertTrue(((SpeechRecorderResult) getField(game, "speechResult")).isHasSpeech());
    }

    /** In play mode the mic records on its own once the question is heard: the user says the answer and taps it to stop. */
    private static void sayAnswer(ConversationGameScreen game) {
        RecorderHelper recorder = getField(game, "recorderHelper");
        // No tap starts the recording; the test waits until the recorder reports it is recording.
        StubServerRule.waitFor(recorder::isRecording);
        GameTestSupport.pass(2500);
        // This single tap stops the recording that the screen started.
        AppFlow.tap(game.findViewById(R.id.record_button));
        StubServerRule.waitFor(() -> getField(game, "speechResult") != null);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLinkageConversationPlaysThroughWithItsLinksScored() throws Exception {
        SignedInUser.signInWithStoredSession(SignedInUser.EMAIL);
        RemoteConfigOverride.set("flag_hide_level_intro", "true");
        // Each answer said in its time, the linked words run together.
        GameTestSupport.microphoneHearsToneFor(1.2);
        Intent intent = GameTestSupport.startLesson("stub_linking", "convo_linking");
        AppFlow.assertStarts(ConversationGameScreen.class, intent);
        ConversationGameScreen game = Robolectric.buildActivity(ConversationGameScreen.class, intent).setup().get();
        // Each pass answers one pair, checks its question and scores, then skips. After the second
        // pair the skip ends the lesson.
        for (String question : new String[] {"When do you get up?", "Where is your bag?"}) {
            sayAnswer(game);
            assertEquals(question, ((TextView) game.findViewById(R.id.question)).getText().toString());
            // A positive user linkage score shows the links in the answer were scored.
            assertTrue(((SpeechRecorderResult) getField(game, "speechResult")).getTargetLinkageScorePercentageUser() > 0);
            assertEquals(ScoreType.CORRECT, getField(game, "scoreType"));
            View skip = game.findViewById(R.id.skip_button_layout);
            StubServerRule.waitFor(() -> skip.isEnabled() && skip.getVisibility() == View.VISIBLE);
            AppFlow.tap(skip);
        }
        // The last skip ends the lesson, scored by its links.
        StubServerRule.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        AppFlow.assertStarts(GameScoreScreen.class, shadowOf(game).getNextStartedActivity());
        // The finished game's data is read from the global context, where the screen leaves it on
        // ending the lesson.
        FinishedGameData finished = GlobalContext.get(GlobalContext.FINISHED_GAME_DATA);
        assertEquals(GameType.CONVERSATION_LINKAGE, finished.getGameType());
        assertTrue(finished.getNativeScorePercentage() > 0);
    }

    @Test
    public void silenceIsNotScoredAsSpeech() throws Exception {
        // Silence makes the recording contain no speech, so the answer must be marked INCORRECT.
        GameTestSupport.microphoneHearsSilence();
        ConversationGameScreen game = start(true);
        sayAnswer(game);

        SpeechRecorderResult result = getField(game, "speechResult");
        assertTrue(!result.isHasSpeech());
        assertEquals(ScoreType.INCORRECT, getField(game, "scoreType"));
        // The toast depends on decoding: a decoded sentence gives elsa_didnt_hear, an undecoded
        // one gives sentence_not_decoded_error.
        int notice = result.isSentenceDecoded() ? R.string.elsa_didnt_hear : R.string.sentence_not_decoded_error;
        assertEquals(game.getString(notice), ShadowToast.getTextOfLatestToast());
    }
}
