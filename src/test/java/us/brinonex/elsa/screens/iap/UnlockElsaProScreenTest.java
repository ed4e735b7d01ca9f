/*
 * Drives the paywall activity under Robolectric against a stub server, checking that a product
 * tap, paywall variant B, the order form behind the second payment method, the one-time offer, a
 * store-reported purchase, restore and promo codes leave the user without Pro. It also checks that
 * a lifetime member is warned instead of sold to, and that a deep link from home opens the
 * paywall. Most tests sign in, open the screen through paywall(), then tap views through AppFlow
 * and wait on dialogs or toasts with StubServerRule.waitFor. Tests that change remote config do so
 * after sign-in and before paywall() builds the activity.
 */
package us.brinonex.elsa.screens.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import us.brinonex.elsa.R;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.testing.AppFlow;
import us.brinonex.elsa.testing.SignedInUser;
import us.brinonex.elsa.testing.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class UnlockElsaProScreenTest {
    /**
     * A JUnit rule field is created again for each test instance, so each test gets its own stub
     * server.
     */
    @Rule public StubServerRule server = new StubServerRule();

    /** Signs in and opens the paywall as the home screen's banner does; waits for the server's products. */
    static UnlockElsaProScreen openPaywall() throws Exception {
        SignedInUser.signInAndLaunch();
        return paywall();
    }

    /**
     * Does not sign in, so callers that need a user do that first. setup() drives the activity
     * through create, start and resume. The method then blocks until the product list has rows, so
     * callers can read or tap them at once.
     */
    static UnlockElsaProScreen paywall() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UnlockElsaProScreen.class);
        intent.putExtra("from.screen", "Home Screen Banner");
        UnlockElsaProScreen screen = Robolectric.buildActivity(UnlockElsaProScreen.class, intent).setup().get();
        ListView products = screen.findViewById(R.id.product_list);
        // The null check keeps getCount from being called before any adapter is set.
        StubServerRule.waitFor(() -> products.getAdapter() != null && products.getAdapter().getCount() > 0);
        return screen;
    }

    /**
     * Assertions compare against the app's own resource text, so a wording change in resources
     * does not break them.
     */
    static String text(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    /** The message of the app's OK dialog last shown, or null. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was shown and then dismissed counts as none, so a wait on this passes only
        // while the dialog is open.
        android.widget.TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.description);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void theStoreShowsEachProductsPriceAndABuyEndsUnpaid() throws Exception {
        UnlockElsaProScreen screen = openPaywall();
        ListView products = screen.findViewById(R.id.product_list);
        // Three rows arrive before their prices are bound, which is why there is a second wait
        // before reading them.
        assertEquals(3, products.getAdapter().getCount());
        StubServerRule.waitFor(() -> price(products, 0).length() > 0);
        // One joined string checks both order and value: rows 0, 1 and 2 hold $11.99, $29.99 and
        // $74.99.
        assertEquals("$11.99 $29.99 $74.99", price(products, 0) + " " + price(products, 1) + " " + price(products, 2));

        // shownRow takes the row as laid out on screen, so the tap lands on a visible view. The
        // buy does not complete, and the app answers with its failure dialog.
        AppFlow.tap(AppFlow.shownRow(products, 0));
        StubServerRule.waitFor(() -> text(R.string.payment_failure_message).equals(dialogMessage()));
        assertFalse(SubscriptionUtils.isElsaPro());
        // Access stays at the free tier, and the paywall stays open after the failure.
        assertEquals(SubscriptionUtils.ACCESS_FREE, SubscriptionUtils.getAccess());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void paywallBShowsItsPlansABuyEndsUnpaidAndThePromoFieldOpens() throws Exception {
        SignedInUser.signInAndLaunch();
        us.brinonex.elsa.testing.RemoteConfigOverride.set("main_paywall_to_use", "{\"id\":\"paywall_test_b\"}");
        UnlockElsaProScreen screen = paywall();
        ListView products = screen.findViewById(R.id.product_list);
        // The wait ends once the monthly price appears in the shown text, meaning the plans are
        // bound.
        StubServerRule.waitFor(() -> AppFlow.shownText(products).contains("$11.99"));
        // shownText brackets each visible text in layout order. Variant B lists yearly first under
        // a badge, then quarterly, then monthly, which is the reverse of the default list.
        assertEquals("[Most Popular][1 Year Plan][$74.99 Yearly][3 Month Plan][$29.99 Quarterly][Monthly Plan][$11.99 Monthly]",
                AppFlow.shownText(products));

        AppFlow.tap(AppFlow.shownRow(products, 0));
        StubServerRule.waitFor(() -> text(R.string.payment_failure_message).equals(AppFlow.dialogText()));
        assertFalse(SubscriptionUtils.isElsaPro());
        // Dismissing the failure alert first lets the next tap reach the screen rather than the
        // dialog.
        AppFlow.tap(AppFlow.alert().getButton(android.content.DialogInterface.BUTTON_POSITIVE));

        AppFlow.tap(screen.findViewById(R.id.tvPromoPurchase));
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.promo_code_input).isShown());
    }

    /**
     * Binds the row afresh from the adapter, with no recycled view and a throwaway parent, so it
     * reads the price even for rows off screen. The tests treat an empty result as a price not yet
     * loaded.
     */
    private static String price(ListView products, int position) {
        View item = products.getAdapter().getView(position, null, new FrameLayout(products.getContext()));
        return ((android.widget.TextView) item.findViewById(R.id.price)).getText().toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void instamojoFormShowsItsFieldsRefusesAnEmptyNameAndABadEmailAndSendsAnOrderThatStaysUnpaid() throws Exception {
        SignedInUser.signInAndLaunch();
        // With this flag on, tapping product 0 shows a list of payment methods instead of buying
        // straight away.
        us.brinonex.elsa.testing.RemoteConfigOverride.set("flag_instamojo", "true");
        UnlockElsaProScreen screen = paywall();
        AppFlow.tapRow(screen.findViewById(R.id.product_list), 0);
        ListView modes = screen.findViewById(R.id.payment_method_list);
        AppFlow.tapRow(modes, 1);
        Dialog form = ShadowDialog.getLatestDialog();
        // The fields are name, email and phone, in that order, and the indexes below rely on it.
        TextInputLayout[] fields = {form.findViewById(R.id.user_name_edit_layout), form.findViewById(R.id.email_edit_layout),
                form.findViewById(R.id.phone_number_edit_layout)};
        for (TextInputLayout field : fields) {
            // Each empty field must show its whole hint. Native graphics mode gives these checks
            // real text measurement.
            AppFlow.assertShowsWhole(field.getEditText(), field.getHint());
        }
        // With every field empty, Continue reports the name first, so the error lands on field 0.
        AppFlow.tap(form.findViewById(R.id.continue_button));
        assertEquals(text(R.string.enter_your_name), String.valueOf(fields[0].getError()));
        fields[0].getEditText().setText("Arjun Mehta");
        // A name is now present, and an address with nothing after @ fails at the email check.
        fields[1].getEditText().setText("arjun.mehta@");
        AppFlow.tap(form.findViewById(R.id.continue_button));
        assertEquals(text(R.string.enter_valid_email), String.valueOf(fields[1].getError()));

        fields[1].getEditText().setText("arjun.mehta@example.in");
        fields[2].getEditText().setText("9876543210");
        // settle lays out the typed values before each field is checked for showing its whole
        // text.
        AppFlow.settle();
        for (TextInputLayout field : fields) {
            AppFlow.assertShowsWhole(field.getEditText(), field.getEditText().getText());
        }
        AppFlow.tap(form.findViewById(R.id.continue_button));
        // A valid form closes once the order is sent, but the user still does not become Pro.
        StubServerRule.waitFor(() -> !form.isShowing());
        assertFalse(SubscriptionUtils.isElsaPro());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void leavingThePaywallShowsTheOneTimeOfferWhoseBuyEndsUnpaidAndNoThanksCloses() throws Exception {
        SignedInUser.signInAndLaunch();
        // The offer texts are set here so the assertion below can match them. The price comes from
        // the loaded products, not from this config.
        us.brinonex.elsa.testing.RemoteConfigOverride.set("get_pro_key4_info", "{\"count\":[1,3],\"offer_package\":"
                + "\"one_month_7days_paid_trial_membership\",\"package_title\":\"Pro 1 month, 7 days free\",\"texts\":[{\"lang\":\"en\","
                + "\"title_text\":\"Wait! A one-time offer\",\"sub_title_text\":\"Only on this visit\",\"benefit_text\":"
                + "\"Every lesson, 7 days free\",\"button_text\":\"Try Pro for 7 days\",\"button_under_text\":\"a month after 7 days\"}]}");
        UnlockElsaProScreen screen = paywall();
        ListView products = screen.findViewById(R.id.product_list);
        // Prices must be loaded before closing, because the offer's price line uses one of them.
        StubServerRule.waitFor(() -> price(products, 0).length() > 0);
        // With the offer configured, closing shows the offer layout instead of finishing the
        // activity.
        AppFlow.tap(screen.findViewById(R.id.close_icon));
        // The price line is the monthly price, $11.99, followed by button_under_text.
        assertEquals("[Wait! A one-time offer][Only on this visit][Every lesson, 7 days free][Try Pro for 7 days]"
                + "[$11.99 a month after 7 days][No, thanks]", AppFlow.shownText(screen.findViewById(R.id.one_time_offer_layout)));

        AppFlow.tap(screen.findViewById(R.id.onetime_offer_button_layout));
        StubServerRule.waitFor(() -> text(R.string.payment_failure_message).equals(AppFlow.dialogText()));
        assertFalse(SubscriptionUtils.isElsaPro());
        AppFlow.tap(AppFlow.alert().getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        // Only "No, thanks" finishes the activity.
        AppFlow.tap(screen.findViewById(R.id.onetime_offer_skip_text));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aPurchaseTheStoreReportsIsRefusedWhenTheServerCannotVerifyIt() throws Exception {
        UnlockElsaProScreen screen = openPaywall();
        // Test code only: the store reports a bought subscription to the billing client's listener.
        Object client = ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "googlePlayHelper"), "billingClient");
        PurchasesUpdatedListener store = ReflectionHelpers.getField(client, "listener");
        // An OK response with one purchase carrying a product id and token, as the store would
        // report it. The empty second argument is the signature.
        store.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(new Purchase("{\"productId\":\"one_year_membership\",\"purchaseToken\":\"t1\",\"purchaseState\":1}", "")));

        // The server does not confirm the purchase, so the app shows the failure dialog, starts no
        // next screen and stays on the paywall.
        StubServerRule.waitFor(() -> text(R.string.payment_failure_message).equals(dialogMessage()));
        assertFalse(SubscriptionUtils.isElsaPro());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void restoreFindsNothingToRestore() throws Exception {
        UnlockElsaProScreen screen = openPaywall();
        AppFlow.tap(screen.findViewById(R.id.tvRestorePurchase));
        // Idling runs the queued main-thread work, including the toast, before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(text(R.string.no_purchases_to_restore), ShadowToast.getTextOfLatestToast());
        assertFalse(SubscriptionUtils.isElsaPro());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void promoCodeMustBeEnteredAndAnUnknownCodeIsRefused() throws Exception {
        UnlockElsaProScreen screen = openPaywall();
        AppFlow.tap(screen.findViewById(R.id.tvPromoPurchase));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        AppFlow.assertReadable(dialog.findViewById(R.id.redeem_button));

        // An empty code is refused on the tap itself, with no wait, through a toast.
        AppFlow.tap(dialog.findViewById(R.id.redeem_button));
        assertEquals(text(R.string.enter_promo_code), ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.promo_code_input)).setText("NOSUCHCODE");
        // An unknown code is refused with a toast, and the dialog stays open for another try.
        AppFlow.tap(dialog.findViewById(R.id.redeem_button));
        StubServerRule.waitFor(() -> text(R.string.invalid_promo_code).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
        assertFalse(SubscriptionUtils.isElsaPro());
    }

    @Test
    public void aLifetimeMemberIsToldSoInsteadOfBeingSoldAgain() throws Exception {
        SignedInUser.signInAndLaunch();
        // Test code only: this user holds a lifetime membership, and the duplicate-payment guard is on.
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        prefs.saveSubscriptions(java.util.Collections.singletonList(
                new us.brinonex.elsa.api.user.server.model.receive.purchase.Subscription("lifetime_membership", 36500, "2026-01-01", "2126-01-01")));
        us.brinonex.elsa.testing.RemoteConfigOverride.set("flag_duplicate_payment", "true");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UnlockElsaProScreen.class);
        intent.putExtra("from.screen", "Home Screen Banner");
        // This is the same build and wait as paywall(), done inline.
        UnlockElsaProScreen screen = Robolectric.buildActivity(UnlockElsaProScreen.class, intent).setup().get();
        ListView products = screen.findViewById(R.id.product_list);
        StubServerRule.waitFor(() -> products.getAdapter() != null && products.getAdapter().getCount() > 0);

        // The toast count is taken before the tap. An unchanged count afterwards is the sign that
        // no purchase flow started.
        int toasts = ShadowToast.shownToastCount();
        AppFlow.tap(AppFlow.shownRow(products, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The warning is an AppCompat alert, so its text sits in android.R.id.message rather than
        // the view that dialogMessage reads.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(text(R.string.warning_message_lifetime),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("no purchase was attempted", toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void theUnlockProDeepLinkOpensThePaywallFromHome() throws Exception {
        Intent toHome = SignedInUser.signInAndLaunch();
        // Adding the location extra to the launch intent makes home behave as if a link named the
        // paywall.
        toHome.putExtra("location", "unlock-elsa-pro");
        us.brinonex.elsa.screens.home.HomeScreenActivity home =
                Robolectric.buildActivity(us.brinonex.elsa.screens.home.HomeScreenActivity.class, toHome).setup().get();
        // Home starts the paywall later, so the test waits until a started activity is queued.
        StubServerRule.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(UnlockElsaProScreen.class.getName(), next.getComponent().getClassName());
        // Home names itself as the source, not the banner source the other tests use.
        assertEquals("Elsa Home Screen", next.getStringExtra("from.screen"));
    }
}
