package us.brinonex.elsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.model.Type;
import us.brinonex.elsa.api.user.server.model.post.AccountRegBody;
import us.brinonex.elsa.screens.home.HomeScreenActivity;
import us.brinonex.elsa.screens.launcher.LauncherActivity;
import us.brinonex.elsa.screens.login.EmailSignInScreenActivity;
import us.brinonex.elsa.screens.onboarding.OnBoardingVersionSelector;
import us.brinonex.elsa.testing.StubServerRule;

/**
 * Starts the app as Android would (the application class, then LauncherActivity) against the
 * stand-in server, follows the launcher's routing to the first screen and prints what it shows.
 * README: `mvn -B -ntp -q test -Dtest=AppStartTest`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    private static Activity firstScreen() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        Class<? extends Activity> target = next.getComponent().getClassName().equals(HomeScreenActivity.class.getName())
                ? HomeScreenActivity.class : OnBoardingVersionSelector.getOnBoardingClass().asSubclass(Activity.class);
        return Robolectric.buildActivity(target, next).setup().get();
    }

    private static List<String> visibleTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }

    private static void show(Activity screen) {
        System.out.println("First screen: " + screen.getClass().getSimpleName());
        for (String text : visibleTexts(screen.getWindow().getDecorView(), new ArrayList<>())) {
            System.out.println("  | " + text);
        }
    }

    @Test
    public void newUserStartsOnOnboarding() {
        Activity screen = firstScreen();
        show(screen);
        assertEquals(OnBoardingVersionSelector.getOnBoardingClass(), screen.getClass());
    }

    @Test
    public void signedInUserStartsOnHome() throws Exception {
        assertTrue(UserServerClientConfig.getUserServerInterfaceNoSession()
                .accountRegCall(new AccountRegBody(Type.BASIC.getType(), "Learner", "learner@example.com", "secret123"))
                .execute().isSuccessful());
        EmailSignInScreenActivity signIn = Robolectric.buildActivity(EmailSignInScreenActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.email_text)).setText("learner@example.com");
        ((EditText) signIn.findViewById(R.id.password_text)).setText("secret123");
        signIn.findViewById(R.id.user_login_button).performClick();
        StubServerRule.waitFor(signIn::isFinishing);

        Activity screen = firstScreen();
        show(screen);
        assertEquals(HomeScreenActivity.class, screen.getClass());
    }
}
