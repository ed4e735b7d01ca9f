/*
 * Robolectric tests of the curriculum lesson intro screen. openIntro binds the lesson JSON in the
 * global context and builds the intent the intro expects. One test loads the real lesson JSON from
 * the local stub server and checks the title, description and skip option, then that play starts
 * the listening game. The other passes a lesson with no exercises and expects a message and a
 * closing intro.
 */
package us.brinonex.elsa.screens.game.curriculum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.LocalServer;
import us.brinonex.elsa.R;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.screens.game.listening.ListeningGameActivityScreen;
import us.brinonex.elsa.testing.AppFlow;
import us.brinonex.elsa.testing.GameTestSupport;
import us.brinonex.elsa.testing.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class LessonIntroScreenTest {

    /**
     * A new rule instance is created for each test, as JUnit builds a fresh test object per
     * method.
     */
    @Rule public StubServerRule server = new StubServerRule();

    /** The intro's intent as OnBoardingHandler.showNextOnBoardingGame builds it, the lesson JSON bound first. */
    static CurriculumLevelIntroScreen openIntro(String moduleId, String lessonId, String lessonJson) {
        // The lesson JSON is bound before the activity is built, because the intro reads it while
        // being set up.
        GlobalContext.bind(GlobalContext.LESSON_DATA_HOLDER, lessonJson);
        // The resource path is formed as module id, slash, lesson id, for example
        // "stub_sounds/listen_ship".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CurriculumLevelIntroScreen.class)
                .putExtra("module.id.key", moduleId).putExtra("lesson.id.key", lessonId)
                .putExtra("is.onboarding.game.order.id", 1).putExtra("resource.path", moduleId + "/" + lessonId)
                .putExtra("show.skip.lesson.option", true);
        return Robolectric.buildActivity(CurriculumLevelIntroScreen.class, intent).setup().get();
    }

    @Test
    public void introNamesTheGameAndPlayStartsIt() throws Exception {
        // The contents are loaded before the lesson file is fetched from the local server.
        GameTestSupport.loadContents();
        Request get = new Request.Builder().url(LocalServer.url() + "content/lessons/stub_sounds/listen_ship/lesson.json").build();
        // OkHttp reads the whole response body into a string, which is then bound just as the
        // app's own loading would provide it.
        String json = new OkHttpClient().newCall(get).execute().body().string();

        CurriculumLevelIntroScreen intro = openIntro("stub_sounds", "listen_ship", json);
        assertEquals(intro.getString(R.string.game_title_listening), ((TextView) intro.findViewById(R.id.level_id)).getText().toString());
        assertEquals(intro.getString(R.string.des_listening), ((TextView) intro.findViewById(R.id.game_description)).getText().toString());
        assertEquals(View.VISIBLE, intro.findViewById(R.id.skip_lesson).getVisibility());

        AppFlow.tap(intro.findViewById(R.id.play_button));
        // The tap starts the game synchronously, so the intent is already queued.
        Intent game = shadowOf(intro).getNextStartedActivity();
        assertEquals(ListeningGameActivityScreen.class.getName(), game.getComponent().getClassName());
        // The game receives the lesson id and resource path passed to the intro.
        assertEquals("listen_ship", game.getStringExtra("lesson.id.key"));
        assertEquals("stub_sounds/listen_ship", game.getStringExtra("resource.path"));
        // The intro finishes itself after starting the game.
        assertTrue(intro.isFinishing());
    }

    @Test
    public void aLessonWithoutExercisesClosesTheIntroWithAMessage() {
        // With an empty exercises array the intro shows its failure toast and finishes during
        // setup, before any tap.
        CurriculumLevelIntroScreen intro = openIntro("stub_sounds", "listen_ship", "{\"exercises\":[]}");
        assertEquals(intro.getString(R.string.game_fail_to_start_lesson), ShadowToast.getTextOfLatestToast());
        assertTrue(intro.isFinishing());
    }
}
