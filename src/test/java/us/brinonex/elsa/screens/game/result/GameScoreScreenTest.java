/*
 * Robolectric tests of what follows a finished lesson: GameScoreScreen, the PLReportScreenV2
 * report, the store-rating popup and the Pro upsell. finishLesson opens a module's lesson from
 * LevelsScreenActivity, records one answer, and ends the game through its gameHandler; it returns
 * the intent the game then starts. assertUpsellThenSkip is shared by two tests and checks the
 * upsell dialog and that closing it finishes the screen. Each test starts after
 * releaseInputLockAndDeleteLessons and signs in with the stored session first.
 */
package us.brinonex.elsa.screens.game.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import us.brinonex.elsa.R;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.screens.game.base.GameHandler;
import us.brinonex.elsa.screens.game.listening.ListeningGameActivityScreen;
import us.brinonex.elsa.screens.level.LevelsScreenActivity;
import us.brinonex.elsa.screens.level.LevelsScreenActivityTest;
import us.brinonex.elsa.testing.AppFlow;
import us.brinonex.elsa.testing.GameTestSupport;
import us.brinonex.elsa.testing.RemoteConfigOverride;
import us.brinonex.elsa.testing.SignedInUser;
import us.brinonex.elsa.testing.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class GameScoreScreenTest {


    /**
     * JUnit gives each test a new rule instance with its own stub server.
     */
    @Rule public StubServerRule server = new StubServerRule();

    @Before
    public void releaseInputLock() {
        // Runs before every test so each one starts with the input lock released and no lessons
        // left over from an earlier test.
        GameTestSupport.releaseInputLockAndDeleteLessons();
    }

    /**
     * Opens the module's lesson from its list (download + game start) and finishes the game as its last
     * answer does; the game keeps the speech result in the named field.
     */
    static Intent finishLesson(String moduleId, int subModule, int lesson, String resultField) throws Exception {
        GameTestSupport.loadContents();
        LevelsScreenActivity list = LevelsScreenActivityTest.openModule(moduleId);
        AppFlow.tap(LevelsScreenActivityTest.lessonRow(list, subModule, lesson).findViewById(R.id.lesson_layout));
        // Tapping the row downloads the lesson before the game starts, so the test polls until a
        // started activity appears.
        StubServerRule.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent gameIntent = shadowOf(list).getNextStartedActivity();
        // The game class is taken from the intent by name, so one helper serves any game type; the
        // unchecked cast assumes it is an Activity.
        @SuppressWarnings("unchecked")
        Activity game = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(gameIntent.getComponent().getClassName()), gameIntent).setup().get();
        // One answer, so that the report lists it.
        GameTestSupport.pass(2500);
        AppFlow.tap(game.findViewById(R.id.record_button));
        GameTestSupport.pass(1800);
        AppFlow.tap(game.findViewById(R.id.record_button));
        StubServerRule.waitFor(() -> ReflectionHelpers.getField(game, resultField) != null);
        // Calling onGameFinished(null) directly ends the lesson after one answer without answering
        // the remaining questions.
        ReflectionHelpers.<GameHandler>getField(game, "gameHandler").onGameFinished(null);
        StubServerRule.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        return shadowOf(game).getNextStartedActivity();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void finishedLessonIsPostedAndItsScoreShownThenTheReportOpensAndNextLessonAsksForARatingThenOffersPro() throws Exception {
        SignedInUser.signInWithStoredSession(SignedInUser.EMAIL);
        // The rating popup config names initial_lesson 1, so "Next lesson" after the first
        // finished lesson asks for a rating.
        RemoteConfigOverride.set("flag_store_rating_popup", "{\"initial_lesson\":1}");
        GameTestSupport.microphoneHearsTone();
        // Sub-module 1, lesson 0 of "stub_sounds" is the word-stress lesson, as the lesson name
        // checked below confirms.
        Intent next = finishLesson("stub_sounds", 1, 0, "speechResult");
        assertEquals(GameScoreScreen.class.getName(), next.getComponent().getClassName());
        // The finished game's data must be in GlobalContext by the time the score screen is
        // started.
        assertNotNull(GlobalContext.get(GlobalContext.FINISHED_GAME_DATA));

        GameScoreScreen score = Robolectric.buildActivity(GameScoreScreen.class, next).setup().get();
        assertEquals(score.getString(R.string.test_star_good_try), ((TextView) score.findViewById(R.id.txt_result_msg)).getText().toString());
        assertEquals("word_stress_1", ((TextView) score.findViewById(R.id.lesson_name)).getText().toString());

        AppFlow.tap(score.findViewById(R.id.txt_continue));
        Intent reportIntent = shadowOf(score).getNextStartedActivity();
        assertEquals(PLReportScreenV2.class.getName(), reportIntent.getComponent().getClassName());
        PLReportScreenV2 report = Robolectric.buildActivity(PLReportScreenV2.class, reportIntent).setup().get();
        AppFlow.assertReadable(report.findViewById(R.id.tab_regular));
        AppFlow.assertReadable(report.findViewById(R.id.tab_advanced));
        ListView practiced = report.findViewById(R.id.words_practiced_list);
        // getView(0, null, list) asks the adapter to build the first row, the one answer recorded
        // in finishLesson.
        TextView sentence = practiced.getAdapter().getView(0, null, practiced).findViewById(R.id.exercise_sentence);
        assertEquals("banana", sentence.getText().toString());

        // "Next lesson" after the first lesson asks for a store rating: five whole stars, a tap a star;
        // then a free user is offered Pro, and closing the offer goes on to the next screen.
        AppFlow.tap(report.findViewById(R.id.txt_continue));
        Dialog popup = ShadowDialog.getLatestDialog();
        RatingBar stars = popup.findViewById(R.id.rating_bar);
        int width = stars.getWidth();
        stars.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // The laid-out width must equal the bar's unconstrained measured width, which shows all
        // five stars fit without being squeezed.
        assertEquals("the width of five stars", stars.getMeasuredWidth(), width);
        // With five equal stars each star covers 0.2 of the width; a tap at 0.3 falls in the
        // second star, so the rating is 2.
        AppFlow.tap(stars, 0.3f);
        assertEquals(2f, stars.getRating(), 0f);
        AppFlow.tap(popup.findViewById(R.id.tv_submit));
        // Submitting stores the chosen rating, 2, in the app preferences.
        assertEquals(2, GlobalContext.get(GlobalContext.PREFS).getStarRattingFeedback());
        assertUpsellThenSkip(report);
    }

    /** NextLessonSuggestionHelper's Key 2 popup for a free user: its close button quits to the next screen. */
    static void assertUpsellThenSkip(Activity screen) {
        Dialog upsell = ShadowDialog.getLatestDialog();
        assertNotNull("no upsell after the lesson", upsell);
        // The upsell is recognised by its title text "Discount 2".
        assertEquals("Discount 2", ((TextView) upsell.findViewById(R.id.tv_title)).getText().toString());
        AppFlow.tap(upsell.findViewById(R.id.iv_close));
        // Closing the offer finishes the screen that showed it.
        assertTrue(screen.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void listeningLessonsContinueOffersProThenGoesOn() throws Exception {
        SignedInUser.signInWithStoredSession(SignedInUser.EMAIL);
        Intent intent = GameTestSupport.startLesson("stub_sounds", "listen_ship");
        ListeningGameActivityScreen game = GameTestSupport.launch(ListeningGameActivityScreen.class, intent);
        // Two questions are answered; option one is picked each time, whether or not it is the
        // right word.
        for (int question = 0; question < 2; question++) {
            AppFlow.tap(game.findViewById(R.id.center_layout));
            StubServerRule.waitFor(() -> game.findViewById(R.id.second_screen_layout).getVisibility() == View.VISIBLE);
            AppFlow.tap(game.findViewById(R.id.option_1_flip_layout));
            GameTestSupport.pass(300);
            AppFlow.tap(game.findViewById(R.id.check_button));
            StubServerRule.waitFor(() -> game.findViewById(R.id.continue_button).getVisibility() == View.VISIBLE);
            AppFlow.tap(game.findViewById(R.id.continue_button));
        }
        StubServerRule.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        GameScoreScreen score = Robolectric.buildActivity(GameScoreScreen.class, shadowOf(game).getNextStartedActivity()).setup().get();
        AppFlow.tap(score.findViewById(R.id.txt_continue));
        // Continue opens no activity at once; the upsell dialog comes first.
        assertNull(shadowOf(score).getNextStartedActivity());
        assertUpsellThenSkip(score);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aWelcomePlanetLessonsReportRatesTheTargetSounds() throws Exception {
        SignedInUser.signInWithStoredSession(SignedInUser.EMAIL);
        GameTestSupport.microphoneHearsTone();
        // Module "stub_welcome", sub-module 0, lesson 0; this game keeps its result in
        // "recorderResult".
        GameScoreScreen score = Robolectric.buildActivity(GameScoreScreen.class, finishLesson("stub_welcome", 0, 0, "recorderResult")).setup().get();
        AppFlow.tap(score.findViewById(R.id.txt_continue));
        PLReportScreenV2 report = AppFlow.open(AppFlow.startedBy(score));
        // For this lesson the report's chart title reads the accuracy-of-targets string.
        assertEquals(report.getString(R.string.accuracy_of_targets), ((TextView) report.findViewById(R.id.tv_chart_title)).getText().toString());
    }
}
