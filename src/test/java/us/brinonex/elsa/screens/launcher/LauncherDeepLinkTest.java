/*
 * Gives the launcher VIEW intents carrying a link and checks where they lead. A signed-in user
 * reaches home with the link's module, lesson and location. A new user goes to onboarding instead,
 * and the link's lesson is stored in preferences.
 */
package us.brinonex.elsa.screens.launcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.screens.home.HomeScreenActivity;
import us.brinonex.elsa.screens.onboarding.OnBoardingVersionSelector;
import us.brinonex.elsa.testing.AppFlow;
import us.brinonex.elsa.testing.SignedInUser;
import us.brinonex.elsa.testing.StubServerRule;

/** Deep links: a Branch link (VIEW intent) opens the app at the place it names. */
@RunWith(RobolectricTestRunner.class)
public class LauncherDeepLinkTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Builds the launcher on the link, lets queued work settle, and returns the intent the
     * launcher started.
     */
    private static Intent open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, view).setup().get();
        AppFlow.settle();
        return AppFlow.startedBy(launcher);
    }

    @Test
    public void signedInUserOpensTheLessonTheLinkNames() throws Exception {
        // The app is launched once before a session is stored, so the link is handled for a
        // signed-in user.
        AppFlow.launch();
        SignedInUser.signInWithStoredSession(SignedInUser.EMAIL);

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
        // The link is kept rather than followed: its lesson id is read back from the saved goto
        // info.
        assertEquals("pron_th", preference.getBranchGotoInfo().getLessonId());
    }
}
