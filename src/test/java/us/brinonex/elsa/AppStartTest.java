package us.brinonex.elsa;

import android.app.Activity;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import us.brinonex.elsa.screens.onboarding.OnBoardingVersionSelector;
import us.brinonex.elsa.testing.AppFlow;
import us.brinonex.elsa.testing.SignedInUser;
import us.brinonex.elsa.testing.StubServerRule;

/**
 * Starts the app as Android would (the application class, then LauncherActivity) against the
 * stand-in server, follows the launcher's routing to the first screen and prints the texts it shows.
 * README: `mvn -B -ntp -q test -Dtest=AppStartTest`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    private static void show(Activity screen) {
        System.out.println("First screen: " + screen.getClass().getSimpleName());
        System.out.println("  " + AppFlow.shownText(screen.getWindow().getDecorView()));
    }

    @Test
    public void newUserStartsOnOnboarding() {
        Intent next = AppFlow.launch();
        AppFlow.assertStarts(OnBoardingVersionSelector.getOnBoardingClass(), next);
        show(AppFlow.open(next));
    }

    @Test
    public void signedInUserStartsOnHome() throws Exception {
        show(SignedInUser.openHome());
    }
}
