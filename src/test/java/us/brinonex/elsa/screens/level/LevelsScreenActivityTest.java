package us.brinonex.elsa.screens.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.content.server.client.ContentServerClientConfig;
import us.brinonex.elsa.api.content.server.model.ElsaContents;
import us.brinonex.elsa.config.AppDirectoryPath;
import us.brinonex.elsa.content.holder.ContentLoader;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.screens.game.curriculum.CurriculumGameScreenV4;
import us.brinonex.elsa.testing.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class LevelsScreenActivityTest {

    @Rule public StubServerRule server = new StubServerRule();

    /** What the home screen's ModuleContentsCallback does with the content server's answer. */
    static void loadContents() throws Exception {
        ElsaContents contents = ContentServerClientConfig.getContentServerInterfaceTimeOut(30).getContents().execute().body();
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        prefs.getContentPrefs().updateAppContents(contents);
        ContentLoader.bindContentsGlobally();
    }

    /** Opens the module's lesson list as PracticeScreen.moveToModule does. */
    static LevelsScreenActivity openModule(String moduleId) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), LevelsScreenActivity.class);
        intent.putStringArrayListExtra("modules.array.key", new ArrayList<>(Arrays.asList(moduleId)));
        return Robolectric.buildActivity(LevelsScreenActivity.class, intent).setup().get();
    }

    /** The row of the given lesson (sub-module row, then lesson row), as the list shows it. */
    static View lessonRow(LevelsScreenActivity screen, int subModule, int lesson) {
        ListView list = screen.findViewById(R.id.level_list_view);
        View subRow = list.getAdapter().getView(subModule, null, list);
        ListView subList = subRow.findViewById(R.id.sub_list);
        ListAdapter lessons = subList.getAdapter();
        return lessons.getView(lesson, null, new FrameLayout(screen));
    }

    @Test
    public void tappingALessonDownloadsItAndStartsItsGame() throws Exception {
        loadContents();
        LevelsScreenActivity screen = openModule("stub_sounds");
        lessonRow(screen, 0, 0).findViewById(R.id.lesson_layout).performClick();

        StubServerRule.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent game = shadowOf(screen).getNextStartedActivity();
        assertEquals(CurriculumGameScreenV4.class.getName(), game.getComponent().getClassName());
        assertEquals("pron_th", game.getStringExtra("lesson.id.key"));
        assertTrue(new File(AppDirectoryPath.APP_MODULES_DIRECTORY_PATH + "/stub_sounds/pron_th/lesson.json").exists());
        assertNotNull(GlobalContext.get(GlobalContext.LESSON_DATA_HOLDER));
    }
}
