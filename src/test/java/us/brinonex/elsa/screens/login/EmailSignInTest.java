/*
 * Drives the sign-in screen as a user reaches it, through onboarding's bottom text link. Each test
 * types into the email and password fields and taps login, or opens the recovery box. Accounts are
 * made beforehand with registerAccount. Outcomes are read from the next started activity, the
 * toast or dialog text, and the session and profile stored in preferences. Server replies come
 * asynchronously, so each check first waits with StubServerRule.waitFor.
 */
package us.brinonex.elsa.screens.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.brinonex.elsa.testing.AppFlow.*;
import static us.brinonex.elsa.testing.SignedInUser.registerAccount;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import us.brinonex.elsa.R;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.screens.launcher.LauncherActivity;
import us.brinonex.elsa.screens.onboarding.v2.ElsaOnBoardingV2BaseScreenActivity;
import us.brinonex.elsa.testing.StubServerRule;

/** Sign-in with email, and password recovery, on the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class EmailSignInTest {

    /**
     * Gives each test its own server, which holds the accounts that registerAccount creates.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    /** The sign-in screen as onboarding's "I already have an account" opens it. */
    private SignInSignUpScreenActivity openSignIn() {
        // launch() returns the onboarding intent, and the tap on the bottom text must start the
        // sign-in screen, which is checked before that screen is opened.
        ElsaOnBoardingV2BaseScreenActivity onboarding = open(launch());
        tap(onboarding, R.id.tv_bottom_text);
        Intent next = startedBy(onboarding);
        assertStarts(SignInSignUpScreenActivity.class, next);
        return open(next);
    }

    private static void signIn(Activity screen, String email, String password) {
        ((EditText) screen.findViewById(R.id.email_text)).setText(email);
        ((EditText) screen.findViewById(R.id.password_text)).setText(password);
        // Returns right after the tap; the login reply comes later, so callers wait for its
        // effect.
        tap(screen, R.id.user_login_button);
    }

    private static Preference prefs() {
        // The preferences object from GlobalContext, where the screens store the session and
        // profile the tests check.
        return GlobalContext.get(GlobalContext.PREFS);
    }

    /** Opens the recovery box from "forgot password" and sends the address typed in it. */
    private static void recover(Activity screen, String email) {
        tap(screen, R.id.forgot_password_text);
        // The latest dialog is taken as the recovery box the tap just opened, so no other dialog
        // may show between the two steps.
        Dialog box = ShadowDialog.getLatestDialog();
        ((EditText) box.findViewById(R.id.email_input_text)).setText(email);
        tap(box.findViewById(R.id.send_button));
    }

    @Test
    public void registeredUserSignsInAndGoesOn() throws Exception {
        // The account must exist on the server before the screen opens, or the login is refused as
        // unknown.
        registerAccount("dee@example.com", "secret12");
        SignInSignUpScreenActivity screen = openSignIn();
        signIn(screen, "dee@example.com", "secret12");

        // peek leaves the started intent in place, so startedBy can still take it on the next
        // line.
        StubServerRule.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertStarts(LauncherActivity.class, startedBy(screen));
        // On success the screen finishes and the logged-in session and the signed-in email are
        // stored.
        assertTrue(screen.isFinishing());
        assertTrue(prefs().getUserSessionInfo().isUserLoggedIn());
        assertEquals("dee@example.com", prefs().getUserProfile().getEmail());
    }

    @Test
    public void wrongPasswordIsRefusedAndSaidSo() throws Exception {
        registerAccount("dee@example.com", "secret12");
        SignInSignUpScreenActivity screen = openSignIn();
        signIn(screen, "dee@example.com", "wrongpass");

        // The wrong password gets its own message, unlike an unknown address, and no session or
        // next screen follows.
        String expected = screen.getString(R.string.password_incorrect_error);
        StubServerRule.waitFor(() -> expected.equals(toast()));
        assertFalse(prefs().getUserSessionInfo().isUserLoggedIn());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void typedAddressShowsWholeAndThePasswordAsDotsThatTheEyeShowsThenHides() {
        SignInSignUpScreenActivity screen = openSignIn();
        EditText email = screen.findViewById(R.id.email_text);
        assertShowsWhole(email, email.getHint());
        email.setText("lucia.fernandez@example.com");
        // settle lets layout run after the text change, before the fit is measured again.
        settle();
        assertShowsWhole(email, email.getText());
        EditText password = screen.findViewById(R.id.password_text);
        password.setText("secret12");
        // The password starts masked; each tap on the eye swaps between the masking and the plain
        // transformation, so two taps bring the dots back.
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        tap(screen, R.id.ll_show_hide_password);
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        tap(screen, R.id.ll_show_hide_password);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void unknownEmailIsRefusedAndSaidSo() {
        SignInSignUpScreenActivity screen = openSignIn();
        signIn(screen, "nobody@example.com", "secret12");

        // An unknown address gets invalid_email_password_entered, a different string from the
        // wrong-password one.
        String expected = screen.getString(R.string.invalid_email_password_entered);
        StubServerRule.waitFor(() -> expected.equals(toast()));
        assertFalse(prefs().getUserSessionInfo().isUserLoggedIn());
    }

    @Test
    public void passwordRecoveryMailsAKnownAddressAndRefusesAnUnknownOne() throws Exception {
        registerAccount("dee@example.com", "secret12");
        SignInSignUpScreenActivity screen = openSignIn();

        // Both recoveries run on the same screen: the unknown address only toasts, so the box can
        // be opened a second time.
        recover(screen, "nobody@example.com");
        String unknown = screen.getString(R.string.no_registered_account_found);
        StubServerRule.waitFor(() -> unknown.equals(toast()));

        recover(screen, "dee@example.com");
        // The known address is answered with a dialog rather than a toast, and its text is the
        // email-sent alert.
        StubServerRule.waitFor(() -> dialogText() != null);
        assertEquals(screen.getString(R.string.email_sent_alert), dialogText());
    }
}
