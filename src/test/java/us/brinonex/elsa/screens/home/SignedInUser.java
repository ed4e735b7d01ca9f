package us.brinonex.elsa.screens.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import retrofit2.Response;
import us.brinonex.elsa.R;
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.model.post.AccountRegBody;
import us.brinonex.elsa.api.user.server.model.receive.AccountRegResult;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.screens.launcher.LauncherActivity;
import us.brinonex.elsa.screens.login.EmailSignInScreenActivity;
import us.brinonex.elsa.testing.StubServerRule;

/** Shared by the home, settings and notification tests: a user registered and signed in on the stand-in server. */
public final class SignedInUser {
    public static final String EMAIL = "learner@example.com";
    public static final String PASSWORD = "secret123";


    private SignedInUser() {
    }

    /**
     * Registers the user on the stand-in server through the app's client, signs in on the email sign-in
     * screen and follows the launcher: returns the intent the launcher starts the home screen with.
     */
    public static Intent signInAndLaunch() throws Exception {
        return signInAndLaunch(new Intent(Intent.ACTION_MAIN));
    }

    /** As above, then the launcher is started with the given intent (a push or deep-link launch). */
    public static Intent signInAndLaunch(Intent launch) throws Exception {
        Response<AccountRegResult> reg = UserServerClientConfig.getUserServerInterfaceNoSession()
                .accountRegCall(new AccountRegBody("basic", "Learner", "en", 0f, EMAIL, PASSWORD, true,
                        null, null, null, null, null)).execute();
        assertTrue("register: " + reg.code(), reg.isSuccessful());

        EmailSignInScreenActivity signIn = Robolectric.buildActivity(EmailSignInScreenActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.email_text)).setText(EMAIL);
        ((EditText) signIn.findViewById(R.id.password_text)).setText(PASSWORD);
        signIn.findViewById(R.id.user_login_button).performClick();
        StubServerRule.waitFor(signIn::isFinishing);
        Intent toLauncher = shadowOf(signIn).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), toLauncher.getComponent().getClassName());

        // The sign-in hands over to a fresh launcher start; a push launch carries its own extras.
        Intent launcherIntent = launch.getExtras() != null ? launch : toLauncher;
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class, launcherIntent).setup();
        Intent toHome = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), toHome.getComponent().getClassName());
        return toHome;
    }

    /** Signs in and opens the home screen, waiting until the content index from the server is loaded. */
    public static HomeScreenActivity openHome() throws Exception {
        return openHome(new Intent(Intent.ACTION_MAIN));
    }

    public static HomeScreenActivity openHome(Intent launch) throws Exception {
        Intent toHome = signInAndLaunch(launch);
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class, toHome).setup().get();
        ListView planets = home.findViewById(R.id.planet_list);
        StubServerRule.waitFor(() -> GlobalContext.get(GlobalContext.CONTENT_HOLDER) != null
                && planets.getAdapter() != null && planets.getAdapter().getCount() > 1);
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }
}
