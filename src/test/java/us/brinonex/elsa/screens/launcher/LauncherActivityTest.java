package us.brinonex.elsa.screens.launcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.screens.home.HomeScreenActivity;
import us.brinonex.elsa.screens.olduser.WhatNewActivity;
import us.brinonex.elsa.screens.onboarding.OnBoardingVersionSelector;
import us.brinonex.elsa.user.UserProfile;
import us.brinonex.elsa.user.UserProfileType;
import us.brinonex.elsa.user.UserSessionInfo;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    private Intent launch(Intent intent) {
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class, intent).setup();
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    private void signIn(boolean finishOnboard, boolean importedFromParse) {
        Preference preference = GlobalContext.get(GlobalContext.PREFS);
        preference.setUserSessionInfo(new UserSessionInfo(true, "session", "refresh", System.currentTimeMillis()));
        preference.updateUserProfile(new UserProfile("u1", "Learner", "en", 0f, finishOnboard, importedFromParse, "",
                false, true, true, "learner@example.com", UserProfileType.EMAIL_USER, false, "", "", false, "", 0, 0, ""));
    }

    @Test
    public void newUserIsSentToOnboarding() {
        Intent next = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(OnBoardingVersionSelector.getOnBoardingClass().getName(), next.getComponent().getClassName());
    }

    @Test
    public void signedInUserGoesHome() {
        signIn(true, false);
        Intent next = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(HomeScreenActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void importedUserSeesWhatsNew() {
        signIn(true, true);
        Intent next = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(WhatNewActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void reminderLaunchCarriesItsTarget() {
        signIn(true, false);
        Intent reminder = new Intent(Intent.ACTION_MAIN)
                .putExtra("is.from.local.notification", true)
                .putExtra("module_id", "m1").putExtra("lesson_id", "l1");
        Intent next = launch(reminder);
        assertEquals("m1", next.getStringExtra("module.id.key"));
        assertEquals("l1", next.getStringExtra("lesson.id.key"));
        assertEquals("Push", next.getStringExtra("source"));
    }
}
