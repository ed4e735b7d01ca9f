/*
 * Walks the pager onboarding from the launcher: the welcome layout, the answer pages of a
 * ViewPager, a restart of the activity once the native language is chosen, and the hand-off to
 * TrialActivity. answerEveryPage() is the shared path and fixes the answers (travel purpose,
 * French, intermediate, second goal). The first test checks those answers in local preferences and
 * on the stub server's guest profile, then follows the trial screen to sign up. The second turns
 * on flag_guest_purchase over the same path and expects the guest session failure toast, and the
 * third presses back through the pages until the activity finishes.
 */
package us.brinonex.elsa.screens.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static us.brinonex.elsa.testing.AppFlow.*;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.model.receive.Profile;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.screens.login.SignInSignUpScreenActivity;
import us.brinonex.elsa.screens.onboarding.v2.ElsaOnBoardingV2BaseScreenActivity;
import us.brinonex.elsa.testing.RemoteConfigOverride;
import us.brinonex.elsa.testing.StubServerRule;
import us.brinonex.elsa.user.Language;
import us.brinonex.elsa.user.UserProfileType;

/** The pager onboarding (flag_onboarding 4.2, the shipped default) from the launcher to the trial screen. */
@RunWith(RobolectricTestRunner.class)
public class OnBoardingPagerFlowTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * FragmentPagerAdapter tags each page fragment as android:switcher:<pager id>:<position>; a
     * missing tag means that page has not been created, and the assertion names the position.
     */
    private static View page(ElsaOnBoardingV2BaseScreenActivity activity, int position) {
        androidx.fragment.app.Fragment fragment = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
        assertNotNull("page " + position + " is not shown", fragment);
        return fragment.getView();
    }

    private static ElsaOnBoardingV2BaseScreenActivity startOnboarding() {
        Intent next = launch();
        assertStarts(ElsaOnBoardingV2BaseScreenActivity.class, next);
        ElsaOnBoardingV2BaseScreenActivity activity = open(next);
        tap(activity, R.id.btn_next_step);                       // "Get started" on the welcome layout
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_pager).getVisibility());
        return activity;
    }

    /** Answers every page (French, intermediate, the second goal) up to the last page's button; returns the screen. */
    private static ElsaOnBoardingV2BaseScreenActivity answerEveryPage() {
        ElsaOnBoardingV2BaseScreenActivity activity = startOnboarding();
        tap(page(activity, 0).findViewById(R.id.btn_get_started));
        // The row index is the enum ordinal, so this relies on the list keeping LearningPurpose
        // order; answering moves the pager on to the next page.
        tapRow(page(activity, 1).findViewById(R.id.lv_answers), LearningPurpose.TRAVEL.ordinal());

        // Choosing the native language restarts the screen in that language, back on the pager.
        ListView languages = page(activity, 2).findViewById(R.id.lv_languages);
        // With English dropped the rows are the enum shifted by one: if FRENCH has ordinal k its
        // row is k - 1, and the next line checks that this offset holds.
        int french = java.util.Arrays.asList(Language.values()).indexOf(Language.FRENCH) - 1; // English is left out
        assertEquals(Language.FRENCH, languages.getAdapter().getItem(french));
        tapRow(languages, french);
        // The old activity is finishing, so the rest of the walk uses the restarted one that open
        // returns.
        Intent restart = startedBy(activity);
        assertTrue(activity.isFinishing());
        activity = open(restart);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_pager).getVisibility());

        tapRow(page(activity, 3).findViewById(R.id.lv_answers), 1);          // intermediate
        View goals = page(activity, 4);
        tap(goals.findViewById(R.id.second_goal_item));
        tap(goals.findViewById(R.id.continue_button));
        // The last page's button; callers wait for whatever it starts.
        tap(page(activity, 5).findViewById(R.id.btn_next_step));
        return activity;
    }

    @Test
    public void newUserAnswersTheQuestionsAndReachesTheTrialAsAGuest() throws Exception {
        ElsaOnBoardingV2BaseScreenActivity restarted = answerEveryPage();
        // The trial intent follows network work, so it is polled for rather than read at once.
        StubServerRule.waitFor(() -> org.robolectric.Shadows.shadowOf(restarted).peekNextStartedActivity() != null);
        Intent trial = startedBy(restarted);
        assertStarts(TrialActivity.class, trial);

        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        assertFalse(prefs.getUserSessionInfo().getSessionToken().isEmpty());
        assertEquals(UserProfileType.GUEST_USER, prefs.getUserProfile().getUserType());
        assertEquals("French", prefs.getMotherTongue());
        assertEquals(15, prefs.getLearningCommitment());                     // the second goal (10, 15, 20 min)

        // The answers reach the guest account on the server.
        StubServerRule.waitFor(() -> {
            try {
                Profile p = UserServerClientConfig.getUserServerInterface().getProfile().execute().body();
                return p != null && p.getSelfProficiency() != null;
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        Profile profile = UserServerClientConfig.getUserServerInterface().getProfile().execute().body();
        // Intermediate was row 1 on the proficiency page and reaches the server as 2.
        assertEquals(Integer.valueOf(2), profile.getSelfProficiency());
        assertEquals("Travel", profile.getLearningPurpose());

        // No trial days are on offer (the account has no subscription), so the trial screen passes
        // the guest straight on to registration.
        TrialActivity trialScreen = open(trial);
        Intent signUp = startedBy(trialScreen);
        assertStarts(SignInSignUpScreenActivity.class, signUp);
        // The default of false means this passes only if the extra was set to true.
        assertTrue(signUp.getBooleanExtra("is.onboarding.game", false));
        assertEquals("French", signUp.getStringExtra("user.native.language"));
    }

    /** flag_guest_purchase logs in a host guest by device id; a device that gives none gets the server's answer, not a crash. */
    @Test
    public void hostGuestLoginWithoutADeviceIdIsAnsweredByTheServer() {
        RemoteConfigOverride.set("flag_guest_purchase", "true");
        ElsaOnBoardingV2BaseScreenActivity activity = answerEveryPage();
        // Waits for any toast, then checks that its text is the guest session failure while the
        // activity stays open.
        StubServerRule.waitFor(() -> toast() != null);
        assertEquals(activity.getString(R.string.creating_guest_session_failed), toast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backStepsThroughThePagesToTheWelcomeThenLeaves() {
        ElsaOnBoardingV2BaseScreenActivity activity = startOnboarding();
        tap(page(activity, 0).findViewById(R.id.btn_get_started));
        tapRow(page(activity, 1).findViewById(R.id.lv_answers), 0);
        // Answering page 1 moves the pager to item 2; each back press below steps one page back.
        assertEquals(2, ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());

        activity.onBackPressed();
        settle();
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        activity.onBackPressed();
        activity.onBackPressed();                                 // from the first page to the welcome layout
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pronunciation_layout).getVisibility());
        assertFalse(activity.isFinishing());
        // A back press on the welcome layout finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
