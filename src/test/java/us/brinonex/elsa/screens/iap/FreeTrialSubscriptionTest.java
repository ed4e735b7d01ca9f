/*
 * Covers the free-trial paywall, opened directly with its expected extras. The tests check the
 * trial price shown, a purchase that ends in the payment-failure dialog with the user still not
 * pro, and continue leading to the launcher. They also check that a user with a saved subscription
 * is sent on at once, and that back goes home or, for the timed offer, just closes the screen.
 * Three offer versions are made from the popup JSON in remote config by rewriting its version
 * field, and each is checked for its heading, price line and continue text. Every test signs in
 * and launches first, so the screen opens for a signed-in user.
 */
package us.brinonex.elsa.screens.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.user.server.model.receive.purchase.Subscription;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.screens.home.HomeScreenActivity;
import us.brinonex.elsa.screens.launcher.LauncherActivity;
import us.brinonex.elsa.testing.AppFlow;
import us.brinonex.elsa.testing.RemoteConfigOverride;
import us.brinonex.elsa.testing.SignedInUser;
import us.brinonex.elsa.testing.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class FreeTrialSubscriptionTest {
    @Rule public StubServerRule server = new StubServerRule();

    /** Opens the free-trial paywall as EmailRegistrationScreenActivity.navigateAfterLogin does. */
    private static FreeTrialSubscription open(boolean onTimer) {
        // upgrade.to.pro is always false, and the timer extra is added only for the timed offer,
        // so its absence, not a false value, marks the normal case.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FreeTrialSubscription.class);
        intent.putExtra("upgrade.to.pro", false);
        if (onTimer) {
            intent.putExtra("is.freetrial.on.timer", true);
        }
        return Robolectric.buildActivity(FreeTrialSubscription.class, intent).setup().get();
    }

    @Test
    public void trialPriceComesFromTheStoreAndTryingItEndsUnpaid() throws Exception {
        SignedInUser.signInAndLaunch();
        FreeTrialSubscription screen = open(false);
        TextView price = screen.findViewById(R.id.pay_suffix_text);
        // The price is polled because it shows only after the screen has opened. Once it is there,
        // the main content must be visible and the auto-subscription text must repeat the price.
        StubServerRule.waitFor(() -> price.getText().toString().startsWith("$29.99"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.main_content_layout).getVisibility());
        assertTrue(((TextView) screen.findViewById(R.id.auto_subscription)).getText().toString().contains("$29.99"));

        AppFlow.tap(screen.findViewById(R.id.pay_button_text));
        // The purchase must end in the payment-failure message with the user still not pro and the
        // screen left open for another choice.
        StubServerRule.waitFor(() -> UnlockElsaProScreenTest.text(R.string.payment_failure_message).equals(UnlockElsaProScreenTest.dialogMessage()));
        assertFalse(SubscriptionUtils.isElsaPro());
        assertFalse(screen.isFinishing());

        AppFlow.tap(screen.findViewById(R.id.continue_button));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void trialVersionsOneToThreeShowTheirOfferTryEndsUnpaidAndContinueGoesOn() throws Exception {
        SignedInUser.signInAndLaunch();
        // The trial configuration key is overridden with the text null before the popup JSON is
        // read and rewritten below.
        RemoteConfigOverride.set("android_ftue_freetrial_configuration", "null");
        com.google.firebase.remoteconfig.FirebaseRemoteConfig config = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
        // The v3 JSON is read once, and each version is made from it by replacing its
        // "version":"v3" text. All three versions therefore share every other field, and if that
        // exact text were absent, replace would leave the JSON unchanged.
        String v3 = config.getString("get_pro_popup_info_android_v3");
        // v1 sells its own package, the 1-month trial.
        String[][] versions = {{"v1", "Try 7 days for free", "Continue with limited access", "$11.99"},
                {"v2", "Try 7 days for free", "Continue with limited plan", "$29.99"}, {"v3", "Try PRO 7 days for free", "Continue with Limited plan", "$29.99"}};
        for (String[] version : versions) {
            // Each row holds the version, trial heading, continue text and price; v1 shows a
            // different price from v2 and v3, which share one.
            RemoteConfigOverride.set("get_pro_popup_info_android_v3", v3.replace("\"version\":\"v3\"", "\"version\":\"" + version[0] + "\""));
            FreeTrialSubscription screen = open(false);
            View page = screen.findViewById(R.id.main_layout);
            StubServerRule.waitFor(() -> AppFlow.shownText(page).contains(version[3]));
            String shown = AppFlow.shownText(page);
            // endsWith makes the continue text the last visible text on the page, after the
            // heading and the per-quarter price line.
            assertTrue(shown, shown.contains("[" + version[1] + "]") && shown.contains("[" + version[3] + " per quarter after 7 days free]")
                    && shown.endsWith("[" + version[2] + "]"));

            AppFlow.tap(screen.findViewById(R.id.pay_button));
            StubServerRule.waitFor(() -> UnlockElsaProScreenTest.text(R.string.payment_failure_message).equals(AppFlow.dialogText()));
            assertFalse(SubscriptionUtils.isElsaPro());
            // The failure dialog is closed with its positive button before continue is tapped; the
            // first test taps continue with that dialog still open.
            AppFlow.tap(AppFlow.alert().getButton(android.content.DialogInterface.BUTTON_POSITIVE));

            AppFlow.tap(screen.findViewById(R.id.continue_button));
            assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void aProUserSkipsTheTrialOffer() throws Exception {
        SignedInUser.signInAndLaunch();
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        // With this subscription saved in prefs before the screen opens, the screen finishes by
        // itself and starts the launcher.
        prefs.saveSubscriptions(Collections.singletonList(new Subscription("one_year_membership", 200, "2026-01-01", "2099-12-31")));
        FreeTrialSubscription screen = open(false);
        StubServerRule.waitFor(screen::isFinishing);
        assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backLeavesToHomeButATimedOfferJustCloses() throws Exception {
        SignedInUser.signInAndLaunch();
        FreeTrialSubscription screen = open(false);
        // Without the timer extra, back starts home and finishes the screen.
        screen.onBackPressed();
        assertEquals(HomeScreenActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // With the timer extra, back only finishes the screen, so no activity is started and
        // getNextStartedActivity returns null.
        FreeTrialSubscription timed = open(true);
        timed.onBackPressed();
        assertTrue(timed.isFinishing());
        assertEquals(null, shadowOf(timed).getNextStartedActivity());
    }
}
