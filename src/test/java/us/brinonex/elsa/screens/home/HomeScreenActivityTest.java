/*
 * Robolectric tests that drive the home screen against the stub server. Most tests sign in through
 * SignedInUser, or rebuild the screen after changing stored prefs, Remote Config overrides or
 * launch Intent extras. They then tap views through AppFlow and check which screen or dialog
 * follows. Overrides must be set before the home screen is built, because they are read when it
 * starts. Work that waits on the server is awaited with StubServerRule.waitFor, not asserted at
 * once.
 */
package us.brinonex.elsa.screens.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.model.post.AssessmentLessonScore;
import us.brinonex.elsa.api.user.server.model.post.AssessmentScore;
import us.brinonex.elsa.api.user.server.model.receive.LoginResult;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.prefs.model.InviteFriendReferralStatus;
import us.brinonex.elsa.screens.game.assessment.AssessmentIntroScreen;
import us.brinonex.elsa.screens.iap.UnlockElsaProScreen;
import us.brinonex.elsa.screens.launcher.LauncherActivity;
import us.brinonex.elsa.screens.home.model.PlanetModel;
import us.brinonex.elsa.screens.level.LevelsScreenActivity;
import us.brinonex.elsa.testing.AppFlow;
import us.brinonex.elsa.testing.RemoteConfigOverride;
import us.brinonex.elsa.testing.SignedInUser;
import us.brinonex.elsa.testing.StubServerRule;
import us.brinonex.elsa.user.UserProfile;
import us.brinonex.elsa.user.UserProfileType;
import us.brinonex.elsa.user.UserSessionInfo;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenActivityTest {

    /**
     * The rule provides the stub server that SignedInUser and the API clients talk to in every
     * test.
     */
    @Rule public StubServerRule server = new StubServerRule();

    @Test
    public void signedInUserSeesThePlanetsOfTheServedContent() throws Exception {
        HomeScreenActivity home = SignedInUser.openHome();
        ListView planets = home.findViewById(R.id.planet_list);
        List<String> names = new ArrayList<>();
        // The adapter may hold items that are not planets. Only PlanetModel entries are counted,
        // so the check holds whatever else the list mixes in.
        for (int i = 0; i < planets.getAdapter().getCount(); i++) {
            Object item = planets.getAdapter().getItem(i);
            if (item instanceof PlanetModel) {
                names.add(((PlanetModel) item).getName());
            }
        }
        // Passing the collected names as the message shows the whole list if a planet is missing.
        assertTrue(names.toString(), names.contains("Sounds and stress") && names.contains("Conversations"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.practice_screen).getVisibility());
        // No assessment taken yet: the home screen offers it instead of a next lesson.
        assertEquals(View.VISIBLE, home.findViewById(R.id.learn_faster_layout).getVisibility());
        AppFlow.tap(home.findViewById(R.id.learn_faster_layout));
        AppFlow.assertStarts(AssessmentIntroScreen.class, AppFlow.startedBy(home));
    }

    /** After an assessment the home screen offers the next lesson: its planet and lesson, which it opens. */
    @Test
    public void afterTheAssessmentTheNextLessonIsOffered() throws Exception {
        // Opening the home screen once signs in and stores the content. The result posted next
        // then belongs to that session.
        SignedInUser.openHome();
        // One skill score, DH at 60, is enough for the server to hold an assessment result.
        HashMap<String, List<Float>> skills = new HashMap<>();
        skills.put("DH", Collections.singletonList(60f));
        // Posting through the app's own signed-in client stores the score on the stub server. The
        // isSuccessful check makes the test stop here if the server rejected it.
        assertTrue(UserServerClientConfig.getUserServerInterface().postAssessmentResults(new AssessmentLessonScore("general_v3", "20240101120000",
                Collections.singletonList(new AssessmentScore("s1", 60f, 60f, 1, null, null, null, null, null, null, null, 20, skills)))).execute().isSuccessful());
        // The app opened again, with its content stored, fetches the user state holding the result.
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        // The button appears only after the user state comes back, so the test waits until it is
        // shown.
        StubServerRule.waitFor(() -> home.findViewById(R.id.next_lesson_button).isShown());
        String shown = AppFlow.shownText(home.findViewById(R.id.next_lesson_button));
        // The shown text must open with the "next" string in brackets and then a second bracketed
        // part. It must also contain " - ", which separates the planet from the lesson.
        assertTrue(shown, shown.startsWith("[" + home.getString(R.string.next) + "][") && shown.contains(" - "));
        AppFlow.tap(home.findViewById(R.id.next_lesson_button));
        AppFlow.assertStarts(LevelsScreenActivity.class, AppFlow.startedBy(home));
    }

    /** A guest (a session as the onboarding stores it) gets the upgrade banner, which opens the paywall. */
    @Test
    public void aGuestsUpgradeBannerOpensThePaywall() throws Exception {
        // The launcher is started before the guest login, and the session is then written into
        // prefs by hand.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        // The no-session client is used because no session token exists yet.
        LoginResult guest = UserServerClientConfig.getUserServerInterfaceNoSession().loginGuest().execute().body();
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        prefs.setUserSessionInfo(new UserSessionInfo(false, guest.getSessionToken(), guest.getRefreshToken(), System.currentTimeMillis()));
        // A dummy profile with the guest's id and the GUEST_USER type is what this test relies on
        // for the upgrade banner to show.
        UserProfile profile = UserProfile.getDummyProfile(guest.getProfile().getUserId());
        profile.setUserType(UserProfileType.GUEST_USER);
        prefs.updateUserProfile(profile);
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        // The banner depends on state that arrives after start, so the test waits until it is
        // shown.
        StubServerRule.waitFor(() -> home.findViewById(R.id.upgrade_layout).isShown());
        AppFlow.tap(home.findViewById(R.id.upgrade_layout));
        AppFlow.assertStarts(UnlockElsaProScreen.class, AppFlow.startedBy(home));
    }

    /**
     * Native graphics mode makes Robolectric actually draw views, which the taps and readability
     * checks here work on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tabsShowTheirScreens() throws Exception {
        HomeScreenActivity home = SignedInUser.openHome();
        AppFlow.tap(home.findViewById(R.id.nav_explore_layout));
        assertEquals(View.VISIBLE, home.findViewById(R.id.topics_screen).getVisibility());
        // A tab switch hides the previous screen as INVISIBLE, not GONE. The assertion pins that
        // exact value.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.practice_screen).getVisibility());

        AppFlow.tap(home.findViewById(R.id.nav_dictionary_layout));
        assertEquals(View.VISIBLE, home.findViewById(R.id.dictionary_screen_layout).getVisibility());

        AppFlow.tap(home.findViewById(R.id.nav_progress_layout));
        assertEquals(View.VISIBLE, home.findViewById(R.id.profile_screen_v3_layout).getVisibility());
        // Each of the progress screen's three tabs must be readable once that screen shows.
        for (int tab : new int[] {R.id.progress_tab, R.id.achievement_tab, R.id.assessment_tab}) {
            AppFlow.assertReadable(home.findViewById(tab));
        }

        AppFlow.tap(home.findViewById(R.id.nav_profile_layout));
        assertEquals(View.VISIBLE, home.findViewById(R.id.profile_screen_container).getVisibility());
        TextView name = home.findViewById(R.id.tv_user_name);
        // "Learner" is the display name that SignedInUser's account gets from the stub server.
        assertEquals("Learner", name.getText().toString());

        // Returning from the profile tab checks that the profile container is hidden again rather
        // than left on top.
        AppFlow.tap(home.findViewById(R.id.nav_progress_layout));
        assertEquals(View.VISIBLE, home.findViewById(R.id.profile_screen_v3_layout).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.profile_screen_container).getVisibility());

        AppFlow.tap(home.findViewById(R.id.nav_practice_layout));
        assertEquals(View.VISIBLE, home.findViewById(R.id.practice_screen).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.profile_screen_container).getVisibility());
    }

    /**
     * Explore with topics v2: Suggested shows the recommended planets (Intonation, for a user without an
     * assessment) and Join, Topics the topic list, each alone.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void exploreV2TabsShowTheirOwnContent() throws Exception {
        // The v2 flag is set before the home screen opens, because the Explore layout is chosen
        // from it at start.
        RemoteConfigOverride.set("flag_topics_tab", "{\"version\":\"v2\"}");
        HomeScreenActivity home = SignedInUser.openHome();
        AppFlow.tap(home.findViewById(R.id.nav_explore_layout));
        RecyclerView topics = home.findViewById(R.id.category_topics_list);
        // Suggested is the default sub-tab, so the topic list stays hidden until Topics is tapped.
        assertFalse(topics.isShown());
        View intonation = AppFlow.shownRow((RecyclerView) home.findViewById(R.id.rv_recommend), 0);
        assertEquals("Intonation", ((TextView) intonation.findViewById(R.id.tv_planet_name)).getText().toString());
        AppFlow.tap(intonation);
        Intent next = AppFlow.startedBy(home);
        AppFlow.assertStarts(LevelsScreenActivity.class, next);
        // The tapped planet reaches the lessons screen as a one-element module list under
        // "modules.array.key".
        assertEquals(Collections.singletonList("stub_intonation"), next.getStringArrayListExtra("modules.array.key"));
        AppFlow.tap(home.findViewById(R.id.tv_join));
        AppFlow.assertStarts(ActivityWebView.class, AppFlow.startedBy(home));

        AppFlow.tap(home.findViewById(R.id.tab_topics));
        assertFalse(home.findViewById(R.id.rv_recommend).isShown());
        // The topic list's first row must be visible, not just present.
        assertTrue(AppFlow.shownRow(topics, 0).isShown());
    }

    /** The invite popup reads on its own panel; "Remind me later" puts it off, and when it is due again its invite shares a link. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theInvitePopupReadsOnItsPanelAndBothButtonsAnswer() throws Exception {
        // The stored lesson-list value is read and only its popup flag is turned on, so every
        // other setting is kept. If the text does not contain "\"flag_popup\":false" exactly,
        // replace changes nothing.
        String lessonList = FirebaseRemoteConfig.getInstance().getString("flag_invitefriend_lessonlist_v1");
        RemoteConfigOverride.set("flag_invitefriend_lessonlist_v1", lessonList.replace("\"flag_popup\":false", "\"flag_popup\":true"));
        // The referral experiment gives English texts and a repeat count of 2 for the popup to
        // show.
        RemoteConfigOverride.set("flag_referral_experiment", "{\"repeated\":2,\"content\":[{\"lang\":\"en\",\"header_text\":\"Give a friend a free week\","
                + "\"description_text\":\"You both practise free for seven days\",\"button_text\":\"Invite a friend\"}]}");
        HomeScreenActivity home = SignedInUser.openHome();
        StubServerRule.waitFor(() -> home.findViewById(R.id.invite_friend_home).isShown());
        for (int text : new int[] {R.id.invite_friend_home_headline_text, R.id.invite_friend_home_description,
                R.id.invite_friend_home_main_button, R.id.invite_friend_home_later_button}) {
            AppFlow.assertReadable(home.findViewById(text));
        }
        // While the popup is up, a tap on the navigation bar cannot reach its target. AppFlow.tap
        // then fails with an AssertionError whose message mentions "reached".
        AssertionError covered = assertThrows(AssertionError.class, () -> AppFlow.tap(home.findViewById(R.id.nav_explore_layout)));
        assertTrue(covered.getMessage(), covered.getMessage().contains("reached"));   // the page lies under its backdrop
        AppFlow.tap(home.findViewById(R.id.invite_friend_home_later_button));
        // "Remind me later" closes the popup at once.
        assertFalse(home.findViewById(R.id.invite_friend_home).isShown());

        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        InviteFriendReferralStatus status = prefs.getInviteFriendReferralStatus();
        status.setPopupShownDay("");                        // as if shown on an earlier day
        prefs.setInviteFriendReferralStatus(status);
        // A fresh home screen reads the rewritten status, so the popup shows again.
        HomeScreenActivity again = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        ResolveInfo chat = new ResolveInfo();                // an app that shares text
        chat.activityInfo = new ActivityInfo();
        chat.activityInfo.packageName = "com.example.chat";
        // A share target for plain text is registered so the invite's send Intent has an app to
        // resolve to.
        shadowOf(again.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), chat);
        AppFlow.tap(again.findViewById(R.id.invite_friend_home_main_button));
        assertFalse(again.findViewById(R.id.invite_friend_home).isShown());
        // The share starts only after the link arrives from the server, so the test waits for any
        // started activity before checking for the chooser.
        StubServerRule.waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_CHOOSER, AppFlow.startedBy(again).getAction());
    }

    /** The new releases list names the coach before the VIP event; a push's popup announces the event. */
    @Test
    public void theVipPopupAnnouncesTheListedEvent() throws Exception {
        // The new releases list names the coach first and vip_event second.
        RemoteConfigOverride.set("flag_new_releases", "[{\"feature\":\"coach\",\"title\":\"explore_improve_faster_with_coach\"},{\"feature\":\"vip_event\"}]");
        // Earlier starts are settled first, so the next start with a push location is handled on
        // its own.
        SignedInUser.settleFirstStarts();
        HomeScreenActivity home = SignedInUser.startAgain(new Intent(Intent.ACTION_MAIN).putExtra("location", "VIP2021_POPUP"));
        // Running the main looper's pending tasks lets the event popup get posted and shown before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.tv_event_title);
        assertEquals(home.getString(R.string.explore_vip_event_title), title.getText().toString());
    }

    @Test
    public void pushWithAModuleOpensItsLessonList() throws Exception {
        Intent push = new Intent(Intent.ACTION_MAIN).putExtra("is.from.local.notification", true)
                .putExtra("module_id", "stub_talk");
        HomeScreenActivity home = SignedInUser.openHome(push);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LevelsScreenActivity.class.getName(), next.getComponent().getClassName());
        // The module id from the push is the first entry of the module list handed to the lessons
        // screen.
        assertEquals("stub_talk", next.getStringArrayListExtra("modules.array.key").get(0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void discountPushShowsItsOwnOfferWhichOpensThePaywall() throws Exception {
        SignedInUser.settleFirstStarts();
        // The push names the discounts action, a campaign and a JSON array of English popup texts.
        // The offer dialog is filled from that array.
        Intent push = new Intent(Intent.ACTION_MAIN).putExtra("action", "open_discounts").putExtra("campaign", "spring_sale_2026")
                .putExtra("get_pro_popup_info", "[{\"lang\":\"en\",\"title_text\":\"Spring sale\",\"subtitle_text\":\"Pro at half price\","
                        + "\"benefit1_text\":\"All Pro lessons\",\"benefit2_text\":\"Assessment\",\"button_text\":\"Get 50% off\","
                        + "\"button_under_text\":\"this week only\",\"package\":\"one_year_membership\"}]");
        // The dialog comes after async work, so the test waits until one is showing.
        HomeScreenActivity home = SignedInUser.startAgain(push);
        StubServerRule.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        android.app.Dialog offer = ShadowDialog.getLatestDialog();
        // The two arrays pair by index, so shown[i] is expected in views[i]. For example, index 4
        // puts "Get 50% off" on tv_unlock_pro. The button_under_text and package fields are not
        // checked.
        String[] shown = {"Spring sale", "Pro at half price", "All Pro lessons", "Assessment", "Get 50% off"};
        int[] views = {R.id.tv_title, R.id.tv_message, R.id.tv_benefit_1, R.id.tv_benefit_2, R.id.tv_unlock_pro};
        for (int i = 0; i < views.length; i++) {
            assertEquals(shown[i], ((TextView) offer.findViewById(views[i])).getText().toString());
        }
        // Tapping the unlock text in the offer dialog must start the paywall from the home screen.
        AppFlow.tap(offer.findViewById(R.id.tv_unlock_pro));
        AppFlow.assertStarts(UnlockElsaProScreen.class, AppFlow.startedBy(home));
    }

    @Test
    public void backNeedsASecondPressWithinTheDelayToExit() throws Exception {
        HomeScreenActivity home = SignedInUser.openHome();
        // The first press only shows the exit message and keeps the screen.
        home.onBackPressed();
        assertFalse(home.isFinishing());
        assertEquals(View.VISIBLE, home.findViewById(R.id.back_button_message).getVisibility());
        // After the delay the exit request lapses: one more press only shows the message again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        // After 2600 ms the earlier press has lapsed, so this press counts as a first press again.
        // The press after it falls within the delay and finishes the screen. The delay must
        // therefore be shorter than 2600 ms.
        home.onBackPressed();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
