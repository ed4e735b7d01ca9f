package us.brinonex.elsa.screens.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.brinonex.elsa.testing.AppFlow.*;

import android.content.Intent;

import com.facebook.AccessToken;

import java.util.Date;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.model.post.LoginBody;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.testing.StubServerRule;

/**
 * Facebook sign-in. No Facebook login can happen here (the SDK stand-in's login button
 * cancels and its Graph requests fail), so these show the cancel is handled and that, given a
 * Facebook token, the app registers and signs the account in on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookSignInTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    @After
    public void forgetToken() {
        AccessToken.setCurrentAccessToken(null);
    }

    private SignInSignUpScreenActivity open(boolean signInMode) {
        launch();
        return us.brinonex.elsa.testing.AppFlow.open(
                new Intent(RuntimeEnvironment.getApplication(), SignInSignUpScreenActivity.class)
                        .putExtra("sign.in.screen.key", signInMode)
                        .putExtra("is.onboarding.game", true));
    }

    private static void givenFacebookToken(String token) {
        AccessToken.setCurrentAccessToken(new AccessToken(token, "app", "fb-user", new Date(System.currentTimeMillis() + 3_600_000)));
    }

    private static int facebookLoginCode(String token) throws java.io.IOException {
        return UserServerClientConfig.getUserServerInterfaceNoSession().login(new LoginBody(token)).execute().code();
    }

    @Test
    public void cancelledFacebookLoginLeavesTheScreenReady() {
        SignInSignUpScreenActivity screen = open(false);
        tap(screen, R.id.fb_sign_in_up_layout);

        assertTrue(screen.facebookReady);                      // a second tap starts a new login
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(GlobalContext.get(GlobalContext.PREFS).getUserSessionInfo().isUserLoggedIn());
    }

    @Test
    public void signUpWithAFacebookTokenRegistersTheAccount() throws Exception {
        givenFacebookToken("fb-token-ana");
        SignInSignUpScreenActivity screen = open(false);
        tap(screen, R.id.fb_sign_in_up_layout);

        // Registration and login succeed on the server; the Graph profile the app then reads
        // can't be had, which the screen reports and leaves the user where they are.
        String failed = screen.getString(R.string.something_went_wrong);
        StubServerRule.waitFor(() -> failed.equals(toast()));
        assertEquals(200, facebookLoginCode("fb-token-ana"));
        assertTrue(screen.facebookReady);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void signInWithAnUnknownFacebookAccountSignsItUpFirst() throws Exception {
        givenFacebookToken("fb-token-bo");
        assertEquals(404, facebookLoginCode("fb-token-bo"));
        SignInSignUpScreenActivity screen = open(true);
        tap(screen, R.id.fb_sign_in_up_layout);

        String failed = screen.getString(R.string.something_went_wrong);
        StubServerRule.waitFor(() -> failed.equals(toast()));
        assertEquals(200, facebookLoginCode("fb-token-bo"));
        assertTrue(screen.facebookReady);
    }
}
