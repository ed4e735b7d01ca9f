/*
 * A Robolectric test that takes an assessment end to end against the stub server. It runs intro,
 * two recorded sentences, the results screen, then the detailed report. The helper answer records
 * and submits one sentence, retrying when the screen does not offer submit. Each screen is built
 * from the intent the previous one started, and the final check reads the results the game stored
 * in the global preferences.
 */
package us.brinonex.elsa.screens.game.assessment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import us.brinonex.elsa.R;
import us.brinonex.elsa.testing.AppFlow;
import us.brinonex.elsa.testing.GameTestSupport;
import us.brinonex.elsa.testing.SignedInUser;
import us.brinonex.elsa.testing.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class AssessmentFlowTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    /** Records one sentence (retrying while the screen withholds "submit", at most three tries), then submits. */
    private static void answer(Activity game) {
        View record = game.findViewById(R.id.record_button);
        View submit = game.findViewById(R.id.submit);
        View bottom = game.findViewById(R.id.bottom_layout);
        // At most three recordings are made per sentence, and the loop stops early once submit
        // appears.
        for (int attempt = 0; attempt < 3; attempt++) {
            if (attempt > 0) {
                // On a retry, record_again returns the screen to recording, so record is tapped
                // only once afterwards, to stop.
                AppFlow.tap(game.findViewById(R.id.record_again));
            }
            StubServerRule.waitFor(() -> record.isEnabled() && record.getVisibility() == View.VISIBLE);
            if (attempt == 0) {
                // Only the first try taps record to start; every try taps it again after the pause
                // to stop.
                AppFlow.tap(record);
            }
            GameTestSupport.pass(3000);
            AppFlow.tap(record);
            // The bottom layout becoming visible marks that the recording's result has come back,
            // so submit's visibility can be judged.
            StubServerRule.waitFor(() -> bottom.getVisibility() == View.VISIBLE);
            if (submit.getVisibility() == View.VISIBLE) {
                break;
            }
        }
        // Submit is tapped after the loop whether or not it became visible within the three tries.
        AppFlow.tap(submit);
    }

    @Test
    public void assessmentIsTakenAndItsResultsShown() throws Exception {
        SignedInUser.signInWithStoredSession(SignedInUser.EMAIL);
        GameTestSupport.microphoneHearsTone();
        // The intro screen is opened with the same "recommended.by" extra the home screen button
        // supplies.
        Intent introIntent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), AssessmentIntroScreen.class)
                .putExtra("recommended.by", "home_screen_button");
        AssessmentIntroScreen intro = Robolectric.buildActivity(AssessmentIntroScreen.class, introIntent).setup().get();
        AppFlow.tap(intro.findViewById(R.id.start_button));
        // The game screen starts only after the stub server responds, so the test waits before
        // taking the intent.
        StubServerRule.waitFor(() -> shadowOf(intro).peekNextStartedActivity() != null);
        Intent gameIntent = shadowOf(intro).getNextStartedActivity();
        assertEquals(AssessmentGameScreen.class.getName(), gameIntent.getComponent().getClassName());

        AssessmentGameScreen game = Robolectric.buildActivity(AssessmentGameScreen.class, gameIntent).setup().get();
        TextView sentence = game.findViewById(R.id.sentence);
        String first = sentence.getText().toString();
        answer(game);
        // A changed sentence shows the first answer was accepted and the game moved on to the
        // second.
        assertNotEquals(first, sentence.getText().toString());
        // The second answer is the last one, so the game then starts the results screen.
        answer(game);
        StubServerRule.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent results = shadowOf(game).getNextStartedActivity();
        assertEquals(AssessmentGameResultsScreen.class.getName(), results.getComponent().getClassName());
        AssessmentGameResultsScreen resultScreen = Robolectric.buildActivity(AssessmentGameResultsScreen.class, results).setup().get();
        AppFlow.tap(resultScreen.findViewById(R.id.detailed_report));
        // The detailed report starts directly on the tap, so no wait is needed before reading the
        // intent.
        Intent report = shadowOf(resultScreen).getNextStartedActivity();
        assertEquals(AssessmentDetailedReportScreen.class.getName(), report.getComponent().getClassName());
        Activity reportScreen = Robolectric.buildActivity(AssessmentDetailedReportScreen.class, report).setup().get();
        assertNotNull(reportScreen);
        assertNotNull(resultScreen);
        // What the results screen reads is what the game posted and stored: one entry per sentence.
        assertEquals(2, us.brinonex.elsa.global.GlobalContext.get(us.brinonex.elsa.global.GlobalContext.PREFS)
                .getAssessmentGameResultEntries().size());
    }
}
