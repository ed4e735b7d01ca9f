/*
 * Checks that a launch from a local reminder carries its module and lesson on to the next screen.
 * The reminder's underscored extras come out under dotted keys, with the source set to Push.
 */
package us.brinonex.elsa.screens.launcher;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import us.brinonex.elsa.testing.SignedInUser;
import us.brinonex.elsa.testing.StubServerRule;

/** Launches other than the plain start (AppStartTest): a reminder names the lesson to open. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void reminderLaunchCarriesItsTarget() throws Exception {
        Intent reminder = new Intent(Intent.ACTION_MAIN)
                .putExtra("is.from.local.notification", true)
                .putExtra("module_id", "m1").putExtra("lesson_id", "l1");
        Intent next = SignedInUser.signInAndLaunch(reminder);
        assertEquals("m1", next.getStringExtra("module.id.key"));
        assertEquals("l1", next.getStringExtra("lesson.id.key"));
        assertEquals("Push", next.getStringExtra("source"));
    }
}
