package us.brinonex.elsa.screens.game.curriculum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static us.brinonex.elsa.screens.game.curriculum.GameTestSupport.*;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult;
import us.brinonex.elsa.testing.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class PronunciationGameTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void recordingIsScoredByTheSpeechServer() throws Exception {
        Intent intent = startLesson("stub_sounds", "pron_th");
        assertEquals(CurriculumGameScreenV4.class.getName(), intent.getComponent().getClassName());
        CurriculumGameScreenV4 game = launch(CurriculumGameScreenV4.class, intent);
        feedTone();
        pass(3000);
        game.findViewById(R.id.record_button).performClick();
        pass(1800);
        game.findViewById(R.id.record_button).performClick();
        waitFor(() -> field(game, "recorderResult") != null);
        SpeechRecorderResult result = field(game, "recorderResult");
        System.out.println("RESULT " + result.getNativenessScorePercentageUser());
        TextView percent = game.findViewById(R.id.native_speaker_percentage);
        System.out.println("SHOWN " + percent.getText());
    }
}
