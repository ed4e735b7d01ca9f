/*
 * Tests of the screen shown to a user imported from the old app. openForImportedUser signs in
 * through onboarding with the account the server marks as imported, expects the launcher, then
 * launches again and opens WhatNewActivity. Three steps show in turn and advance by their buttons.
 * Finishing the last one clears the imported mark, while back walks the steps in reverse and
 * leaves from the first.
 */
package us.brinonex.elsa.screens.olduser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.brinonex.elsa.testing.AppFlow.*;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import us.brinonex.elsa.R;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.screens.home.HomeScreenActivity;
import us.brinonex.elsa.screens.launcher.LauncherActivity;
import us.brinonex.elsa.screens.login.SignInSignUpScreenActivity;
import us.brinonex.elsa.screens.onboarding.v2.ElsaOnBoardingV2BaseScreenActivity;
import us.brinonex.elsa.testing.StubServerRule;

/** "What's new" for a user imported from the old app. */
@RunWith(RobolectricTestRunner.class)
public class WhatNewActivityTest {

    /**
     * Gives each test its own server, which holds the imported account used for sign-in.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    /** Signs in, from onboarding's "I already have an account", with the account the stand-in ships as imported (README). */
    private static WhatNewActivity openForImportedUser() {
        ElsaOnBoardingV2BaseScreenActivity onboarding = open(launch());
        tap(onboarding, R.id.tv_bottom_text);
        SignInSignUpScreenActivity signIn = open(startedBy(onboarding));
        ((EditText) signIn.findViewById(R.id.email_text)).setText("imported@example.com");
        ((EditText) signIn.findViewById(R.id.password_text)).setText("oldapp123");
        tap(signIn, R.id.user_login_button);
        StubServerRule.waitFor(() -> shadowOf(signIn).peekNextStartedActivity() != null);
        // Sign-in goes to the launcher first, just as for any other account.
        assertStarts(LauncherActivity.class, startedBy(signIn));
        // The second launch sees the imported profile and routes to WhatNewActivity.
        Intent next = launch();
        assertStarts(WhatNewActivity.class, next);
        return open(next);
    }

    private static int shown(WhatNewActivity screen, int id) {
        // Returns a View visibility constant such as VISIBLE or GONE.
        return screen.findViewById(id).getVisibility();
    }

    @Test
    public void importedUserSeesTheThreeStepsOnceThenGoesHome() {
        WhatNewActivity screen = openForImportedUser();
        assertEquals(View.VISIBLE, shown(screen, R.id.what_new));
        tap(screen, R.id.ready_let_go);
        assertEquals(View.VISIBLE, shown(screen, R.id.elsa));
        tap(screen, R.id.btnCool);
        assertEquals(View.VISIBLE, shown(screen, R.id.trial_7_day));
        tap(screen, R.id.btnAwesome);

        assertStarts(LauncherActivity.class, startedBy(screen));
        assertTrue(screen.isFinishing());
        // The last step clears the imported mark, so the next launch goes to the home screen
        // instead of this one again.
        assertFalse(GlobalContext.get(GlobalContext.PREFS).getUserProfile().isImportedFromParse());
        assertStarts(HomeScreenActivity.class, launch());
    }

    @Test
    public void backStepsBackThenLeaves() {
        WhatNewActivity screen = openForImportedUser();
        tap(screen, R.id.ready_let_go);
        tap(screen, R.id.btnCool);

        // On the third step, back returns to the second and hides the third.
        screen.onBackPressed();
        assertEquals(View.VISIBLE, shown(screen, R.id.elsa));
        assertEquals(View.GONE, shown(screen, R.id.trial_7_day));
        screen.onBackPressed();
        assertEquals(View.VISIBLE, shown(screen, R.id.what_new));
        // Back from the second step shows the first and keeps the screen open; only back from the
        // first finishes it.
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
