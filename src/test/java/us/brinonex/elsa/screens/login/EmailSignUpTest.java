/*
 * Tests of email sign-up on two screens: the sign-in screen opened in sign-up mode, as the trial
 * screen opens it, and the email registration screen. Each test fills the email and password and
 * taps the button. It then checks the next screen and the session and profile stored in
 * preferences. Through loginCode it also asks the server directly whether the account now exists:
 * 200 after a sign-up, and 404 when the form was refused before any request.
 */
package us.brinonex.elsa.screens.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.brinonex.elsa.testing.AppFlow.*;
import static us.brinonex.elsa.testing.SignedInUser.registerAccount;

import android.app.Activity;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.model.post.LoginBody;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.screens.iap.FreeTrialSubscription;
import us.brinonex.elsa.testing.StubServerRule;
import us.brinonex.elsa.user.UserProfileType;

/** Sign-up with email, on the sign-up screen and on the email registration screen. */
@RunWith(RobolectricTestRunner.class)
public class EmailSignUpTest {

    /**
     * Gives each test its own server, so accounts made in one test are not seen by another.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    /** The sign-up screen as the trial screen opens it at the end of onboarding. */
    private SignInSignUpScreenActivity openSignUp() {
        // Called only to start the app so its context is ready; the returned intent is not used.
        launch();
        // With sign.in.screen.key false the screen opens in sign-up mode; the other extras are the
        // onboarding answers the trial screen passes on.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignInSignUpScreenActivity.class)
                .putExtra("is.onboarding.game", true)
                .putExtra("sign.in.screen.key", false)
                .putExtra("redirect.to.d0", false)
                .putExtra("user.native.language", "French")
                .putExtra("on.boarding.game.native.speaker.percentage", -1f)
                .putExtra("upgrade.to.pro", false);
        return open(intent);
    }

    /**
     * The email field's id differs between the two screens, so it is passed in, while the password
     * field is password_text on both.
     */
    private static void fill(Activity activity, int emailId, String email, String password) {
        ((EditText) activity.findViewById(emailId)).setText(email);
        ((EditText) activity.findViewById(R.id.password_text)).setText(password);
    }

    private static Intent waitForNextScreen(Activity activity) {
        // The server reply comes asynchronously, so this waits until an activity has been started
        // and then takes its intent.
        StubServerRule.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return startedBy(activity);
    }

    private static int loginCode(String email, String password) throws java.io.IOException {
        // Logs in through the no-session client, outside the app, and keeps only the HTTP status,
        // so a test can tell whether that email and password exist on the server.
        return UserServerClientConfig.getUserServerInterfaceNoSession().login(new LoginBody(email, password)).execute().code();
    }

    @Test
    public void newUserSignsUpAndIsSignedIn() throws Exception {
        SignInSignUpScreenActivity screen = openSignUp();
        fill(screen, R.id.email_text, "ana@example.com", "secret12");
        tap(screen, R.id.user_login_button);

        // The account has no Pro, so the free-trial paywall comes next.
        assertStarts(FreeTrialSubscription.class, waitForNextScreen(screen));
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        assertTrue(prefs.getUserSessionInfo().isUserLoggedIn());
        assertEquals("ana@example.com", prefs.getUserProfile().getEmail());
        // A sign-up by email stores the EMAIL_USER type along with the address.
        assertEquals(UserProfileType.EMAIL_USER, prefs.getUserProfile().getUserType());
        // 200 shows the account was created on the server with exactly this password.
        assertEquals(200, loginCode("ana@example.com", "secret12"));
    }

    @Test
    public void invalidFormIsRefusedWithoutAskingTheServer() throws Exception {
        SignInSignUpScreenActivity screen = openSignUp();
        // "123" fails the password check, so the error is set on the field and no request is made.
        fill(screen, R.id.email_text, "ana@example.com", "123");
        tap(screen, R.id.user_login_button);

        assertEquals(screen.getString(R.string.password_validator),
                String.valueOf(((EditText) screen.findViewById(R.id.password_text)).getError()));
        assertNull(shadowOf(screen).getNextStartedActivity());
        // 404 confirms no account was created.
        assertEquals(404, loginCode("ana@example.com", "123"));
    }

    @Test
    public void takenEmailWithAnotherPasswordOffersAPasswordReset() throws Exception {
        // The address is taken with another password, so sign-up must not replace it.
        registerAccount("bo@example.com", "original1");
        SignInSignUpScreenActivity screen = openSignUp();
        fill(screen, R.id.email_text, "bo@example.com", "different1");
        tap(screen, R.id.user_login_button);

        StubServerRule.waitFor(() -> dialogText() != null);
        // The reply is a dialog with the incorrect-password text, and no session or next screen
        // follows.
        assertEquals(screen.getString(R.string.incorrect_password), dialogText());
        assertFalse(GlobalContext.get(GlobalContext.PREFS).getUserSessionInfo().isUserLoggedIn());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void emailRegistrationScreenRegistersAndSignsIn() throws Exception {
        // Called only to start the app; the registration screen is opened directly below.
        launch();
        // Opened from the sign-up screen's "sign up with email" row, with the onboarding answers.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmailRegistrationScreenActivity.class)
                .putExtra("upgrade.to.pro", false)
                .putExtra("user.native.language", "French")
                .putExtra("on.boarding.game.native.speaker.percentage", -1f);
        EmailRegistrationScreenActivity screen = open(intent);
        fill(screen, R.id.email_id_text, "cy@example.com", "secret12");
        // The password field on this screen is masked from the start.
        assertTrue(((EditText) screen.findViewById(R.id.password_text)).getTransformationMethod() instanceof PasswordTransformationMethod);
        tap(screen, R.id.signup_button);

        assertStarts(FreeTrialSubscription.class, waitForNextScreen(screen));
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        assertTrue(prefs.getUserSessionInfo().isUserLoggedIn());
        assertEquals("cy@example.com", prefs.getUserProfile().getEmail());
        // A session token is stored along with the logged-in flag.
        assertNotNull(prefs.getUserSessionInfo().getSessionToken());
    }
}
