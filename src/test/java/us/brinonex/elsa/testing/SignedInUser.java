package us.brinonex.elsa.testing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.model.Type;
import us.brinonex.elsa.api.user.server.model.post.AccountRegBody;
import us.brinonex.elsa.api.user.server.model.post.LoginBody;
import us.brinonex.elsa.api.user.server.model.receive.LoginResult;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.screens.home.HomeScreenActivity;
import us.brinonex.elsa.screens.launcher.LauncherActivity;
import us.brinonex.elsa.screens.login.EmailSignInScreenActivity;
import us.brinonex.elsa.user.UserProfile;
import us.brinonex.elsa.user.UserProfileType;
import us.brinonex.elsa.user.UserSessionInfo;

/**
 * A user with an email account on the stand-in server: signed in on the app's email sign-in screen and
 * led home by the launcher, or holding the session that the sign-in screens store, for a test that
 * opens its screen directly.
 */
public final class SignedInUser {
    public static final String EMAIL = "learner@example.com";
    public static final String PASSWORD = "secret123";

    private SignedInUser() {
    }

    /** Registers an email account on the server through the app's own client. */
    public static void registerAccount(String email, String password) throws IOException {
        int code = UserServerClientConfig.getUserServerInterfaceNoSession()
                .accountRegCall(new AccountRegBody(Type.BASIC.getType(), "Learner", email, password)).execute().code();
        assertEquals(201, code);
    }

    /** Registers the account, signs in through the app's client and stores the session and profile as the sign-in screens do. */
    public static void signInWithStoredSession(String email) throws IOException {
        registerAccount(email, PASSWORD);
        LoginResult login = UserServerClientConfig.getUserServerInterfaceNoSession()
                .login(new LoginBody(email, PASSWORD)).execute().body();
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        prefs.setUserSessionInfo(new UserSessionInfo(true, login.getSessionToken(), login.getRefreshToken(), System.currentTimeMillis()));
        prefs.updateUserProfile(new UserProfile(login.getProfile().getUserId(), "Learner", "en", 0f, true, false, "",
                false, true, true, email, UserProfileType.EMAIL_USER, false, "", "", false, "", 0, 0, ""));
    }

    /**
     * Registers the user, signs in on the email sign-in screen and follows the launcher: returns the
     * intent the launcher starts the home screen with.
     */
    public static Intent signInAndLaunch() throws Exception {
        return signInAndLaunch(new Intent(Intent.ACTION_MAIN));
    }

    /** As above, then the launcher is started with the given intent (a push or deep-link launch). */
    public static Intent signInAndLaunch(Intent launch) throws Exception {
        registerAccount(EMAIL, PASSWORD);
        EmailSignInScreenActivity signIn = Robolectric.buildActivity(EmailSignInScreenActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.email_text)).setText(EMAIL);
        ((EditText) signIn.findViewById(R.id.password_text)).setText(PASSWORD);
        AppFlow.tap(signIn.findViewById(R.id.user_login_button));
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

    /** Signs in and starts home twice, so that content, user state and subscriptions are stored, as a later start finds them. */
    public static void settleFirstStarts() throws Exception {
        openHome();
        Robolectric.buildActivity(HomeScreenActivity.class).setup();
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        StubServerRule.waitFor(() -> prefs.getUserState() != null && prefs.getAvailableSubscriptions() != null);
    }

    /** A later start by the given launch (a push), through the launcher to home. */
    public static HomeScreenActivity startAgain(Intent launch) {
        Intent toHome = shadowOf(Robolectric.buildActivity(LauncherActivity.class, launch).setup().get()).getNextStartedActivity();
        return Robolectric.buildActivity(HomeScreenActivity.class, toHome).setup().get();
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
