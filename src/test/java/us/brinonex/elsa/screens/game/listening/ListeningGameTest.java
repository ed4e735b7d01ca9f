/*
 * Robolectric tests for the listening game on lesson "listen_ship" of module "stub_sounds", where
 * "ship" is the word that plays. answer plays the word, waits for the two options, picks the one
 * whose text matches the given word and taps check. The tests then read the points and score: 200
 * for the right word, nothing for the other, and no second check after a pick.
 */
package us.brinonex.elsa.screens.game.listening;

import static org.junit.Assert.assertEquals;
import static us.brinonex.elsa.testing.GameTestSupport.*;
import static us.brinonex.elsa.testing.StubServerRule.waitFor;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import us.brinonex.elsa.R;
import us.brinonex.elsa.testing.AppFlow;
import us.brinonex.elsa.testing.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class ListeningGameTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    /** Starts the lesson, plays the word ("ship") and picks the given word among the two options. */
    private ListeningGameActivityScreen answer(String word) throws Exception {
        Intent intent = startLesson("stub_sounds", "listen_ship");
        assertEquals(ListeningGameActivityScreen.class.getName(), intent.getComponent().getClassName());
        ListeningGameActivityScreen game = launch(ListeningGameActivityScreen.class, intent);
        // The options open once the played word has finished.
        AppFlow.tap(game.findViewById(R.id.center_layout));
        waitFor(() -> game.findViewById(R.id.second_screen_layout).getVisibility() == View.VISIBLE);
        TextView one = game.findViewById(R.id.option_one);
        // contentEquals compares the String with the CharSequence on screen without a toString
        // call.
        AppFlow.tap(game.findViewById(word.contentEquals(one.getText()) ? R.id.option_1_flip_layout : R.id.option_2_flip_layout));
        // A short pause between choosing an option and tapping check.
        pass(300);
        AppFlow.tap(game.findViewById(R.id.check_button));
        return game;
    }

    @Test
    public void theHeardWordEarnsPoints() throws Exception {
        ListeningGameActivityScreen game = answer("ship");
        // The right word shows "+200" at once after check.
        assertEquals("+200", ((TextView) game.findViewById(R.id.points)).getText().toString());
        // Picking the other word after the check offers no second check of the same question.
        TextView one = game.findViewById(R.id.option_one);
        // The option not yet chosen is now tapped, to see whether a second check is offered.
        AppFlow.tap(game.findViewById("ship".contentEquals(one.getText()) ? R.id.option_2_flip_layout : R.id.option_1_flip_layout));
        assertEquals(View.GONE, game.findViewById(R.id.check_button).getVisibility());
        waitFor(() -> game.findViewById(R.id.continue_button).getVisibility() == View.VISIBLE);
        AppFlow.tap(game.findViewById(R.id.continue_button));
        // The running score after continue is the 200 just earned.
        assertEquals("200", ((TextView) game.findViewById(R.id.score)).getText().toString());
    }

    @Test
    public void theOtherWordEarnsNothing() throws Exception {
        ListeningGameActivityScreen game = answer("sheep");
        // A wrong answer leaves the points text empty rather than showing "+0".
        assertEquals("", ((TextView) game.findViewById(R.id.points)).getText().toString());
        waitFor(() -> game.findViewById(R.id.continue_button).getVisibility() == View.VISIBLE);
        AppFlow.tap(game.findViewById(R.id.continue_button));
        // After continue, the score stays "0".
        assertEquals("0", ((TextView) game.findViewById(R.id.score)).getText().toString());
    }
}
