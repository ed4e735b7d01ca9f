/*
 * Robolectric tests for the invite-a-friend screen and the referral flow around it. The invite
 * texts come from an "invite_friend" Remote Config value that must be set before the home screen
 * is built. The invite screen is then opened from the home screen's context. The tests check the
 * texts shown, the channel carried by the shared link, and what a launch from that link stores in
 * prefs. They also cover the "refer-friend" launch action, the credit popup naming a friend who
 * joined with the user's code, and what happens with no invite content at all.
 */
package us.brinonex.elsa.screens.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.model.Type;
import us.brinonex.elsa.api.user.server.model.post.AccountRegBody;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.screens.launcher.LauncherActivity;
import us.brinonex.elsa.testing.AppFlow;
import us.brinonex.elsa.testing.RemoteConfigOverride;
import us.brinonex.elsa.testing.SignedInUser;
import us.brinonex.elsa.testing.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class InviteAFriendScreenTest {
    @Rule public StubServerRule server = new StubServerRule();

    /**
     * The English entry's sharing, button, status box and benefit texts are what the first test
     * expects on screen. The reward id is what a launch from the shared link must store.
     */
    static final String INVITE = "{\"reward_id\":\"free_3_lessons\",\"reward_lesson_count\":3,\"contents\":[{\"lang\":\"en\","
            + "\"sharing_subject\":\"Try ELSA\",\"sharing_body\":\"Practise with me\",\"screen_button_free_text\":\"Invite now\","
            + "\"screen_status_box_text\":\"Friends joined\",\"screen_benefit_free_text\":\"3 lessons for each friend\"}]}";

    /**
     * Signs in and opens the home screen (which binds the invite helper read from Remote Config), then
     * the invite screen as InviteFriendHelper / PopupReferAFriendCredit open it.
     */
    private static InviteAFriendScreen openFromHome(String inviteConfig) throws Exception {
        // The invite override is set after sign-in but before the home screen is built, because
        // the screen reads it while starting. A null config leaves the value unset.
        Intent toHome = SignedInUser.signInAndLaunch();
        if (inviteConfig != null) {
            RemoteConfigOverride.set("invite_friend", inviteConfig);
        }
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class, toHome).setup().get();
        // The Intent is made with the home screen as its context, the way the app opens this
        // screen.
        return Robolectric.buildActivity(InviteAFriendScreen.class, new Intent(home, InviteAFriendScreen.class)).setup().get();
    }

    @Test
    public void theScreenShowsTheInviteContentAndTheFriendsWhoJoined() throws Exception {
        InviteAFriendScreen screen = openFromHome(INVITE);
        assertFalse(screen.isFinishing());
        assertEquals("Friends joined", ((TextView) screen.findViewById(R.id.status_box_text)).getText().toString());
        assertEquals("3 lessons for each friend", ((TextView) screen.findViewById(R.id.benefit_text)).getText().toString());
        // With no friend joined yet, the count reads "0" and the friends list stays GONE while the
        // benefit layout shows.
        assertEquals("0", ((TextView) screen.findViewById(R.id.friends_count)).getText().toString());
        assertEquals("Invite now", ((TextView) screen.findViewById(R.id.invite_button)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.invite_benefit_layout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.list_view).getVisibility());
    }

    @Test
    public void theSharedLinkHasOneQueryAndOpeningItGivesTheAppItsChannel() throws Exception {
        InviteAFriendScreen screen = openFromHome(INVITE);
        // A chat app that takes shared text is installed.
        ResolveInfo chat = new ResolveInfo();
        chat.activityInfo = new ActivityInfo();
        chat.activityInfo.packageName = "com.example.chat";
        chat.activityInfo.name = "com.example.chat.Share";
        chat.activityInfo.applicationInfo = new ApplicationInfo();
        chat.activityInfo.applicationInfo.nonLocalizedLabel = "Chat App";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), chat);

        AppFlow.tap(screen.findViewById(R.id.invite_button));
        // The chooser starts only after the link arrives from the server, so the test waits for
        // any started activity.
        StubServerRule.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // The first initial Intent of the chooser is the one aimed at the registered chat app.
        Intent toChat = (Intent) shadowOf(screen).getNextStartedActivity().getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        String text = toChat.getStringExtra(Intent.EXTRA_TEXT);
        // The link is taken as the last space-separated word of the shared text.
        String link = text.substring(text.lastIndexOf(' ') + 1);
        // "[^?]+" allows no "?" before the query, so the link carries exactly one query. The
        // expected channel, chat_app, is the label "Chat App" lower-cased with an underscore.
        assertTrue(link, link.matches("http://[^?]+/r/[^?]+\\?~channel=chat_app"));   // one query: the app's channel

        // A friend opens the link.
        Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        // The referral info fills in after the link is resolved, so the test waits for a non-empty
        // referral id.
        StubServerRule.waitFor(() -> !prefs.getBranchReferralInfo().getReferralId().isEmpty());
        assertEquals("chat_app", prefs.getBranchReferralInfo().getChannel());
        // The stored reward is the reward_id of INVITE.
        assertEquals("free_3_lessons", prefs.getBranchReferralInfo().getReward());
    }

    @Test
    public void theReferFriendDeepLinkDescriptionReplacesTheBenefitText() throws Exception {
        Intent toHome = SignedInUser.signInAndLaunch();
        RemoteConfigOverride.set("invite_friend", INVITE);
        // The "refer-friend" launch action of the home screen opens it with a description.
        toHome.putExtra("location", "refer-friend");
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class, toHome).setup().get();
        StubServerRule.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(InviteAFriendScreen.class.getName(), intent.getComponent().getClassName());
        InviteAFriendScreen screen = Robolectric.buildActivity(InviteAFriendScreen.class, intent).setup().get();
        // These values come from string resources, not from INVITE. This shows the description
        // replaces the configured benefit and button texts.
        assertEquals(screen.getString(R.string.invite_to_get_more_lessons), ((TextView) screen.findViewById(R.id.benefit_text)).getText().toString());
        assertEquals(screen.getString(R.string.invite_friends), ((TextView) screen.findViewById(R.id.invite_button)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theReferralCreditPushNamesTheFriendWhoAccepted() throws Exception {
        SignedInUser.settleFirstStarts();
        // The user's referral link is fetched, and its last path segment is used as the code.
        String link = UserServerClientConfig.getUserServerInterface().getPRLink().execute().body().getReferralURL();
        // Mira registers with the user's referral code.
        String code = link.substring(link.lastIndexOf('/') + 1);
        // A new account registers with the no-session client, passing that code. The returned user
        // id goes into the credit push.
        String mira = UserServerClientConfig.getUserServerInterfaceNoSession().accountRegCall(new AccountRegBody(Type.BASIC.getType(), "Mira",
                null, null, "mira@example.com", "secret123", true, code, null, null, null, null)).execute().body().getUserId();

        SignedInUser.startAgain(new Intent(Intent.ACTION_MAIN).putExtra("location", "refer-friend-credit-popup").putExtra("user_id", mira));
        // A one-element array lets the lambda below store the found view, since a lambda can only
        // capture effectively final locals.
        TextView[] message = {null};
        StubServerRule.waitFor(() -> {
            // Every dialog shown so far is scanned, and only a showing one with a reward_message
            // view is taken.
            for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog.findViewById(R.id.reward_message) != null) message[0] = dialog.findViewById(R.id.reward_message);
            }
            return message[0] != null;
        });
        assertEquals("Your friend Mira accepted your invite!", message[0].getText().toString());
        AppFlow.assertReadable(message[0]);
    }

    @Test
    public void withoutInviteContentTheScreenSaysSoAndCloses() throws Exception {
        InviteAFriendScreen screen = openFromHome(null);
        // Idling the main looper runs the pending work that reports the missing content and closes
        // the screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(screen.getString(R.string.failed_to_load_details_try_again), ShadowToast.getTextOfLatestToast());
    }
}
