package us.brinonex.elsa.screens.game.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.LocalServer;
import us.brinonex.elsa.R;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.screens.game.base.GameBaseActivity;
import us.brinonex.elsa.screens.game.base.GameHandler;
import us.brinonex.elsa.screens.game.curriculum.GameTestSupport;
import us.brinonex.elsa.screens.level.LevelsScreenActivity;
import us.brinonex.elsa.screens.level.LevelsScreenActivityTest;
import us.brinonex.elsa.testing.StubServerRule;
import us.brinonex.elsa.user.UserSessionInfo;
import us.brinonex.elsa.utils.ViewUtils;

@RunWith(RobolectricTestRunner.class)
public class GameScoreScreenTest {


    @Rule public StubServerRule server = new StubServerRule();

    @Before
    public void releaseInputLock() {
        ViewUtils.enableUserInput();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        LevelsScreenActivityTest.deleteTree(new java.io.File(us.brinonex.elsa.config.AppDirectoryPath.APP_MODULES_DIRECTORY_PATH));
    }

    /** A guest account on the stand-in, its session stored as the sign-in screens store it. */
    static void signInAsGuest() throws Exception {
        Request login = new Request.Builder().url(LocalServer.url() + "user/v1/account/login")
                .post(RequestBody.create(null, new byte[0])).build();
        JSONObject result = new JSONObject(new OkHttpClient().newCall(login).execute().body().string());
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        prefs.setUserSessionInfo(new UserSessionInfo(true, result.getString("session_token"),
                result.getString("refresh_token"), System.currentTimeMillis()));
    }

    /** Opens the lesson from its list (download + game start) and finishes the game as its last answer does. */
    static Intent finishLesson(int subModule, int lesson) throws Exception {
        LevelsScreenActivityTest.loadContents();
        LevelsScreenActivity list = LevelsScreenActivityTest.openModule("stub_sounds");
        LevelsScreenActivityTest.lessonRow(list, subModule, lesson).findViewById(R.id.lesson_layout).performClick();
        StubServerRule.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent gameIntent = shadowOf(list).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Activity game = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(gameIntent.getComponent().getClassName()), gameIntent).setup().get();
        // One answer, so that the report lists it.
        GameTestSupport.pass(2500);
        game.findViewById(R.id.record_button).performClick();
        GameTestSupport.pass(1800);
        game.findViewById(R.id.record_button).performClick();
        StubServerRule.waitFor(() -> GameTestSupport.field(game, "speechResult") != null);
        Field field = GameBaseActivity.class.getDeclaredField("gameHandler");
        field.setAccessible(true);
        ((GameHandler) field.get(game)).onGameFinished(null);
        StubServerRule.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        return shadowOf(game).getNextStartedActivity();
    }

    @Test
    public void finishedLessonIsPostedAndItsScoreShownThenTheReportOpens() throws Exception {
        signInAsGuest();
        GameTestSupport.feedTone();
        Intent next = finishLesson(1, 0);
        assertEquals(GameScoreScreen.class.getName(), next.getComponent().getClassName());
        assertNotNull(GlobalContext.get(GlobalContext.FINISHED_GAME_DATA));

        GameScoreScreen score = Robolectric.buildActivity(GameScoreScreen.class, next).setup().get();
        assertEquals(score.getString(R.string.test_star_good_try), ((TextView) score.findViewById(R.id.txt_result_msg)).getText().toString());
        assertEquals("word_stress_1", ((TextView) score.findViewById(R.id.lesson_name)).getText().toString());

        score.findViewById(R.id.txt_continue).performClick();
        Intent reportIntent = shadowOf(score).getNextStartedActivity();
        assertEquals(PLReportScreenV2.class.getName(), reportIntent.getComponent().getClassName());
        PLReportScreenV2 report = Robolectric.buildActivity(PLReportScreenV2.class, reportIntent).setup().get();
        ListView practiced = report.findViewById(R.id.words_practiced_list);
        TextView sentence = practiced.getAdapter().getView(0, null, practiced).findViewById(R.id.exercise_sentence);
        assertEquals("banana", sentence.getText().toString());
    }
}
