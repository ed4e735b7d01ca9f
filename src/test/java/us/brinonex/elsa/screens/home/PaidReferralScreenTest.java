/*
 * Robolectric tests for the paid referral screen. It takes the two offer amounts from its Intent,
 * fetches the user's referral link from the stub server and shows it. The link can be copied to
 * the clipboard or shared through the app chooser, and sharing records an event with the offers
 * and channel. Without a session the link request fails: an alert is shown, and its negative
 * button closes the screen.
 */
package us.brinonex.elsa.screens.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.LocalServer;
import us.brinonex.elsa.R;
import us.brinonex.elsa.screens.share.ApplicationSelectorReceiverTest;
import us.brinonex.elsa.testing.AppFlow;
import us.brinonex.elsa.testing.SignedInUser;
import us.brinonex.elsa.testing.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class PaidReferralScreenTest {
    @Rule public StubServerRule server = new StubServerRule();

    @Test
    public void theReferralLinkFromTheServerIsShownCopiedAndShared() throws Exception {
        SignedInUser.signInAndLaunch();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaidReferralScreenActivity.class);
        // The referrer gets $5 and the friend $3. The title below puts the friend's amount first:
        // "Give $3, get $5".
        intent.putExtra("pr.referrer.offer", "$5");
        intent.putExtra("pr.friends.offer", "$3");
        PaidReferralScreenActivity screen = Robolectric.buildActivity(PaidReferralScreenActivity.class, intent).setup().get();
        TextView link = screen.findViewById(R.id.tv_share_link);
        // The link is filled in after the server answers, so the test waits until it starts with
        // the server's "user/r/" path.
        StubServerRule.waitFor(() -> link.getText().toString().startsWith(LocalServer.url() + "user/r/"));
        assertEquals("Give $3, get $5", ((TextView) screen.findViewById(R.id.tv_referral_title)).getText().toString());

        AppFlow.tap(screen.findViewById(R.id.ll_copy_to_clip_board));
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button must put exactly the shown link into the clipboard's first item.
        assertEquals(link.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        AppFlow.tap(screen.findViewById(R.id.share_button));
        // The test helpers install a "Mail" app and pick it in the chooser, returning the Intent
        // sent to that app.
        Intent send = ApplicationSelectorReceiverTest.pickInChooser(screen,
                ApplicationSelectorReceiverTest.installApp("com.example.mail", "Mail"));
        // The shared text must end with a space followed by the link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + link.getText()));
        Map<String, Object> event = ApplicationSelectorReceiverTest.sharedEvent();
        assertEquals("Paid Referral", event.get("feature"));
        assertEquals("$5", event.get("Referrer Reward"));
        assertEquals("$3", event.get("Friends Reward"));
        // The event's channel is "mail", the "Mail" label in lower case. The reward fields repeat
        // the two Intent offers.
        assertEquals("mail", event.get("channel"));
    }

    @Test
    public void withoutASessionTheLinkFailsAndNoLeavesTheScreen() throws Exception {
        // No one is signed in: the server refuses the link.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaidReferralScreenActivity.class);
        // The screen is built without signing in, so the link request has no session.
        PaidReferralScreenActivity screen = Robolectric.buildActivity(PaidReferralScreenActivity.class, intent).setup().get();
        StubServerRule.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The link view stays empty when the request fails.
        assertEquals("", ((TextView) screen.findViewById(R.id.tv_share_link)).getText().toString());
        AppFlow.tap(dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE));
        // Idling the main looper runs the work queued by the button tap, after which the screen
        // must be finishing.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }
}
