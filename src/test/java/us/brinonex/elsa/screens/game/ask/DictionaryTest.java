/*
 * Robolectric tests that drive a dictionary lookup from the home screen to the word screen, with a
 * stub server rule answering the app's requests. The shared helper searchFromHome signs in and
 * walks home, dictionary tab, the "Hello" chip and the editor's done button. It then returns the
 * intent of the started word screen. Whether it first registers playable audio decides what the
 * two tests expect: an empty error code and a scored recording, or "ERROR_COMPUTE".
 */
package us.brinonex.elsa.screens.game.ask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import us.brinonex.elsa.R;
import us.brinonex.elsa.screens.game.ask.elsa.UserSearchWordScreen;
import us.brinonex.elsa.screens.home.HomeScreenActivity;
import us.brinonex.elsa.screens.home.fragment.dictionary.DialogDictionaryFrag;
import us.brinonex.elsa.testing.AppFlow;
import us.brinonex.elsa.testing.GameTestSupport;
import us.brinonex.elsa.testing.SignedInUser;
import us.brinonex.elsa.testing.StubServerRule;
import us.brinonex.elsa.utils.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own rule
     * instance.
     */
    @Rule public StubServerRule server = new StubServerRule();

    /** Home → dictionary tab → the "Hello" chip → done in the word editor: the intent of the screen that opens. */
    private Intent searchFromHome(boolean audioPlays) throws Exception {
        SignedInUser.signInWithStoredSession("dict@example.com");
        if (audioPlays) {
            // The device can play the saved pronunciation (Robolectric's MediaPlayer needs to be told).
            File audio = new File(FileUtils.getUserSearchDirectory(), "search.mp3");
            // Robolectric's MediaPlayer knows a source only once it is registered under the same
            // URI the app opens. The file path must therefore match the app's search directory and
            // name. MediaInfo(600, 0) gives a 600 ms clip with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(audio)),
                    new ShadowMediaPlayer.MediaInfo(600, 0));
        }
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        AppFlow.tap(home.findViewById(R.id.nav_dictionary_layout));
        // Running the main looper's queued work lets the tab switch finish before the chip is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        TextView chip = home.findViewById(R.id.searched_word);
        assertEquals("Hello", chip.getText().toString());
        AppFlow.tap(chip);
        shadowOf(Looper.getMainLooper()).idle();
        // The tag must match, spelling included, the one used when the editor fragment is shown,
        // or the lookup returns null and the next line fails.
        DialogDictionaryFrag editor = (DialogDictionaryFrag) home.getSupportFragmentManager().findFragmentByTag("Show Diaglod Fragment");
        AppFlow.tap(editor.getView().findViewById(R.id.iv_dictionary_done));
        // The word screen is started only after the stub server answers, so the test polls with
        // peek, which leaves the intent queued for the next line.
        StubServerRule.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(UserSearchWordScreen.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void searchedWordIsShownAndScoredWhenSaid() throws Exception {
        Intent word = searchFromHome(true);
        assertEquals("Hello", word.getStringExtra("search.word.key"));
        // An empty error code is what the helper's playable-audio branch produces, in contrast to
        // "ERROR_COMPUTE" in the other test.
        assertEquals("", word.getStringExtra("error.code"));
        assertNotNull(word.getStringExtra("transcript.details.ask.elsa"));

        // The microphone must be set to hear a tone before the screen is built, so the recording
        // contains speech to score.
        GameTestSupport.microphoneHearsTone();
        UserSearchWordScreen screen = Robolectric.buildActivity(UserSearchWordScreen.class, word).setup().get();
        assertEquals("Hello", ((TextView) screen.findViewById(R.id.game_content_view)).getText().toString().trim());
        // The first tap starts recording and the second, after 1.5 s of simulated time, stops it.
        AppFlow.tap(screen.findViewById(R.id.record_button));
        GameTestSupport.pass(1500);
        AppFlow.tap(screen.findViewById(R.id.record_button));
        StubServerRule.waitFor(() -> screen.findViewById(R.id.score_percentage_layout).getVisibility() == View.VISIBLE);
        // The pattern accepts only a positive percentage without a leading zero: "87%" matches,
        // "0%" and "07%" do not.
        assertTrue(((TextView) screen.findViewById(R.id.game_percentage)).getText().toString().matches("[1-9][0-9]*%"));
    }

    /** A pronunciation the device can't play still opens the word, marked so the screen offers no audio. */
    @Test
    public void unplayablePronunciationOpensTheWordWithAnError() throws Exception {
        // No media info is registered here, so the saved pronunciation cannot be played.
        Intent word = searchFromHome(false);
        assertEquals("Hello", word.getStringExtra("search.word.key"));
        assertEquals("ERROR_COMPUTE", word.getStringExtra("error.code"));
        assertNotNull(word.getStringExtra("transcript.details.ask.elsa"));
    }
}
