package us.brinonex.elsa.screens.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import us.brinonex.elsa.R;
import us.brinonex.elsa.testing.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenActivityTest {
    @Rule public StubServerRule server = new StubServerRule();

    @Test
    public void signedInUserSeesPlanetsFromServerContent() throws Exception {
        HomeScreenActivity home = SignedInUser.openHome();
        ListView planets = home.findViewById(R.id.planet_list);
        StubServerRule.waitFor(() -> planets.getAdapter() != null && planets.getAdapter().getCount() > 1);
        assertEquals(View.VISIBLE, home.findViewById(R.id.practice_screen).getVisibility());
        assertTrue(planets.getAdapter().getCount() >= 2);
    }
}
