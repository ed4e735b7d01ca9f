/*
 * Tests of signing out from the profile screen. signedIn launches the app and signs in with a
 * stored session. It then sets the profile type and returns the session token, so a test can later
 * check that the server closed that session. The sign-out tests tap tv_sign_out and wait for the
 * launcher to start; one also checks that the Facebook token is cleared. Other tests cover a guest
 * seeing sign-in instead, and an unreachable server leaving the user signed in with a toast.
 */
package us.brinonex.elsa.screens.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.brinonex.elsa.testing.AppFlow.*;

import android.content.Intent;
import android.view.View;

import com.facebook.AccessToken;

import java.util.Date;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.LocalServer;
import us.brinonex.elsa.R;
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.screens.home.UserProfileScreenActivity;
import us.brinonex.elsa.screens.launcher.LauncherActivity;
import us.brinonex.elsa.screens.onboarding.OnBoardingVersionSelector;
import us.brinonex.elsa.testing.SignedInUser;
import us.brinonex.elsa.testing.StubServerRule;
import us.brinonex.elsa.user.UserProfile;
import us.brinonex.elsa.user.UserProfileType;
import us.brinonex.elsa.user.UserSessionInfo;

/** Sign-out from the profile page (UserProfileScreen, opened from the profile tab's settings). */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    /**
     * Gives each test its own server; one test shuts it down through LocalServer.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * The Facebook token is static SDK state, so it is cleared after each test to keep one test's
     * token out of the next.
     */
    @After
    public void forgetToken() {
        AccessToken.setCurrentAccessToken(null);
    }

    private static Preference prefs() {
        return GlobalContext.get(GlobalContext.PREFS);
    }

    /** A user signed in on the server, with the session the sign-in screen stores. */
    private static String signedIn(UserProfileType type) throws Exception {
        // Starts the app before the stored session is written.
        launch();
        SignedInUser.signInWithStoredSession("eve@example.com");
        UserProfile profile = prefs().getUserProfile();
        // The type is set after sign-in and saved back, so the profile screen sees the type the
        // test asked for.
        profile.setUserType(type);
        prefs().updateUserProfile(profile);
        // The token is read now, because sign-out clears it from preferences.
        return prefs().getUserSessionInfo().getSessionToken();
    }

    private static UserProfileScreenActivity openProfile() {
        return open(new Intent(RuntimeEnvironment.getApplication(), UserProfileScreenActivity.class));
    }

    private static int profileCode() throws java.io.IOException {
        // Uses the session client, so the status shows whether the stored session token is still
        // accepted.
        return UserServerClientConfig.getUserServerInterface().getProfile().execute().code();
    }

    @Test
    public void signedInUserSignsOutAndStartsAgainAsNew() throws Exception {
        String session = signedIn(UserProfileType.EMAIL_USER);
        UserProfileScreenActivity profile = openProfile();
        tap(profile, R.id.tv_sign_out);

        StubServerRule.waitFor(() -> shadowOf(profile).peekNextStartedActivity() != null);
        assertStarts(LauncherActivity.class, startedBy(profile));
        assertTrue(profile.isFinishing());
        // Sign-out tears down the app's context and the stored session: the next start is a new user's.
        assertStarts(OnBoardingVersionSelector.getOnBoardingClass(), launch());
        UserSessionInfo info = prefs().getUserSessionInfo();
        // Either a null or an empty token counts as cleared.
        assertTrue(info.getSessionToken() == null || info.getSessionToken().isEmpty());

        // The server session is closed too.
        prefs().setUserSessionInfo(new UserSessionInfo(true, session, "", 0));
        assertEquals(401, profileCode());
    }

    @Test
    public void facebookUserIsAlsoSignedOutOfFacebook() throws Exception {
        signedIn(UserProfileType.FACEBOOK_USER);
        // The Facebook token is set after sign-in, and settle runs pending work before the profile
        // opens.
        AccessToken.setCurrentAccessToken(new AccessToken("fb", "app", "fb-user", new Date(System.currentTimeMillis() + 3_600_000)));
        settle();
        UserProfileScreenActivity profile = openProfile();
        tap(profile, R.id.tv_sign_out);

        StubServerRule.waitFor(() -> shadowOf(profile).peekNextStartedActivity() != null);
        assertStarts(LauncherActivity.class, startedBy(profile));
        // Sign-out must also clear the Facebook SDK's current token.
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void guestIsOfferedSignInInsteadOfSignOut() {
        launch();
        // A dummy profile with a guest id, typed as a guest; no sign-in happens in this test.
        UserProfile guest = UserProfile.getDummyProfile("guest-1");      // as onboarding stores a guest
        guest.setUserType(UserProfileType.GUEST_USER);
        prefs().updateUserProfile(guest);
        UserProfileScreenActivity profile = openProfile();
        assertEquals(View.GONE, profile.findViewById(R.id.tv_sign_out).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.tv_sign_in).getVisibility());
    }

    @Test
    public void serverUnreachableKeepsTheUserSignedIn() throws Exception {
        signedIn(UserProfileType.EMAIL_USER);
        UserProfileScreenActivity profile = openProfile();
        // The server is stopped before the tap, so the sign-out request fails.
        LocalServer.shutdown();
        tap(profile, R.id.tv_sign_out);

        // waitFor holds until a toast appears, and after it there must be no next screen and the
        // session must remain.
        StubServerRule.waitFor(() -> toast() != null);
        assertNull(shadowOf(profile).getNextStartedActivity());
        assertTrue(prefs().getUserSessionInfo().isUserLoggedIn());
    }
}
