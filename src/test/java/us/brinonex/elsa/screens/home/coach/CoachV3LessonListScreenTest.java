/*
 * Checks the v3 coach end to end. Remote config turns the coach on and supplies two modes, and the
 * first mode's row on home's coach tab must start the lesson-list screen. That screen must list
 * five lessons with a given first title, leave out a named lesson and label its start button. Its
 * start must then open the curriculum game on the pron_th lesson with the coach extra set. The
 * test polls for the list's adapter and for the next started activity because both appear only
 * after later work on the main looper.
 */
package us.brinonex.elsa.screens.home.coach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import us.brinonex.elsa.R;
import us.brinonex.elsa.screens.game.curriculum.CurriculumGameScreenV4;
import us.brinonex.elsa.screens.home.HomeScreenActivity;
import us.brinonex.elsa.testing.AppFlow;
import us.brinonex.elsa.testing.RemoteConfigOverride;
import us.brinonex.elsa.testing.SignedInUser;
import us.brinonex.elsa.testing.StubServerRule;

/** The v3 coach, its modes set as a server sets them. */
@RunWith(RobolectricTestRunner.class)
public class CoachV3LessonListScreenTest {
    @Rule public StubServerRule server = new StubServerRule();

    /**
     * JSON in the shape given to android_flag_coach: version v3 and two modes, each with an id,
     * type, title and a free-user lesson count of 3; only the first mode's row is tapped.
     */
    private static final String COACH = "{\"version\":\"v3\",\"modes\":["
            + "{\"mode_id\":\"daily_training\",\"mode_type\":\"daily\",\"i18n_title\":\"Daily training\",\"free_user_lessons\":3},"
            + "{\"mode_id\":\"review\",\"mode_type\":\"review\",\"i18n_title\":\"Review\",\"free_user_lessons\":3}]}";

    /**
     * A RecyclerView creates view holders only for laid-out positions, so without this
     * findViewHolderForAdapterPosition returns null. measure(0, 0) passes UNSPECIFIED specs, and
     * the rows read later must fall inside the 1000 by 4000 frame to get holders.
     */
    private static void layout(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
    }

    @Test
    public void aModesLessonListShowsTheRecommendedLessonsAndStartsOne() throws Exception {
        // Both overrides are set before home is opened, so the coach tab built during home's setup
        // sees the flag and these two modes.
        RemoteConfigOverride.set("flag_coach", "true");
        RemoteConfigOverride.set("android_flag_coach", COACH);
        HomeScreenActivity home = SignedInUser.openHome();
        AppFlow.tap(home.findViewById(R.id.nav_coach_layout));
        RecyclerView modes = home.findViewById(R.id.rv_coach_items);
        layout(modes);
        AppFlow.tap(modes.findViewHolderForAdapterPosition(0).itemView);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(CoachV3LessonListScreen.class.getName(), next.getComponent().getClassName());

        CoachV3LessonListScreen screen = Robolectric.buildActivity(CoachV3LessonListScreen.class, next).setup().get();
        RecyclerView lessons = screen.findViewById(R.id.lessons_list);
        // The loop below reads the adapter's item count, so the test waits until an adapter
        // exists; settle then lets the rows bind before their texts are read.
        StubServerRule.waitFor(() -> lessons.getAdapter() != null);
        AppFlow.settle();
        List<String> titles = new ArrayList<>();
        // A null holder for any position would end the test with a NullPointerException rather
        // than an assertion, so every lesson row must be laid out inside the list.
        for (int i = 0; i < lessons.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) lessons.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.lesson_description)).getText().toString());
        }
        // The daily goal's five lessons, none played yet, easiest first: the advanced IELTS lesson is left out.
        assertEquals(5, titles.size());
        assertEquals("The TH sound", titles.get(0));
        assertFalse(titles.toString(), titles.contains("IELTS: your hometown"));
        assertEquals(screen.getString(R.string.coach_v3_start), ((TextView) screen.findViewById(R.id.tv_start)).getText().toString());

        AppFlow.tap(screen.findViewById(R.id.tv_start));
        // The start tap does not record the game intent at once, so the test polls with
        // peekNextStartedActivity, which leaves the intent queued for getNextStartedActivity to
        // take.
        StubServerRule.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent game = shadowOf(screen).getNextStartedActivity();
        assertEquals(CurriculumGameScreenV4.class.getName(), game.getComponent().getClassName());
        // The lesson id and coach flag are read by their string keys, so a renamed extra key on
        // the starting side fails these checks.
        assertEquals("pron_th", game.getStringExtra("lesson.id.key"));
        assertTrue(game.getBooleanExtra("is.from.coach", false));
    }
}
