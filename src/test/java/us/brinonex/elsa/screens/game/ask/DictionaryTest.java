package us.brinonex.elsa.screens.game.ask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import us.brinonex.elsa.R;
import us.brinonex.elsa.learning.WordsTestSupport;
import us.brinonex.elsa.screens.game.ask.elsa.UserSearchWordScreen;
import us.brinonex.elsa.screens.home.HomeScreenActivity;
import us.brinonex.elsa.screens.home.fragment.dictionary.DialogDictionaryFrag;
import us.brinonex.elsa.testing.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {
    @Rule public StubServerRule server = new StubServerRule();

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    /** Home → dictionary tab → the "Hello" chip → done in the word editor: the intent of the screen that opens. */
    private Intent searchFromHome(boolean audioPlays) throws Exception {
        WordsTestSupport.signUp("dict@example.com");
        if (audioPlays) {
            WordsTestSupport.searchAudioPlays();
        }
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        home.findViewById(R.id.nav_dictionary_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView chip = home.findViewById(R.id.searched_word);
        assertEquals("Hello", chip.getText().toString());
        chip.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogDictionaryFrag editor = (DialogDictionaryFrag) home.getSupportFragmentManager().findFragmentByTag("Show Diaglod Fragment");
        editor.getView().findViewById(R.id.iv_dictionary_done).performClick();
        Intent[] started = new Intent[1];
        StubServerRule.waitFor(() -> (started[0] = WordsTestSupport.next(home)) != null);
        assertEquals(UserSearchWordScreen.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    @Test
    public void searchedWordIsShownAndScoredWhenSaid() throws Exception {
        Intent word = searchFromHome(true);
        assertEquals("Hello", word.getStringExtra("search.word.key"));
        assertEquals("", word.getStringExtra("error.code"));
        assertNotNull(word.getStringExtra("transcript.details.ask.elsa"));

        WordsTestSupport.micHearsTone();
        UserSearchWordScreen screen = Robolectric.buildActivity(UserSearchWordScreen.class, word).setup().get();
        assertEquals("Hello", ((TextView) screen.findViewById(R.id.game_content_view)).getText().toString().trim());
        screen.findViewById(R.id.record_button).performClick();
        long until = System.currentTimeMillis() + 1500;
        StubServerRule.waitFor(() -> System.currentTimeMillis() > until);
        screen.findViewById(R.id.record_button).performClick();
        StubServerRule.waitFor(() -> screen.findViewById(R.id.score_percentage_layout).getVisibility() == View.VISIBLE);
        assertTrue(((TextView) screen.findViewById(R.id.game_percentage)).getText().toString().matches("[1-9][0-9]*%"));
    }

    /** A pronunciation the device can't play still opens the word, marked so the screen offers no audio. */
    @Test
    public void unplayablePronunciationOpensTheWordWithAnError() throws Exception {
        Intent word = searchFromHome(false);
        assertEquals("Hello", word.getStringExtra("search.word.key"));
        assertEquals("ERROR_COMPUTE", word.getStringExtra("error.code"));
        assertNotNull(word.getStringExtra("transcript.details.ask.elsa"));
    }
}
