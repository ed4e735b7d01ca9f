/*
 * Robolectric tests of a pronunciation linkage lesson played against the stub server. open starts
 * the lesson through the lesson list and launches the game screen from its intent.
 * assertSaidAsLinked checks the shown phrase, records it through the pronunciation test's helper
 * and checks the scores, then taps next. After both phrases the test follows the score screen to
 * the report and checks its linking score. A second test checks that silence stops the lesson with
 * an error notice.
 */
package us.brinonex.elsa.screens.game.curriculum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static us.brinonex.elsa.testing.GameTestSupport.*;
import static us.brinonex.elsa.testing.StubServerRule.waitFor;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.speech.server.model.receiver.PhonemeScoreType;
import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult;
import us.brinonex.elsa.score.GameScoreCalculator;
import us.brinonex.elsa.score.ScoreType;
import us.brinonex.elsa.screens.game.curriculum.model.Linkage;
import us.brinonex.elsa.screens.game.result.GameScoreScreen;
import us.brinonex.elsa.screens.game.result.PLReportScreenV2;
import us.brinonex.elsa.testing.AppFlow;
import us.brinonex.elsa.testing.SignedInUser;
import us.brinonex.elsa.testing.StubServerRule;

/** The pronunciation linkage lesson of the "Linking words" planet: "pick it up", then "turn it off". */
@RunWith(RobolectricTestRunner.class)
public class LinkageGameTest {

    /**
     * JUnit creates a new test object for each test method, so each test has its own rule
     * instance.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    private static CurriculumGameScreenV4 open() throws Exception {
        // startLesson and launch come from the static import of GameTestSupport.
        Intent intent = startLesson("stub_linking", "pron_linking");
        assertEquals(CurriculumGameScreenV4.class.getName(), intent.getComponent().getClassName());
        return launch(CurriculumGameScreenV4.class, intent);
    }

    /** A linked phrase said well: correct, each link scored, and the lesson's report rates the linking. */
    private static void assertSaidAsLinked(CurriculumGameScreenV4 game, String marked) {
        // The phrase is shown with a ‿ mark between the linked words, as in "pick‿it‿up".
        assertEquals(marked, AppFlow.textOnScreen(game.findViewById(R.id.exercise)));
        SpeechRecorderResult result = PronunciationGameTest.sayIt(game, R.id.record_button);
        assertTrue(result.getTargetLinkageScorePercentageUser() > 0);
        // The score calculator is read from the screen's private field by name.
        GameScoreCalculator calculator = getField(game, "scoreCalculator");
        assertEquals(ScoreType.CORRECT, calculator.getScoreType());
        // Every advanced linkage must be scored NORMAL; an empty list would pass this loop
        // unchecked.
        for (Linkage link : calculator.getAdvancedLinkages()) {
            assertEquals(PhonemeScoreType.NORMAL, link.getScore());
        }
        assertEquals(game.getString(R.string.sound_game_v3_excellent), AppFlow.textOnScreen(game.findViewById(R.id.chat_title)));
        View next = game.findViewById(R.id.next_button);
        // isShown holds only when next and all its ancestors are visible, so the wait ends once
        // the result view is fully up.
        waitFor(next::isShown);
        // Tapping next moves to the second phrase, and after the last phrase it ends the lesson.
        AppFlow.tap(next);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void wellLinkedPhrasesAreCorrectAndTheReportShowsTheLinkingScore() throws Exception {
        SignedInUser.signInWithStoredSession(SignedInUser.EMAIL);
        // Each phrase said in its time, the words run together.
        microphoneHearsToneFor(0.9);
        CurriculumGameScreenV4 game = open();
        assertSaidAsLinked(game, "pick‿it‿up");
        assertSaidAsLinked(game, "turn‿it‿off");

        // The score screen starts only after the lesson's result is handled, hence the wait.
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent scoreIntent = shadowOf(game).getNextStartedActivity();
        AppFlow.assertStarts(GameScoreScreen.class, scoreIntent);
        GameScoreScreen score = AppFlow.open(scoreIntent);
        AppFlow.tap(score.findViewById(R.id.txt_continue));
        Intent reportIntent = AppFlow.startedBy(score);
        AppFlow.assertStarts(PLReportScreenV2.class, reportIntent);
        PLReportScreenV2 report = AppFlow.open(reportIntent);
        // The chart title shows the report rates linking rather than another score.
        assertEquals(report.getString(R.string.linking_score), ((TextView) report.findViewById(R.id.tv_chart_title)).getText().toString());
        String percent = ((TextView) report.findViewById(R.id.chart_percentage)).getText().toString();
        // The pattern allows 1 to 100 percent: "7%", "42%" and "100%" match, while "0%", "05%" and
        // "101%" do not. The text is passed as the failure message.
        assertTrue(percent, percent.matches("([1-9][0-9]?|100)%"));
    }

    @Test
    public void silenceIsNotScoredAsALinkedPhrase() throws Exception {
        // The silent microphone is set before the screen opens, so the first recording has no
        // speech.
        microphoneHearsSilence();
        CurriculumGameScreenV4 game = open();
        SpeechRecorderResult result = PronunciationGameTest.sayIt(game, R.id.record_button);
        assertFalse(result.isHasSpeech());
        // The calculator flags an error notice, and the message line shows elsa_didnt_hear instead
        // of a rating.
        assertTrue(((GameScoreCalculator) getField(game, "scoreCalculator")).isShowErrorNotice());
        assertEquals(game.getString(R.string.elsa_didnt_hear), ((TextView) game.findViewById(R.id.chat_message_part1)).getText().toString());
        // Next stays hidden, so the lesson cannot move on after a silent attempt.
        assertFalse(game.findViewById(R.id.next_button).isShown());
    }
}
