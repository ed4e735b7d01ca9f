/*
 * Opens a module's lesson list under Robolectric against the stub server and checks what a lesson
 * tap or Start leads to. The outcomes are a download followed by the game, a failed-download
 * toast, a relaunch to refresh contents, an offline restart of a downloaded lesson, the linkage
 * intro, or the trial or paywall for locked lessons. openModule builds the screen from a
 * one-module list, and lessonRow finds a visible lesson row inside the nested sub-module list.
 * Each test loads contents through GameTestSupport before opening a module, and some rewrite the
 * contents JSON first to create a fault.
 */
package us.brinonex.elsa.screens.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import us.brinonex.elsa.R;
import us.brinonex.elsa.config.AppDirectoryPath;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.screens.launcher.LauncherActivity;
import us.brinonex.elsa.screens.utils.CommonScreenKeys;
import us.brinonex.elsa.screens.onboarding.TrialActivity;
import org.robolectric.shadows.ShadowToast;
import us.brinonex.elsa.screens.game.curriculum.CurriculumGameScreenV4;
import us.brinonex.elsa.screens.game.curriculum.WordStressGameScreen;
import us.brinonex.elsa.screens.iap.UnlockElsaProScreen;
import us.brinonex.elsa.testing.AppFlow;
import us.brinonex.elsa.testing.GameTestSupport;
import us.brinonex.elsa.testing.SignedInUser;
import us.brinonex.elsa.testing.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class LevelsScreenActivityTest {


    @Rule public StubServerRule server = new StubServerRule();

    /**
     * Runs before each test so an input lock or lesson files left by an earlier test cannot change
     * its outcome.
     */
    @org.junit.Before
    public void releaseInputLock() {
        GameTestSupport.releaseInputLockAndDeleteLessons();
    }

    /** Opens the module's lesson list as PracticeScreen.moveToModule does. */
    public static LevelsScreenActivity openModule(String moduleId) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), LevelsScreenActivity.class);
        // A one-element modules list is passed. setup() runs the lifecycle through resume, and
        // tests read rows straight after this returns.
        intent.putStringArrayListExtra("modules.array.key", new ArrayList<>(Arrays.asList(moduleId)));
        return Robolectric.buildActivity(LevelsScreenActivity.class, intent).setup().get();
    }

    /** The row of the given lesson (sub-module row, then lesson row), as the list shows it on screen. */
    public static View lessonRow(LevelsScreenActivity screen, int subModule, int lesson) {
        View subRow = AppFlow.shownRow((ListView) screen.findViewById(R.id.level_list_view), subModule);
        assertNotNull("sub-module row " + subModule + " is not on screen", subRow);
        ListView subList = subRow.findViewById(R.id.sub_list);
        // getChildAt counts only child views on screen, so the lesson index is shifted by the
        // first visible position. For example, lesson 3 with first visible position 2 is child 1.
        // A lesson scrolled off screen gives null, and the assert below fails.
        View row = subList.getChildAt(lesson - subList.getFirstVisiblePosition());
        assertNotNull("lesson row " + lesson + " of sub-module " + subModule + " is not on screen", row);
        return row;
    }

    @Test
    public void tappingALessonDownloadsItAndStartsItsGame() throws Exception {
        GameTestSupport.loadContents();
        LevelsScreenActivity screen = openModule("stub_sounds");
        // The proficiency bar marks each of the four bounds between its five levels once.
        assertEquals(4, ((ViewGroup) screen.findViewById(R.id.ll_black_separate)).getChildCount());
        // Lesson 0 of sub-module 0 is pron_th.
        AppFlow.tap(lessonRow(screen, 0, 0).findViewById(R.id.lesson_layout));

        // The download finishes after the tap, so the test waits until a game activity is queued.
        StubServerRule.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent game = shadowOf(screen).getNextStartedActivity();
        assertEquals(CurriculumGameScreenV4.class.getName(), game.getComponent().getClassName());
        assertEquals("pron_th", game.getStringExtra("lesson.id.key"));
        // Before the game starts, the lesson is unpacked under the modules directory and its data
        // is placed in the global holder.
        assertTrue(new File(AppDirectoryPath.APP_MODULES_DIRECTORY_PATH + "/stub_sounds/pron_th/lesson.json").exists());
        assertNotNull(GlobalContext.get(GlobalContext.LESSON_DATA_HOLDER));
    }

    @Test
    public void startDownloadsAndStartsTheFirstLessonNotPlayed() throws Exception {
        GameTestSupport.loadContents();
        LevelsScreenActivity screen = openModule("stub_sounds");
        TextView start = screen.findViewById(R.id.start_button);
        assertEquals(screen.getString(R.string.coach_v3_start), start.getText().toString());
        AppFlow.tap(start);

        StubServerRule.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent game = shadowOf(screen).getNextStartedActivity();
        assertEquals(CurriculumGameScreenV4.class.getName(), game.getComponent().getClassName());
        assertEquals("pron_th", game.getStringExtra("lesson.id.key"));
    }

    @Test
    public void aLessonTheServerCannotServeFailsWithAMessage() throws Exception {
        // Points the lesson's link at an archive the stub server does not serve.
        GameTestSupport.loadContents(json -> json.replace("stub_sounds/pron_th.tgz", "stub_sounds/gone.tgz"));
        LevelsScreenActivity screen = openModule("stub_sounds");
        AppFlow.tap(lessonRow(screen, 0, 0).findViewById(R.id.lesson_layout));

        StubServerRule.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.download_lesson_message_fail), ShadowToast.getTextOfLatestToast());
        // The get-ready overlay is hidden again, and no game starts.
        assertFalse(screen.isGetreadyVisible());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aLessonWithoutDownloadLinkSendsTheUserToUpdateContents() throws Exception {
        // Removes pron_th's download_link entry together with its trailing comma, so the JSON
        // stays valid.
        GameTestSupport.loadContents(json -> json.replaceAll("\"download_link\":\\s*\"[^\"]*pron_th\\.tgz\",", ""));
        LevelsScreenActivity screen = openModule("stub_sounds");
        AppFlow.tap(lessonRow(screen, 0, 0).findViewById(R.id.lesson_layout));
        // The missing link is handled on the tap itself, so idling the main looper is enough
        // without a wait.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(screen.getString(R.string.updating_app), ShadowToast.getTextOfLatestToast());
        // The launcher is restarted with the re-download flag, and this screen finishes.
        Intent relaunch = shadowOf(screen).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(relaunch.getBooleanExtra(CommonScreenKeys.RE_DOWNLOAD_APP_CONTENTS, false));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aDownloadedLessonStartsAgainWithoutDownloading() throws Exception {
        GameTestSupport.loadContents();
        LevelsScreenActivity screen = openModule("stub_sounds");
        // The first lesson of sub-module 1 starts WordStressGameScreen.
        AppFlow.tap(lessonRow(screen, 1, 0).findViewById(R.id.lesson_layout));
        StubServerRule.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(WordStressGameScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Moves the main looper's clock on one second so delayed work from the first start runs
        // before the second tap.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        stubserver.LocalServer.shutdown();   // no server any more
        // With the server gone, the game can start only from the files of the first download, and
        // it starts with no wait.
        AppFlow.tap(lessonRow(screen, 1, 0).findViewById(R.id.lesson_layout));
        assertEquals(WordStressGameScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theLinkingPlanetOpensWithTheLinkageIntro() throws Exception {
        GameTestSupport.loadContents();
        LevelsScreenActivity screen = openModule("stub_linking");
        // Idling lets the intro fragment added during setup be committed, so it can be found by
        // tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment intro = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("linkage_dialog");
        assertNotNull("no linkage intro", intro);
        assertTrue(intro.getDialog().isShowing());
        // Continue closes it onto the planet's lessons: the pronunciation and the conversation linkage lessons.
        AppFlow.tap(intro.getView().findViewById(R.id.tv_continue));
        assertFalse(intro.isAdded());
        ListView subList = AppFlow.shownRow((ListView) screen.findViewById(R.id.level_list_view), 0).findViewById(R.id.sub_list);
        assertEquals(2, subList.getAdapter().getCount());
    }

    @Test
    public void aLockedLessonSendsASignedOutUserToTheTrial() throws Exception {
        GameTestSupport.loadContents();
        LevelsScreenActivity screen = openModule("stub_sounds");
        // Lesson 1 of sub-module 0 is pron_r, which is locked here for a signed-out user. The tap
        // starts the trial screen without downloading, which the missing lesson.json confirms.
        AppFlow.tap(lessonRow(screen, 0, 1).findViewById(R.id.lesson_layout));

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(TrialActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(new File(AppDirectoryPath.APP_MODULES_DIRECTORY_PATH + "/stub_sounds/pron_r/lesson.json").exists());
    }

    /** The server locks Pro lessons for a user without Pro: the row shows the lock, and a tap offers Pro. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFreeUserSeesAProLessonLockedAndItsPopupOpensThePaywall() throws Exception {
        // A stored session signs the user in without Pro and without launching the app.
        SignedInUser.signInWithStoredSession(SignedInUser.EMAIL);
        GameTestSupport.loadContents();
        LevelsScreenActivity screen = openModule("stub_sounds");
        View row = lessonRow(screen, 0, 1);
        assertEquals("pron_r - The R sound", ((TextView) row.findViewById(R.id.lesson_id)).getText().toString());
        // Comparing the resource the drawable was created from tells the lock icon apart from
        // other status icons.
        assertEquals(R.drawable.lesson_locked_icon_v2, shadowOf(((ImageView) row.findViewById(R.id.status_icon)).getDrawable()).getCreatedFromResId());
        AppFlow.tap(row.findViewById(R.id.lesson_layout));

        // The tap opens a popup rather than a screen, and its unlock button starts the paywall.
        android.app.Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        AppFlow.tap(popup.findViewById(R.id.tv_unlock_pro));
        AppFlow.assertStarts(UnlockElsaProScreen.class, AppFlow.startedBy(screen));
    }
}
