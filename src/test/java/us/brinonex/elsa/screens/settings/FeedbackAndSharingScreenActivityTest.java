/*
 * Tests the feedback and sharing screen opened from the home profile tab of a signed-in user. Star
 * taps store the rating in preferences and show a popup whose main text follows it: five or four
 * stars ask for a store review, and two stars offer an email to the team. The tests follow the
 * popup's first item to the intent it starts and check the bug report mail and the user id copied
 * to the clipboard. They also check that the game menu rating dialog draws the stored rating.
 */
package us.brinonex.elsa.screens.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import us.brinonex.elsa.R;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.screens.dialogs.FeedbackDialogScreen;
import us.brinonex.elsa.screens.home.HomeScreenActivity;
import us.brinonex.elsa.testing.AppFlow;
import us.brinonex.elsa.testing.SignedInUser;
import us.brinonex.elsa.testing.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class FeedbackAndSharingScreenActivityTest {

    @Rule public StubServerRule server = new StubServerRule();

    private FeedbackAndSharingScreenActivity openFromProfileTab() throws Exception {
        HomeScreenActivity home = SignedInUser.openHome();
        AppFlow.tap(home.findViewById(R.id.nav_profile_layout));
        AppFlow.tap(home.findViewById(R.id.ll_feedback_sharing));
        // The class name is checked before the screen is built from the same intent.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(FeedbackAndSharingScreenActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(FeedbackAndSharingScreenActivity.class, next).setup().get();
    }

    @Test
    public void fiveStarsLeadToTheStoreReview() throws Exception {
        FeedbackAndSharingScreenActivity screen = openFromProfileTab();
        AppFlow.tap(screen.findViewById(R.id.star_five));
        assertEquals(5, GlobalContext.get(GlobalContext.PREFS).getStarRattingFeedback());
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_us_review), ((TextView) popup.findViewById(R.id.main_text)).getText().toString());
        // With five stars the popup offers one action only; item_2 is gone.
        assertEquals(View.GONE, popup.findViewById(R.id.item_2).getVisibility());
        AppFlow.tap(popup.findViewById(R.id.item_1));
        Intent review = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        // Only the end of the data URI is checked, so any link ending in /review passes.
        assertTrue(review.getDataString().endsWith("/review"));
        // Following the review link dismisses the popup.
        assertTrue(!popup.isShowing());
    }

    @Test
    public void fewStarsOfferToWriteToTheTeam() throws Exception {
        FeedbackAndSharingScreenActivity screen = openFromProfileTab();
        AppFlow.tap(screen.findViewById(R.id.star_two));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.feedback_give_earful), ((TextView) popup.findViewById(R.id.main_text)).getText().toString());
        AppFlow.tap(popup.findViewById(R.id.item_1));
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // The started intent is a chooser, and the mail intent sits in its EXTRA_INTENT, where
        // Intent.createChooser places it.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // ACTION_SENDTO with a mailto URI narrows the choice to email apps.
        assertEquals("mailto", mail.getData().getScheme());
    }

    @Test
    public void emailToTheTeamCarriesTheUserIdAndItCanBeCopied() throws Exception {
        FeedbackAndSharingScreenActivity screen = openFromProfileTab();
        String userId = GlobalContext.get(GlobalContext.PREFS).getUserProfile().getUserId();
        AppFlow.tap(screen.findViewById(R.id.report_bug));
        Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Report a bug", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body must contain the id read from preferences before the tap.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("My User ID is " + userId));

        AppFlow.tap(screen.findViewById(R.id.copy_to_clip_board));
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the clip's label is checked, not its text.
        assertEquals("USER_ID", clipboard.getPrimaryClip().getDescription().getLabel().toString());
    }

    @Test
    public void gameMenuRatingDialogShowsTheStoredRating() throws Exception {
        FeedbackAndSharingScreenActivity screen = openFromProfileTab();
        AppFlow.tap(screen.findViewById(R.id.star_three));
        // Cancel closes the three-star popup; the rating stored by the tap is what the next dialog
        // draws.
        AppFlow.tap(ShadowDialog.getLatestDialog().findViewById(R.id.cancel));

        // A fresh FeedbackDialogScreen shows the stored rating, so star three is filled and star
        // four is not.
        new FeedbackDialogScreen(screen).showRatingScreen();
        AppFlow.settle();
        Dialog rating = ShadowDialog.getLatestDialog();
        // getCreatedFromResId names the drawable resource each star image was set from.
        assertEquals(R.drawable.star_filled, shadowOf(((android.widget.ImageView) rating.findViewById(R.id.star_three)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.star, shadowOf(((android.widget.ImageView) rating.findViewById(R.id.star_four)).getDrawable()).getCreatedFromResId());
        AppFlow.tap(rating.findViewById(R.id.star_four));
        assertEquals(4, GlobalContext.get(GlobalContext.PREFS).getStarRattingFeedback());
        // Four stars lead to the same review prompt as five.
        assertEquals(screen.getString(R.string.write_us_review),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.main_text)).getText().toString());
    }
}
