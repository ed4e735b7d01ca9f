/*
 * Drives a signed-in user from the home screen's progress tab to the profile screen through the
 * settings icon. It then checks the profile's shown name and email and the hidden sign-in prompt,
 * that the edit row starts the edit-profile screen for a result, and that the back button finishes
 * the screen. Robolectric records started intents instead of launching them, so each next screen
 * is built by hand from the intent it captured.
 */
package us.brinonex.elsa.screens.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import us.brinonex.elsa.R;
import us.brinonex.elsa.screens.settings.EditProfileScreenActivity;
import us.brinonex.elsa.testing.AppFlow;
import us.brinonex.elsa.testing.SignedInUser;
import us.brinonex.elsa.testing.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class UserProfileScreenActivityTest {

    @Rule public StubServerRule server = new StubServerRule();

    @Test
    public void progressTabSettingsOpenTheProfileWithTheSignedInAccount() throws Exception {
        HomeScreenActivity home = SignedInUser.openHome();
        AppFlow.tap(home.findViewById(R.id.nav_progress_layout));
        AppFlow.tap(home.findViewById(R.id.settings_icon));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(UserProfileScreenActivity.class.getName(), next.getComponent().getClassName());

        // Built from the captured intent, the profile screen gets the same extras the home screen
        // put in it, and setup() takes it through create, start and resume before its views are
        // read.
        UserProfileScreenActivity profile = Robolectric.buildActivity(UserProfileScreenActivity.class, next).setup().get();
        assertEquals("Learner", ((TextView) profile.findViewById(R.id.tv_user_name)).getText().toString());
        assertEquals(SignedInUser.EMAIL, ((TextView) profile.findViewById(R.id.tv_user_email)).getText().toString());
        // A registered user is not offered to sign in.
        assertEquals(View.GONE, profile.findViewById(R.id.tv_sign_in).getVisibility());

        AppFlow.tap(profile.findViewById(R.id.ll_edit_profile));
        // Reading the intent through getNextStartedActivityForResult checks that the edit screen
        // was started for a result, not as a plain start.
        Intent edit = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(EditProfileScreenActivity.class.getName(), edit.getComponent().getClassName());

        AppFlow.tap(profile.findViewById(R.id.back_button));
        // isFinishing is read straight after the tap, so this holds only if the back tap leads to
        // finish() before AppFlow.tap returns.
        assertEquals(true, profile.isFinishing());
    }
}
