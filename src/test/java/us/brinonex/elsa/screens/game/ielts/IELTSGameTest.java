package us.brinonex.elsa.screens.game.ielts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult;
import us.brinonex.elsa.sound.SoundPlayer;
import us.brinonex.elsa.testing.AppFlow;
import us.brinonex.elsa.testing.GameTestSupport;
import us.brinonex.elsa.testing.SignedInUser;
import us.brinonex.elsa.testing.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class IELTSGameTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    private IELTSGameScreen game;

    @Before
    public void startLesson() throws Exception {
        SignedInUser.signInWithStoredSession(SignedInUser.EMAIL);
        GameTestSupport.microphoneHearsTone();
        Intent intent = GameTestSupport.startLesson("stub_sounds", "ielts_hometown");
        assertEquals(IELTSGameScreen.class.getName(), intent.getComponent().getClassName());
        game = Robolectric.buildActivity(IELTSGameScreen.class, intent).setup().get();
        // The question plays; then the answer to read shows and the mic turns on by itself.
        TextView answer = game.findViewById(R.id.answer);
        StubServerRule.waitFor(() -> answer.length() > 0);
    }

    /** Taps the mic, speaks (a tone) for three seconds, taps again and waits for the score. */
    static void speak(Activity screen, java.util.function.BooleanSupplier scored) {
        View record = screen.findViewById(R.id.record_button);
        StubServerRule.waitFor(() -> record.isEnabled() && record.getVisibility() == View.VISIBLE);
        AppFlow.tap(record);
        answer(screen, scored);
    }

    /** With the mic on, speaks (a tone) for three seconds, taps the mic off and waits for the score. */
    static void answer(Activity screen, java.util.function.BooleanSupplier scored) {
        View record = screen.findViewById(R.id.record_button);
        GameTestSupport.pass(3000);
        AppFlow.tap(record);
        StubServerRule.waitFor(scored);
    }

    @Test
    public void spokenAnswerShowsItsNativenessScore() {
        TextView nativeSpeaker = game.findViewById(R.id.tv_native_speaker);
        answer(game, () -> nativeSpeaker.getText().toString().endsWith("%"));

        SpeechRecorderResult result = getField(game, "recorderResult");
        assertTrue(result.isSentenceDecoded());
        assertEquals((int) result.getNativenessScorePercentageUser() + "%", nativeSpeaker.getText().toString());
        assertEquals(View.VISIBLE, game.findViewById(R.id.tv_guide).getVisibility());

        // A tap on the question plays it again, on the answer the native speaker says it, on the ear the recording plays.
        SoundPlayer player = getField(game, "soundPlayer");
        int[] playStates = {R.id.question_box, 0, R.id.answer_box, 1, R.id.ear_layout, 2};
        for (int i = 0; i < playStates.length; i += 2) {
            int expected = playStates[i + 1];
            StubServerRule.waitFor(() -> !player.isPlaying());
            AppFlow.tap(game.findViewById(playStates[i]));
            StubServerRule.waitFor(() -> (int) getField(game, "playState") == expected);
        }
    }

    /** The scored answer links "hometown" to its word drill; the drill scores the word and hands its result back. */
    @Test
    public void wordDrillScoresTheLinkedWordThenTheLessonShowsTheIeltsResults() {
        TextView nativeSpeaker = game.findViewById(R.id.tv_native_speaker);
        answer(game, () -> nativeSpeaker.getText().toString().endsWith("%"));

        TextView answer = getField(game, "answerView");
        Spanned text = (Spanned) answer.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(answer);
        Intent drillIntent = shadowOf(game).getNextStartedActivity();
        assertEquals(IELTSPracticeIndividualWord.class.getName(), drillIntent.getComponent().getClassName());
        IELTSPracticeIndividualWord drill = Robolectric.buildActivity(IELTSPracticeIndividualWord.class, drillIntent).setup().get();
        // Said too slowly: its vowels are heard as the neutral one.
        GameTestSupport.microphoneHearsToneFor(1.4);
        speak(drill, () -> getField(drill, "recordResult") != null);
        assertEquals("hometown", ((TextView) drill.findViewById(R.id.content_view)).getText().toString());
        assertTrue(Integer.parseInt(((TextView) drill.findViewById(R.id.total_score_view)).getText().toString()) > 0);
        assertEquals("/ʌ/", ((TextView) drill.findViewById(R.id.tv_result_you_said)).getText().toString());
        // A tap on the word says it; a tap on the "you said" row plays the sound heard.
        SoundPlayer drillPlayer = getField(drill, "player");
        for (int control : new int[] {R.id.exercise_layout, R.id.layout_you_said}) {
            StubServerRule.waitFor(() -> !drillPlayer.isPlaying());
            AppFlow.tap(drill.findViewById(control));
            assertTrue(drillPlayer.isPlaying());
        }

        AppFlow.tap(drill.findViewById(R.id.skip_button_layout));
        shadowOf(game).receiveResult(drillIntent, shadowOf(drill).getResultCode(), shadowOf(drill).getResultIntent());
        AppFlow.tap(game.findViewById(R.id.skip_button_layout));
        StubServerRule.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);

        Intent results = shadowOf(game).getNextStartedActivity();
        assertEquals(IELTSGameResultScreen.class.getName(), results.getComponent().getClassName());
        IELTSGameResultScreen resultScreen = Robolectric.buildActivity(IELTSGameResultScreen.class, results).setup().get();
        assertTrue(resultScreen.findViewById(android.R.id.content) != null);
    }
}
