/*
 * Checks the weekly challenge screen for a signed-in user against the StubServerRule server. A
 * free user sees this week's challenge, its countdown and an upgrade offer, while a subscriber's
 * posted lesson shows as progress. The rule and prize links open pages the server serves, and the
 * home screen's HUD opens the challenge when the remote flag is on. open clears the process-wide
 * challenge cache, builds the screen and waits for the description, so each test reads its own
 * server's data.
 */
package us.brinonex.elsa.screens.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Collections;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.model.post.LessonScore;
import us.brinonex.elsa.api.user.server.model.receive.purchase.Subscription;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.screens.challenge.helper.WeeklyChallengeFetcher;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.screens.home.HomeScreenActivity;
import us.brinonex.elsa.screens.iap.UnlockElsaProScreen;
import us.brinonex.elsa.testing.AppFlow;
import us.brinonex.elsa.testing.RemoteConfigOverride;
import us.brinonex.elsa.testing.SignedInUser;
import us.brinonex.elsa.testing.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class WeeklyChallengeMainScreenTest {
    @Rule public StubServerRule server = new StubServerRule();

    /** Opened as HomeScreenActivity.openWeeklyChallengeScreen does; waits for the challenge to show. */
    private static WeeklyChallengeMainScreen open() {
        // The app keeps the challenges it fetched for the process; each test has its own stand-in server.
        ReflectionHelpers.setStaticField(WeeklyChallengeFetcher.class, "cachedChallenges", null);
        // Built with the explicit intent the home screen would send; setup() runs create, start
        // and resume.
        WeeklyChallengeMainScreen screen = Robolectric.buildActivity(WeeklyChallengeMainScreen.class,
                new Intent(RuntimeEnvironment.getApplication(), WeeklyChallengeMainScreen.class)).setup().get();
        // The challenge arrives after setup, so waitFor polls until the server's description is
        // bound.
        StubServerRule.waitFor(() -> "Complete any 3 lessons this week".equals(text(screen, R.id.tv_active_challenge_description)));
        return screen;
    }

    private static String text(WeeklyChallengeMainScreen screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aFreeUserSeesThisWeeksChallengeAndIsAskedToUpgrade() throws Exception {
        SignedInUser.signInAndLaunch();
        WeeklyChallengeMainScreen screen = open();
        assertEquals("Complete any 3 lessons this week", text(screen, R.id.tv_active_challenge_description));
        // Only the start of the price and week texts is checked; anything after it is free to
        // vary.
        assertTrue(text(screen, R.id.tv_cash_price).startsWith("$100"));
        assertTrue(text(screen, R.id.tv_active_challenge_week).startsWith("Week 1: "));
        // The challenge ends in 6 days less the seconds since the server answered.
        assertEquals("05", text(screen, R.id.tv_days));
        // Six days less a few seconds is 5 days 23 hours and some minutes, so days show "05" and
        // hours "23".
        assertEquals("23", text(screen, R.id.tv_hour));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_next_week_challenge_date).getVisibility());
        // A free user starts with zero progress and sees the upgrade row.
        assertEquals("0", text(screen, R.id.tv_challenge_progress_count));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_upgrade_pro).getVisibility());

        AppFlow.tap(screen.findViewById(R.id.tv_upgrade_pro_button));
        // The upgrade button opens the Pro screen, tagged with the screen it came from.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(UnlockElsaProScreen.class.getName(), next.getComponent().getClassName());
        assertEquals("Weekly Challenge Screen", next.getStringExtra("from.screen"));
    }

    @Test
    public void theRulesAndThePrizeDetailsOpenTheirPages() throws Exception {
        SignedInUser.signInAndLaunch();
        WeeklyChallengeMainScreen screen = open();
        RecyclerView rules = screen.findViewById(R.id.rv_rules);
        // Each link starts a VIEW intent; page fetches its URL so the served text can be checked.
        AppFlow.tapLink(AppFlow.shownRow(rules, 0).findViewById(R.id.tv_rule));
        assertTrue(page(shadowOf(screen).getNextStartedActivity()).contains("Weekly challenge: official rules"));
        AppFlow.tapLink(screen.findViewById(R.id.tv_prize_description));
        assertTrue(page(shadowOf(screen).getNextStartedActivity()).contains("Weekly challenge winners"));
    }

    /** What the browser shows for the page a link opened. */
    private static String page(Intent view) throws Exception {
        // Only ACTION_VIEW is expected; the URL is then fetched with java.net directly from the
        // server the link points at.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        try (java.io.InputStream in = new java.net.URL(view.getDataString()).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    @Test
    public void aProUserSeesTheLessonsDoneThisWeekFromTheServer() throws Exception {
        SignedInUser.signInAndLaunch();
        // Test code only: this user holds a subscription.
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        // A saved one-year membership makes the screen show this user as Pro, as the hidden
        // upgrade row below confirms.
        prefs.saveSubscriptions(Collections.singletonList(new Subscription("one_year_membership", 200, "2026-01-01", "2099-12-31")));
        // Posts one lesson result through the app's own client so the server counts it for this
        // week; the test stops here if the post is rejected.
        assertTrue(UserServerClientConfig.getUserServerInterface().postLessonResults(new LessonScore(Collections.emptyList(),
                "stub_sounds", null, "pron_th", null, "THEME_SOUNDS", "TOPIC_EVERYDAY", "pronunciation", 60,
                false, false, null, false, "UTC", false)).execute().isSuccessful());

        WeeklyChallengeMainScreen screen = open();
        // Progress is bound after the description, so it is waited for separately; one lesson is
        // labelled "Lesson".
        StubServerRule.waitFor(() -> "1".equals(text(screen, R.id.tv_challenge_progress_count)));
        assertEquals("Lesson", text(screen, R.id.tv_challenge_progress_count_text));
        assertEquals(View.GONE, screen.findViewById(R.id.ll_upgrade_pro).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_start_challenge_button).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.iv_challenge_completed_tick).getVisibility());
    }

    @Test
    public void theHomeScreenHudOpensTheChallengeWhenTheEventIsOn() throws Exception {
        Intent toHome = SignedInUser.signInAndLaunch();
        // Set before HomeScreenActivity is built from the launcher's intent.
        RemoteConfigOverride.set("flag_weekly_challenge", "true");
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class, toHome).setup().get();
        View hud = home.findViewById(R.id.hud_layout);
        // Waits until the HUD is both visible and clickable before the challenge layout is checked
        // and tapped.
        StubServerRule.waitFor(() -> hud.getVisibility() == View.VISIBLE && hud.hasOnClickListeners());
        assertEquals(View.VISIBLE, home.findViewById(R.id.weekly_challenge_home_layout).getVisibility());

        AppFlow.tap(hud);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(WeeklyChallengeMainScreen.class.getName(), next.getComponent().getClassName());
    }
}
