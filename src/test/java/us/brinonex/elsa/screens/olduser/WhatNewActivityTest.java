package us.brinonex.elsa.screens.olduser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static us.brinonex.elsa.screens.onboarding.AppFlow.*;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import us.brinonex.elsa.R;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.screens.home.HomeScreenActivity;
import us.brinonex.elsa.screens.launcher.LauncherActivity;
import us.brinonex.elsa.user.UserProfile;
import us.brinonex.elsa.user.UserProfileType;
import us.brinonex.elsa.user.UserSessionInfo;

/** Job 7: "what's new" for a user imported from the old app. */
@RunWith(RobolectricTestRunner.class)
public class WhatNewActivityTest {

    private static WhatNewActivity openForImportedUser() {
        launch();
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        prefs.setUserSessionInfo(new UserSessionInfo(true, "session", "refresh", System.currentTimeMillis()));
        prefs.updateUserProfile(new UserProfile("u1", "Learner", "en", 0f, true, true, "",
                false, true, true, "learner@example.com", UserProfileType.EMAIL_USER, false, "", "", false, "", 0, 0, ""));
        Intent next = launch();
        assertStarts(WhatNewActivity.class, next);
        return open(next);
    }

    private static int shown(WhatNewActivity screen, int id) {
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
        assertFalse(((Preference) GlobalContext.get(GlobalContext.PREFS)).getUserProfile().isImportedFromParse());
        assertStarts(HomeScreenActivity.class, launch());
    }

    @Test
    public void backStepsBackThenLeaves() {
        WhatNewActivity screen = openForImportedUser();
        tap(screen, R.id.ready_let_go);
        tap(screen, R.id.btnCool);

        screen.onBackPressed();
        assertEquals(View.VISIBLE, shown(screen, R.id.elsa));
        assertEquals(View.GONE, shown(screen, R.id.trial_7_day));
        screen.onBackPressed();
        assertEquals(View.VISIBLE, shown(screen, R.id.what_new));
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
