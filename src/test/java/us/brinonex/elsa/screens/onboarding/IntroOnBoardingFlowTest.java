/*
 * Drives the introduction onboarding end to end under Robolectric, with a StubServerRule in place
 * and flag_onboarding set to version 3 before each test. Each test launches the app, lands on the
 * intro activity and walks it by tapping views and following the intents each screen starts. One
 * test picks a language and skips to the trial, one plays three lesson games through their score
 * and report screens until the congratulation, and one fails guest session creation by shutting
 * the server down. The helpers keep no state of their own; the onboarding status read through
 * prefs() ties the steps together.
 */
package us.brinonex.elsa.screens.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.brinonex.elsa.testing.AppFlow.*;
import static us.brinonex.elsa.testing.GameTestSupport.microphoneHearsTone;
import static us.brinonex.elsa.testing.GameTestSupport.pass;
import static us.brinonex.elsa.testing.StubServerRule.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import us.brinonex.elsa.R;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.prefs.model.OnBoardingUserStatus;
import us.brinonex.elsa.screens.game.curriculum.CurriculumLevelIntroScreen;
import us.brinonex.elsa.screens.game.curriculum.WordStressGameScreen;
import us.brinonex.elsa.screens.game.listening.ListeningGameActivityScreen;
import us.brinonex.elsa.screens.game.result.GameScoreScreen;
import us.brinonex.elsa.screens.game.result.PLReportScreenV2;
import us.brinonex.elsa.testing.AppFlow;
import us.brinonex.elsa.testing.RemoteConfigOverride;
import us.brinonex.elsa.testing.StubServerRule;

/** The introduction onboarding, which flag_onboarding chooses for versions other than 4 and 4.2. */
@RunWith(RobolectricTestRunner.class)
public class IntroOnBoardingFlowTest {

    /**
     * A new rule instance wraps every test; the guest session failure test shuts its local server
     * down partway through.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    /** Remote Config serves flag_onboarding version 3. */
    @Before
    public void serveIntroVersion() {
        // The value is a JSON string, set in @Before so it is in place before any test calls
        // launch().
        RemoteConfigOverride.set("flag_onboarding", "{\"version\":\"3\"}");
    }

    /**
     * Fails unless the launcher's intent targets the intro activity, then opens that activity.
     */
    private static ElsaIntroductionAndOnBoardingScreenActivity openIntro() {
        Intent next = launch();
        assertStarts(ElsaIntroductionAndOnBoardingScreenActivity.class, next);
        return open(next);          // open() lets the 2 s splash pass
    }

    /** Get started (creates the guest session), then the first language of the dropdown; returns its name. */
    private static String pickFirstLanguage(ElsaIntroductionAndOnBoardingScreenActivity screen) {
        tap(screen, R.id.start_button);
        // The language panel is waited for rather than assumed, since Get started first goes
        // through guest session creation.
        StubServerRule.waitFor(() -> screen.findViewById(R.id.select_proficiency_and_language_layout).getVisibility() == View.VISIBLE);
        tap(screen, R.id.language_title_layout);                          // open the dropdown
        View firstLanguage = ((ViewGroup) screen.findViewById(R.id.languages_proficiency_list)).getChildAt(1);  // row 0 is the blank prompt
        tap(firstLanguage.findViewById(R.id.select_proficiency_and_language_item_layout));
        // The name is read from the row that was tapped, so callers compare against whatever
        // language the list puts first rather than a fixed one.
        return ((TextView) firstLanguage.findViewById(R.id.language_proficiency_text)).getText().toString();
    }

    private static Preference prefs() {
        return GlobalContext.get(GlobalContext.PREFS);
    }

