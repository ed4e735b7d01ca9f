/*
 * Tests of the raffle event screen, opened with a draw id carried in the topic extra. The first
 * test signs in and enables the event through a remote-config override before opening. It then
 * walks the winner and prize tabs and shares from the share task through the chooser. After the
 * screen returns to the foreground it expects the ticket count to go from 0 to 1 and the tickets
 * dialog to list one ticket. The second test sets no override and expects an error dialog whose
 * negative button finishes the screen.
 */
package us.brinonex.elsa.screens.level.raffle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import us.brinonex.elsa.R;
import us.brinonex.elsa.screens.share.ApplicationSelectorReceiverTest;
import us.brinonex.elsa.testing.AppFlow;
import us.brinonex.elsa.testing.RemoteConfigOverride;
import us.brinonex.elsa.testing.SignedInUser;
import us.brinonex.elsa.testing.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class RaffleEventMainScreenTest {
    /**
     * Gives each test its own server, which answers the draw, ticket and task requests.
     */
    @Rule public StubServerRule server = new StubServerRule();

    /**
     * Value for flag_raffle_event: an enabled event on TOPIC_EVERYDAY with English content; the
     * disabled-event test leaves the flag unset.
     */
    static final String EVENT = "{\"is_enabled\":true,\"topic_id\":\"TOPIC_EVERYDAY\",\"contents\":[{\"lang\":\"en\"}]}";

    /**
     * Returns the controller rather than the activity, so a test can drive later lifecycle steps
     * such as the pause-to-resume cycle.
     */
    private static ActivityController<RaffleEventMainScreen> open(String drawId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RaffleEventMainScreen.class);
        intent.putExtra("topic.id.key", drawId);
        return Robolectric.buildActivity(RaffleEventMainScreen.class, intent).setup();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sharingFromTheDrawEarnsATicket() throws Exception {
        SignedInUser.signInAndLaunch();
        // The flag is set before open, so the screen reads the enabled event when it is created.
        RemoteConfigOverride.set("flag_raffle_event", EVENT);
        ActivityController<RaffleEventMainScreen> controller = open("draw_1");
        RaffleEventMainScreen screen = controller.get();
        // The title arrives from the server after setup, so waitFor polls until it reads "Weekly
        // draw" before the ticket count, still 0, is checked.
        StubServerRule.waitFor(() -> "Weekly draw".equals(((TextView) screen.findViewById(R.id.tv_raffle_content_title)).getText().toString()));
        assertEquals("0", ((TextView) screen.findViewById(R.id.tv_your_ticket_count)).getText().toString());

        RecyclerView prizes = screen.findViewById(R.id.rv_raffle_win_prize);
        // The winners tab is selected by default with 3 entries; tapping ll_prize switches the
        // same list to the single prize entry.
        assertEquals(3, prizes.getAdapter().getItemCount());
        AppFlow.assertReadable(screen.findViewById(R.id.tv_how_to_play));
        AppFlow.assertReadable(screen.findViewById(R.id.tv_prize));
        AppFlow.tap(screen.findViewById(R.id.ll_prize));
        assertEquals(1, prizes.getAdapter().getItemCount());
        AppFlow.assertReadable(screen.findViewById(R.id.tv_how_to_play));
        AppFlow.assertReadable(screen.findViewById(R.id.tv_prize));
        // vw_prize and vw_win mark the selected tab, so only one is visible after each switch.
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.vw_prize).getVisibility());
        AppFlow.tap(screen.findViewById(R.id.ll_win));
        assertEquals(3, prizes.getAdapter().getItemCount());
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.vw_win).getVisibility());
        assertEquals(android.view.View.GONE, screen.findViewById(R.id.vw_prize).getVisibility());

        RecyclerView tasks = screen.findViewById(R.id.rv_raffle_task);
        assertEquals(3, tasks.getAdapter().getItemCount());
        // A RecyclerView is not laid out by itself in the test, so it is measured and laid out in
        // a 1000 by 2000 frame to create the view holders that findViewHolderForAdapterPosition
        // needs.
        tasks.measure(0, 0);
        tasks.layout(0, 0, 1000, 2000);
        // Position 1 of the three tasks is the share task, checked by its description before it is
        // tapped.
        RecyclerView.ViewHolder share = tasks.findViewHolderForAdapterPosition(1);
        assertEquals(screen.getString(R.string.raffle_task_share), ((TextView) share.itemView.findViewById(R.id.task_desc)).getText().toString());
        AppFlow.tap(share.itemView.findViewById(R.id.ll_raffle_task));

        // The chat app is installed so the chooser has a target, and picking it returns the sent
        // intent, whose text must carry the share-task tag.
        Intent send = ApplicationSelectorReceiverTest.pickInChooser(screen,
                ApplicationSelectorReceiverTest.installApp("com.example.chat", "Chat"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("task=raffle_task_share"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Practise English with me"));

        // A full pause, stop, restart, start and resume cycle, as when the user returns from the
        // chat app; only after it is the count expected to reach 1.
        controller.pause().stop().restart().start().resume();
        StubServerRule.waitFor(() -> "1".equals(((TextView) screen.findViewById(R.id.tv_your_ticket_count)).getText().toString()));

        AppFlow.tap(screen.findViewById(R.id.ll_your_ticket));
        // waitFor holds until the tickets dialog exists and has inflated its list, since it opens
        // after the tap.
        StubServerRule.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.rv_tickets) != null);
        RecyclerView tickets = ShadowDialog.getLatestDialog().findViewById(R.id.rv_tickets);
        assertEquals(1, tickets.getAdapter().getItemCount());
    }

    @Test
    public void aDisabledEventShowsAnErrorAndNoClosesTheScreen() throws Exception {
        SignedInUser.signInAndLaunch();
        // No override is set here, so the event is disabled.
        RaffleEventMainScreen screen = open("draw_1").get();
        // Idling the main looper lets the error dialog appear before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The negative button is the one that closes the screen, and idling after the tap lets the
        // finish take effect.
        AppFlow.tap(((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_NEGATIVE));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }
}
