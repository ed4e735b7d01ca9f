package us.brinonex.elsa.screens.launcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.screens.home.HomeScreenActivity;
import us.brinonex.elsa.screens.onboarding.AppFlow;
import us.brinonex.elsa.screens.onboarding.OnBoardingVersionSelector;
import us.brinonex.elsa.user.UserProfile;
import us.brinonex.elsa.user.UserProfileType;
import us.brinonex.elsa.user.UserSessionInfo;

/** Job 1, deep links: a Branch link (VIEW intent) opens the app at the place it names. */
@RunWith(RobolectricTestRunner.class)
public class LauncherDeepLinkTest {

    private static Intent open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, view).setup().get();
        AppFlow.settle();
        return AppFlow.startedBy(launcher);
    }

    @Test
    public void signedInUserOpensTheLessonTheLinkNames() {
        AppFlow.launch();
        Preference preference = GlobalContext.get(GlobalContext.PREFS);
        preference.setUserSessionInfo(new UserSessionInfo(true, "session", "refresh", System.currentTimeMillis()));
        preference.updateUserProfile(new UserProfile("u1", "Learner", "en", 0f, true, false, "",
                false, true, true, "learner@example.com", UserProfileType.EMAIL_USER, false, "", "", false, "", 0, 0, ""));

        Intent next = open("https://app.example/open?action=goto&module_id=stub_sounds&lesson_id=pron_th&location=lesson");
        AppFlow.assertStarts(HomeScreenActivity.class, next);
        assertEquals("stub_sounds", next.getStringExtra("module.id.key"));
        assertEquals("pron_th", next.getStringExtra("lesson.id.key"));
        assertEquals("lesson", next.getStringExtra("location"));
    }

    @Test
    public void newUserIsOnboardedFirstAndTheLinkIsKeptForHome() {
        AppFlow.launch();
        Intent next = open("https://app.example/open?action=goto&module_id=stub_sounds&lesson_id=pron_th&location=lesson");
        AppFlow.assertStarts(OnBoardingVersionSelector.getOnBoardingClass(), next);
        Preference preference = GlobalContext.get(GlobalContext.PREFS);
        assertEquals("pron_th", preference.getBranchGotoInfo().getLessonId());
    }
}
