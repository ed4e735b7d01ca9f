package us.brinonex.elsa.screens.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.brinonex.elsa.testing.AppFlow.*;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import us.brinonex.elsa.R;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.prefs.model.OnBoardingUserStatus;
import us.brinonex.elsa.testing.RemoteConfigOverride;
import us.brinonex.elsa.testing.StubServerRule;
import us.brinonex.elsa.user.UserSessionInfo;

/** The introduction onboarding, which flag_onboarding chooses for versions other than 4 and 4.2. */
@RunWith(RobolectricTestRunner.class)
public class IntroOnBoardingFlowTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    /** Remote Config serves flag_onboarding version 1. */
    @Before
    public void serveIntroVersion() {
        RemoteConfigOverride.set("flag_onboarding", "{\"version\":\"1\"}");
    }

    private static ElsaIntroductionAndOnBoardingScreenActivity openIntro() {
        Intent next = launch();
        assertStarts(ElsaIntroductionAndOnBoardingScreenActivity.class, next);
        return open(next);          // open() lets the 2 s splash pass
    }

    private static Preference prefs() {
        return GlobalContext.get(GlobalContext.PREFS);
    }

    @Test
    public void newUserPicksALanguageSkipsTheLessonsAndReachesTheTrial() {
        ElsaIntroductionAndOnBoardingScreenActivity screen = openIntro();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tutorial_flow_layout).getVisibility());

        tap(screen, R.id.start_button);                                   // creates the guest session
        StubServerRule.waitFor(() -> screen.findViewById(R.id.select_proficiency_and_language_layout).getVisibility() == View.VISIBLE);
        assertFalse(prefs().getUserSessionInfo().getSessionToken().isEmpty());

        tap(screen, R.id.language_title_layout);                          // open the dropdown
        ViewGroup rows = screen.findViewById(R.id.languages_proficiency_list);
        View firstLanguage = rows.getChildAt(1);                          // row 0 is the blank prompt
        String language = ((TextView) firstLanguage.findViewById(R.id.language_proficiency_text)).getText().toString();
        tap(firstLanguage.findViewById(R.id.select_proficiency_and_language_item_layout));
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

    @Test
    public void returningUserWhoPlayedTheThreeGamesIsCongratulatedThenOfferedTheTrial() throws Exception {
        launch();
        prefs().setUserSessionInfo(new UserSessionInfo(false, "session", "refresh", System.currentTimeMillis()));
        prefs().setOnBoardingUserStatus(new OnBoardingUserStatus(4, "French", 50f, false, false));
        ElsaIntroductionAndOnBoardingScreenActivity screen = openIntro();
        tap(screen, R.id.start_button);

        Intent congratulation = startedBy(screen);
        assertStarts(CongratulationActivity.class, congratulation);
        CongratulationActivity congratulate = open(congratulation);
        tap(congratulate, R.id.bt_continue);
        Intent trial = startedBy(congratulate);
        assertStarts(TrialActivity.class, trial);
        assertFalse(trial.getBooleanExtra("sign.in.screen.key", true));
        assertTrue(congratulate.isFinishing());
    }

    @Test
    public void guestSessionFailureIsReportedAndTheUserStays() {
        ElsaIntroductionAndOnBoardingScreenActivity screen = openIntro();
        stubserver.LocalServer.shutdown();
        tap(screen, R.id.start_button);

        String failed = screen.getString(R.string.creating_guest_session_failed);
        StubServerRule.waitFor(() -> failed.equals(toast()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tutorial_flow_layout).getVisibility());
        assertTrue(screen.findViewById(R.id.start_button).isEnabled());
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }
}
