package us.brinonex.elsa.screens.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import us.brinonex.elsa.R;
import us.brinonex.elsa.screens.home.model.PlanetModel;
import us.brinonex.elsa.screens.level.LevelsScreenActivity;
import us.brinonex.elsa.testing.AppFlow;
import us.brinonex.elsa.testing.SignedInUser;
import us.brinonex.elsa.testing.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenActivityTest {

    @Rule public StubServerRule server = new StubServerRule();

    @Test
    public void signedInUserSeesThePlanetsOfTheServedContent() throws Exception {
        HomeScreenActivity home = SignedInUser.openHome();
        ListView planets = home.findViewById(R.id.planet_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < planets.getAdapter().getCount(); i++) {
            Object item = planets.getAdapter().getItem(i);
            if (item instanceof PlanetModel) {
                names.add(((PlanetModel) item).getName());
            }
        }
        assertTrue(names.toString(), names.contains("Sounds and stress") && names.contains("Conversations"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.practice_screen).getVisibility());
        // No assessment taken yet: the home screen offers it instead of a next lesson.
        assertEquals(View.VISIBLE, home.findViewById(R.id.learn_faster_layout).getVisibility());
    }

    @Test
    public void tabsShowTheirScreens() throws Exception {
        HomeScreenActivity home = SignedInUser.openHome();
        AppFlow.tap(home.findViewById(R.id.nav_explore_layout));
        assertEquals(View.VISIBLE, home.findViewById(R.id.topics_screen).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.practice_screen).getVisibility());

        AppFlow.tap(home.findViewById(R.id.nav_dictionary_layout));
        assertEquals(View.VISIBLE, home.findViewById(R.id.dictionary_screen_layout).getVisibility());

        AppFlow.tap(home.findViewById(R.id.nav_progress_layout));
        assertEquals(View.VISIBLE, home.findViewById(R.id.profile_screen_v3_layout).getVisibility());

        AppFlow.tap(home.findViewById(R.id.nav_profile_layout));
        assertEquals(View.VISIBLE, home.findViewById(R.id.profile_screen_container).getVisibility());
        TextView name = home.findViewById(R.id.tv_user_name);
        assertEquals("Learner", name.getText().toString());

        AppFlow.tap(home.findViewById(R.id.nav_practice_layout));
        assertEquals(View.VISIBLE, home.findViewById(R.id.practice_screen).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.profile_screen_container).getVisibility());
    }

    @Test
    public void pushWithAModuleOpensItsLessonList() throws Exception {
        Intent push = new Intent(Intent.ACTION_MAIN).putExtra("is.from.local.notification", true)
                .putExtra("module_id", "stub_talk");
        HomeScreenActivity home = SignedInUser.openHome(push);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LevelsScreenActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("stub_talk", next.getStringArrayListExtra("modules.array.key").get(0));
    }

    @Test
    public void backNeedsASecondPressWithinTheDelayToExit() throws Exception {
        HomeScreenActivity home = SignedInUser.openHome();
        home.onBackPressed();
        assertFalse(home.isFinishing());
        assertEquals(View.VISIBLE, home.findViewById(R.id.back_button_message).getVisibility());
        // After the delay the exit request lapses: one more press only shows the message again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        home.onBackPressed();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
