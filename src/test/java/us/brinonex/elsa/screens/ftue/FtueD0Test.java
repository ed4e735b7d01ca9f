package us.brinonex.elsa.screens.ftue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import us.brinonex.elsa.R;
import us.brinonex.elsa.config.AppDirectoryPath;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.prefs.model.FTUED0D7Status;
import us.brinonex.elsa.screens.ftue.d0.FTUED0Helper;
import us.brinonex.elsa.screens.ftue.d0.regular.D0RegularActivity;
import us.brinonex.elsa.screens.game.curriculum.CurriculumGameScreenV4;
import us.brinonex.elsa.screens.level.LevelsScreenActivityTest;
import us.brinonex.elsa.testing.StubServerRule;
import us.brinonex.elsa.utils.ViewUtils;

@RunWith(RobolectricTestRunner.class)
public class FtueD0Test {


    @Rule public StubServerRule server = new StubServerRule();

    @Before
    public void setUp() throws Exception {
        ViewUtils.enableUserInput();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        LevelsScreenActivityTest.deleteTree(new java.io.File(AppDirectoryPath.APP_MODULES_DIRECTORY_PATH));
        LevelsScreenActivityTest.loadContents();
    }

    /** Day 1 of a new user's plan, as FTUED0Helper's day loading stores it for the matched module. */
    static void storeDayOne() {
        FTUED0D7Status status = FTUED0Helper.Companion.initFUED0Status();
        status.setMatchedModuleId("stub_sounds");
        status.setUserCreationTimestamp(System.currentTimeMillis());
        status.setDayCount(1);
        status.setLessonsDay(1);
        status.setCurrentLessonIds(Arrays.asList("pron_th", "word_stress_1", "sentence_stress_1"));
        ((Preference) GlobalContext.get(GlobalContext.PREFS)).setFTUED0Status(status);
    }

    @Test
    public void dayOneListsItsLessonsAndATapStartsTheFirstAsAD0Lesson() {
        storeDayOne();
        D0RegularActivity screen = Robolectric.buildActivity(D0RegularActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), D0RegularActivity.class)).setup().get();
        RecyclerView list = screen.findViewById(R.id.rv_d0_game);
        RecyclerView.Adapter adapter = list.getAdapter();
        assertEquals(3, adapter.getItemCount());   // the day's three lessons (no user state: no assessment row)

        RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(screen), 0);
        adapter.bindViewHolder(row, 0);
        assertEquals("The TH sound", ((TextView) row.itemView.findViewById(R.id.tv_game_title)).getText().toString());
        assertTrue(row.itemView.findViewById(R.id.rl_root).isSelected());
        row.itemView.findViewById(R.id.rl_root).performClick();

        StubServerRule.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent game = shadowOf(screen).getNextStartedActivity();
        assertEquals(CurriculumGameScreenV4.class.getName(), game.getComponent().getClassName());
        assertTrue(game.getBooleanExtra("is.from.d0.initiative", false));
    }

    @Test
    public void thePlanIsOffForAUserPastDaySeven() {
        storeDayOne();
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        FTUED0D7Status status = prefs.getFTUED0Status();
        status.setUserCreationTimestamp(System.currentTimeMillis() - Duration.ofDays(9).toMillis());
        prefs.setFTUED0Status(status);
        assertEquals(false, new FTUED0Helper(prefs, false).isEnabled(false));
        storeDayOne();
        assertEquals(true, new FTUED0Helper(prefs, false).isEnabled(false));
    }
}
