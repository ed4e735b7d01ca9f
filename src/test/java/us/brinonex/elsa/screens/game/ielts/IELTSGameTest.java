package us.brinonex.elsa.screens.game.ielts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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
import us.brinonex.elsa.screens.game.conversation.GameTestSupport;
import us.brinonex.elsa.testing.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class IELTSGameTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    private IELTSGameScreen game;

    @Before
    public void startLesson() throws Exception {
        GameTestSupport.signInGuest();
        GameTestSupport.loadContents();
        GameTestSupport.microphone(true);
        Intent intent = GameTestSupport.downloadAndStart(GameTestSupport.host(), "stub_sounds", "ielts_hometown");
        assertEquals(IELTSGameScreen.class.getName(), intent.getComponent().getClassName());
        game = Robolectric.buildActivity(IELTSGameScreen.class, intent).setup().get();
    }

    /** Taps the mic, speaks (a tone) for three seconds, taps again and waits for the score. */
    static void speak(Activity screen, java.util.function.BooleanSupplier scored) {
        View record = screen.findViewById(R.id.record_button);
        StubServerRule.waitFor(() -> record.isEnabled() && record.getVisibility() == View.VISIBLE);
        record.performClick();
        GameTestSupport.recordFor(3000);
        record.performClick();
        StubServerRule.waitFor(scored);
    }

    @Test
    public void spokenAnswerShowsItsNativenessScore() {
        TextView nativeSpeaker = game.findViewById(R.id.tv_native_speaker);
        speak(game, () -> nativeSpeaker.getText().toString().endsWith("%"));

        SpeechRecorderResult result = GameTestSupport.field(game, "recorderResult");
        assertTrue(result.isSentenceDecoded());
        assertEquals((int) result.getNativenessScorePercentageUser() + "%", nativeSpeaker.getText().toString());
        assertEquals(View.VISIBLE, game.findViewById(R.id.tv_guide).getVisibility());
    }

    @Test
    public void finishingTheLessonShowsTheIeltsResults() {
        TextView nativeSpeaker = game.findViewById(R.id.tv_native_speaker);
        speak(game, () -> nativeSpeaker.getText().toString().endsWith("%"));
        game.findViewById(R.id.skip_button_layout).performClick();
        StubServerRule.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);

        Intent results = shadowOf(game).getNextStartedActivity();
        assertEquals(IELTSGameResultScreen.class.getName(), results.getComponent().getClassName());
        IELTSGameResultScreen resultScreen = Robolectric.buildActivity(IELTSGameResultScreen.class, results).setup().get();
        assertTrue(resultScreen.findViewById(android.R.id.content) != null);
    }
}