    /**
     * Skip path: after the pick a session token must exist and the header must show the picked
     * name; skipping the lesson must start TrialActivity, mark the status skipped and save the
     * language as native.
     */
    @Test
    public void newUserPicksALanguageSkipsTheLessonsAndReachesTheTrial() {
        ElsaIntroductionAndOnBoardingScreenActivity screen = openIntro();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tutorial_flow_layout).getVisibility());

        String language = pickFirstLanguage(screen);
        assertFalse(prefs().getUserSessionInfo().getSessionToken().isEmpty());
        assertEquals(language, ((TextView) screen.findViewById(R.id.selected_language_title)).getText().toString());

        tap(screen, R.id.next_button);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.start_exploring_screen_layout).getVisibility());
        tap(screen, R.id.start_exploring_button);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.start_or_skip_lesson).getVisibility());
        tap(screen, R.id.skip_for_now);

        assertStarts(TrialActivity.class, startedBy(screen));
        OnBoardingUserStatus status = prefs().getOnBoardingUserStatus();
        assertTrue(status.isSkipped());
        assertEquals(language, status.getNativeLanguage());
    }

    /** Start lesson plays the three lessons of the shipped onboarding.zip, each after its intro; then the congratulation. */
    @Test
    public void startLessonPlaysTheThreeOnboardingGamesThenCongratulates() {
        // A kept ActivityController is used instead of openIntro(), because the loop below must
        // cycle this same activity's lifecycle each time a report screen closes.
        ActivityController<ElsaIntroductionAndOnBoardingScreenActivity> intro =
                Robolectric.buildActivity(ElsaIntroductionAndOnBoardingScreenActivity.class, launch()).setup();
        settle();
        ElsaIntroductionAndOnBoardingScreenActivity screen = intro.get();
        pickFirstLanguage(screen);
        tap(screen, R.id.next_button);
        tap(screen, R.id.start_exploring_button);
        tap(screen, R.id.start_lesson);
        // Set up before any game opens, so every speaking turn in play() has the tone to record.
        microphoneHearsTone();

        // Lesson titles in play order; titles[order - 1] maps orders 1 to 3 onto indexes 0 to 2.
        int[] titles = {R.string.game_title_listening, R.string.game_title_stress_practice, R.string.game_title_sound_practice};
        // order counts lessons from 1; after lesson n the saved currentOrderId must be n + 1, so 2
        // after the listening game and 4 after the third.
        for (int order = 1; order <= 3; order++) {
            if (order > 1) {
                // Resuming the same instance keeps screen valid across rounds; in the first round
                // Start lesson started the lesson instead.
                intro.pause().stop().restart().start().resume();  // back from the report, Get started goes on
                settle();                                          // the screen is drawn again before the user taps
                tap(screen, R.id.start_button);
            }
            Activity game = openGame(screen, titles[order - 1]);
            play(game);
            GameScoreScreen score = open(startedBy(game));
            tap(score, R.id.txt_continue);
            PLReportScreenV2 report = open(startedBy(score));
            tap(report, R.id.txt_continue);
            // Continue on the report must finish it, handing control back to the intro activity
            // that the next round resumes.
            assertTrue(report.isFinishing());
            assertEquals(order + 1, prefs().getOnBoardingUserStatus().getCurrentOrderId());
        }
        assertTrue(prefs().getOnBoardingUserStatus().getNativeSpeakerPercentage() > 0);   // scored by the speech stand-in

        // A fourth resume with all three lessons done: Get started now starts
        // CongratulationActivity and finishes the intro instead of opening another lesson.
        intro.pause().stop().restart().start().resume();
        settle();
        tap(screen, R.id.start_button);
        Intent congratulation = startedBy(screen);
        assertStarts(CongratulationActivity.class, congratulation);
        assertTrue(screen.isFinishing());
        CongratulationActivity congratulate = open(congratulation);
        tap(congratulate, R.id.bt_continue);
        Intent trial = startedBy(congratulate);
        assertStarts(TrialActivity.class, trial);
        // The default of true means this passes only when the extra is present and false.
        assertFalse(trial.getBooleanExtra("sign.in.screen.key", true));
        assertTrue(congratulate.isFinishing());
    }

    /** The lesson intro the screen started shows the game's title; its play button starts the game. */
    private static Activity openGame(Activity screen, int title) {
        // The lesson intro is what the previous screen started; its level_id text is compared with
        // the resolved string, not the resource id.
        Intent lesson = startedBy(screen);
        assertStarts(CurriculumLevelIntroScreen.class, lesson);
        CurriculumLevelIntroScreen levelIntro = open(lesson);
        assertEquals(screen.getString(title), ((TextView) levelIntro.findViewById(R.id.level_id)).getText().toString());
        tap(levelIntro, R.id.play_button);
        return open(startedBy(levelIntro));
    }

    /** Plays a game as a user does (answers, or speaks and goes on) until it hands over to its score screen. */
    private static void play(Activity game) {
        // Capped at 12 turns; the loop also ends once the game finishes or has started another
        // activity, and the wait after it requires a started activity for the caller to open.
        for (int turn = 0; turn < 12 && !game.isFinishing() && shadowOf(game).peekNextStartedActivity() == null; turn++) {
            if (game instanceof ListeningGameActivityScreen) {
                // Listening turn: reveal the options, choose the first, check, continue, then wait
                // until the options hide for the next word or a score screen has been started.
                tap(game, R.id.center_layout);
                waitFor(() -> game.findViewById(R.id.second_screen_layout).getVisibility() == View.VISIBLE);
                tap(game, R.id.option_1_flip_layout);
                tap(game, R.id.check_button);
                waitFor(() -> game.findViewById(R.id.continue_button).getVisibility() == View.VISIBLE);
                tap(game, R.id.continue_button);
                waitFor(() -> game.findViewById(R.id.second_screen_layout).getVisibility() != View.VISIBLE    // the next word,
                        || shadowOf(game).peekNextStartedActivity() != null);                               // or the score
            } else {
                // Word stress games offer a skip layout and the others a next button; while that
                // control is hidden the turn is spoken instead.
                View next = game.findViewById(game instanceof WordStressGameScreen ? R.id.skip_button_layout : R.id.next_button);
                if (next.getVisibility() == View.VISIBLE) {
                    tap(next);
                } else {
                    say(game);
                }
            }
        }
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
    }

    /** Taps the mic, speaks (the tone) a while, taps it again and lets the result come back. */
    private static void say(Activity game) {
        // The first pause lets the previous answer's result arrive before the game's state is
        // checked.
        pass(2500);
        if (game.isFinishing()) {
            return;                                    // the last answer's results came back meanwhile
        }
        // The two taps on the record button are 1800 apart, and the final 2500 gives the result
        // time to come back.
        AppFlow.tap(game.findViewById(R.id.record_button));
        pass(1800);
        AppFlow.tap(game.findViewById(R.id.record_button));
        pass(2500);
    }

    @Test
    public void guestSessionFailureIsReportedAndTheUserStays() {
        ElsaIntroductionAndOnBoardingScreenActivity screen = openIntro();
        // Stopping the local server before Get started makes the guest session request fail.
        stubserver.LocalServer.shutdown();
        tap(screen, R.id.start_button);

        String failed = screen.getString(R.string.creating_guest_session_failed);
        // The expected text is resolved from resources, and toast() is polled until it matches.
        StubServerRule.waitFor(() -> failed.equals(toast()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tutorial_flow_layout).getVisibility());
        // Start stays enabled and no intent was started, so the user can retry on the same screen.
        assertTrue(screen.findViewById(R.id.start_button).isEnabled());
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }
}
