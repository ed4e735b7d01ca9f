/*
 * Follows a new user's first-day plan from sign-up to played lessons, under Robolectric with the
 * StubServerRule server. Before each test, setUp resets game state and loads content through
 * GameTestSupport. newUserAtHome signs a new user up, passes the paywall and relaunches to home
 * where the start-day popup waits, and startTheDay taps its button and returns the intent home
 * then starts. The tests cover the regular day list and a played lesson's tick, the popup covering
 * home and the later progress introduction, and the chat version playing its first lesson. They
 * also check that the plan turns off past day seven; row and chatRow bind rows through the adapter
 * so rows not on screen can be read.
 */
package us.brinonex.elsa.screens.ftue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.brinonex.elsa.testing.AppFlow.*;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import us.brinonex.elsa.R;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.prefs.model.FTUED0D7Status;
import us.brinonex.elsa.screens.ftue.d0.FTUED0Helper;
import us.brinonex.elsa.screens.ftue.d0.chatbot.ChatActivity;
import us.brinonex.elsa.screens.ftue.d0.regular.D0RegularActivity;
import us.brinonex.elsa.screens.game.base.GameBaseActivity;
import us.brinonex.elsa.screens.game.base.GameHandler;
import us.brinonex.elsa.screens.game.conversation.VideoConvoGameScreen;
import us.brinonex.elsa.screens.game.curriculum.CurriculumGameScreenV4;
import us.brinonex.elsa.screens.home.HomeScreenActivity;
import us.brinonex.elsa.screens.login.SignInSignUpScreenActivity;
import us.brinonex.elsa.testing.AppFlow;
import us.brinonex.elsa.testing.GameTestSupport;
import us.brinonex.elsa.testing.RemoteConfigOverride;
import us.brinonex.elsa.testing.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class FtueD0Test {


    @Rule public StubServerRule server = new StubServerRule();

    @Before
    public void setUp() throws Exception {
        GameTestSupport.releaseInputLockAndDeleteLessons();
        GameTestSupport.loadContents();
    }

    /** Day 1 of a new user's plan, as FTUED0Helper's day loading stores it for the matched module. */
    static void storeDayOne() {
        // Starts from the helper's initial status and fills what a day-one user holds; creation
        // time is now, well inside the seven days the last test depends on.
        FTUED0D7Status status = FTUED0Helper.Companion.initFUED0Status();
        status.setMatchedModuleId("stub_sounds");
        status.setUserCreationTimestamp(System.currentTimeMillis());
        status.setDayCount(1);
        status.setLessonsDay(1);
        // The day's three lesson ids, in list order.
        status.setCurrentLessonIds(Arrays.asList("pron_th", "word_stress_1", "sentence_stress_1"));
        GlobalContext.get(GlobalContext.PREFS).setFTUED0Status(status);
    }

    /** A new user signs up (which starts the plan), then the launcher opens home, where the D0 popup is up. */
    private static HomeScreenActivity newUserAtHome() {
        // The first launch prepares the app for a new user before the sign-up screen is opened
        // directly.
        launch();
        SignInSignUpScreenActivity signUp = open(new Intent(RuntimeEnvironment.getApplication(), SignInSignUpScreenActivity.class)
                .putExtra("is.onboarding.game", true).putExtra("sign.in.screen.key", false));
        ((EditText) signUp.findViewById(R.id.email_text)).setText("new@example.com");
        ((EditText) signUp.findViewById(R.id.password_text)).setText("secret12");
        // Submitting sends the account request; the wait lasts until the screen starts its next
        // activity.
        tap(signUp, R.id.user_login_button);
        StubServerRule.waitFor(() -> shadowOf(signUp).peekNextStartedActivity() != null);
        startedBy(signUp);                                   // the paywall, passed by
        // A fresh launch now routes to home, and the wait holds until the start-day button is on
        // screen.
        HomeScreenActivity home = open(launch());
        StubServerRule.waitFor(() -> home.findViewById(R.id.start_my_day_button_d0).isShown());
        return home;
    }

    /** Taps "Start my first day" and returns the D0 screen it opens (after the network time answers). */
    private static Intent startTheDay(HomeScreenActivity home) {
        tap(home, R.id.start_my_day_button_d0);
        // peek leaves the intent in place for startedBy.
        StubServerRule.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        return startedBy(home);
    }

    /** Row {@code position} of the D0 screen's list, bound as the list binds it. */
    private static View row(RecyclerView list, int position) {
        // Every row is created as view type 0 under a throwaway parent, then bound, which reads
        // rows the list has not laid out.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(new FrameLayout(list.getContext()), 0);
        list.getAdapter().bindViewHolder(row, position);
        return row.itemView;
    }

    @Test
    public void newUserOpensTheDaysLessonsFromHomeAndPlaysOneForTheDay() throws Exception {
        Intent intent = startTheDay(newUserAtHome());
        assertStarts(D0RegularActivity.class, intent);
        ActivityController<D0RegularActivity> d0 = Robolectric.buildActivity(D0RegularActivity.class, intent).setup();
        RecyclerView list = d0.get().findViewById(R.id.rv_d0_game);
        String[] titles = {"The TH sound", "At the cafe", "Stress in a sentence"};   // the day's three lessons
        // The day's list shows its three lessons in plan order.
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(list, i).findViewById(R.id.tv_game_title)).getText().toString());
        }

        // Tapping the first row starts its game, marked as a lesson from the day plan.
        AppFlow.tap(AppFlow.shownRow(list, 0).findViewById(R.id.rl_root));
        StubServerRule.waitFor(() -> shadowOf(d0.get()).peekNextStartedActivity() != null);
        Intent game = startedBy(d0.get());
        assertStarts(CurriculumGameScreenV4.class, game);
        assertTrue(game.getBooleanExtra("is.from.d0.initiative", false));
        GameBaseActivity played = open(game);
        // Finishes the game through its private GameHandler instead of playing it, then waits
        // until the game starts its next screen.
        ReflectionHelpers.<GameHandler>getField(played, "gameHandler").onGameFinished(null);
        StubServerRule.waitFor(() -> shadowOf(played).peekNextStartedActivity() != null);

        // Walks the D0 screen through pause, stop, restart and resume so it rebinds; the list is
        // looked up again afterwards.
        d0.pause().stop().restart().start().resume();
        list = d0.get().findViewById(R.id.rv_d0_game);
        // Only the played first lesson shows its tick.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.iv_complete).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.iv_complete).getVisibility());
    }

    /** The popup covers home until the day starts; a later start that day introduces the progress tab (onboarding v4). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thePopupCoversHomeUntilTheDayStartsThenTheIntroductionLeadsToProgress() throws Exception {
        // Onboarding version 4 brings in the progress introduction on a later start.
        RemoteConfigOverride.set("flag_onboarding", "{\"version\":\"4\"}");
        HomeScreenActivity home = newUserAtHome();
        assertReadable(home.findViewById(R.id.d0_d7_popup_message));
        // The tap must fail with a message containing "reached", since the popup covers the
        // progress tab.
        AssertionError covered = assertThrows(AssertionError.class, () -> tap(home, R.id.nav_progress_layout));
        assertTrue(covered.getMessage(), covered.getMessage().contains("reached"));
        startTheDay(home);
        // Starting the day hides the animation, the message and the button.
        for (int id : new int[]{R.id.animation_view_d0, R.id.d0_d7_popup_message, R.id.start_my_day_button_d0}) {
            assertFalse(home.findViewById(id).isShown());
        }

        // A second launch the same day points at the progress tab; tapping the daily goal button
        // closes the introduction and shows the progress layout.
        HomeScreenActivity again = open(launch());
        assertTrue(again.findViewById(R.id.white_pointer).getGlobalVisibleRect(new Rect()));
        assertReadable(again.findViewById(R.id.start_daily_goal_button));
        tap(again, R.id.start_daily_goal_button);
        assertFalse(again.findViewById(R.id.intro_prof_layout).isShown());
        assertEquals(View.VISIBLE, again.findViewById(R.id.profile_screen_v3_layout).getVisibility());
    }

    /** Chat row {@code position}, bound as the chat binds it. */
    private static View chatRow(RecyclerView rows, int position) {
        RecyclerView.Adapter adapter = rows.getAdapter();
        // The chat mixes row types, so each row is created with the type the adapter reports for
        // its position.
        RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(rows.getContext()), adapter.getItemViewType(position));
        adapter.bindViewHolder(row, position);
        return row.itemView;
    }

    private static String text(View row) {
        // The first of these ids found in the row gives its text; a row with none gives "".
        for (int id : new int[]{R.id.chat_message, R.id.button_text, R.id.exercise_sentence}) {
            if (row.findViewById(id) != null) {
                return ((TextView) row.findViewById(id)).getText().toString();
            }
        }
        return "";
    }

    @Test
    public void withTheChatVersionTheChatTalksPlaysTheFirstLessonThenOffersTheNext() throws Exception {
        HomeScreenActivity home = newUserAtHome();
        FirebaseRemoteConfig config = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        // Puts a version key first in the flag's JSON object, so {"a":1} becomes
        // {"version":"version_c","a":1}; it is set after home opens and before the day starts,
        // which selects the chat.
        RemoteConfigOverride.set("flag_ftue_d0_d7", config.getString("flag_ftue_d0_d7").replaceFirst("\\{", "{\"version\":\"version_c\","));
        Intent intent = startTheDay(home);
        assertStarts(ChatActivity.class, intent);
        GameTestSupport.microphoneHearsTone();
        ChatActivity chat = open(intent);
        RecyclerView rows = chat.findViewById(R.id.rv_list);
        assertEquals(chat.getString(R.string.d0_chat_box_message_my_name_is_elsa), text(chatRow(rows, 0)));

        // The user taps each reply and says each word asked, until ELSA offers the day's video lesson.
        String video = chat.getString(R.string.video_conversation);
        View last = chatRow(rows, 0);
        // Capped at 100 steps; each step lets time pass, then answers the newest row, tapping a
        // reply button or pressing record twice around a longer pass on an exercise, until the
        // last row is the video offer.
        for (int step = 0; step < 100 && !text(last).equals(video); step++) {
            GameTestSupport.pass(300);
            last = chatRow(rows, rows.getAdapter().getItemCount() - 1);
            View record = chat.findViewById(R.id.record_button);
            // The video offer is left untapped here and tapped after the scores are checked.
            if (last.findViewById(R.id.button_text) != null && !text(last).equals(video)) {
                AppFlow.tap(AppFlow.shownRow(rows, rows.getAdapter().getItemCount() - 1));
            } else if (last.findViewById(R.id.exercise_sentence) != null && record.isShown() && record.isEnabled()) {
                AppFlow.tap(record);
                GameTestSupport.pass(1800);
                AppFlow.tap(record);
            }
        }
        List<String> scored = new ArrayList<>();
        // Collects the text of every row whose score ends in "%", which gives the words that were
        // scored.
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            TextView score = chatRow(rows, i).findViewById(R.id.score_percentage_text);
            if (score != null && score.getText().toString().endsWith("%")) {
                scored.add(text(chatRow(rows, i)));
            }
        }
        assertEquals(Arrays.asList("think", "three"), scored);                    // the first lesson's words, scored
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        assertTrue(new FTUED0Helper(prefs, false).getAllLessons(false).get(0).isPlayed());   // and posted: it counts for the day

        // The last row is the video offer; tapping it starts the day's video lesson.
        AppFlow.tap(AppFlow.shownRow(rows, rows.getAdapter().getItemCount() - 1));
        StubServerRule.waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);
        Intent next = startedBy(chat);
        assertStarts(VideoConvoGameScreen.class, next);
        assertEquals("d1_video", next.getStringExtra("lesson.id.key"));
    }

    @Test
    public void thePlanIsOffForAUserPastDaySeven() {
        storeDayOne();
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        FTUED0D7Status status = prefs.getFTUED0Status();
        // Moving creation nine days back puts the user past the plan, so isEnabled gives false;
        // storing day one again resets the time to now and turns it back on.
        status.setUserCreationTimestamp(System.currentTimeMillis() - Duration.ofDays(9).toMillis());
        prefs.setFTUED0Status(status);
        assertEquals(false, new FTUED0Helper(prefs, false).isEnabled(false));
        storeDayOne();
        assertEquals(true, new FTUED0Helper(prefs, false).isEnabled(false));
    }
}
