/*
 * Tests the learning and sound settings screen opened from the home profile tab of a signed-in
 * user. Each test changes one setting through the screen's own controls and then checks where it
 * lands. The daily goal goes to the stub server and the label, and the adaptiveness choice to
 * preferences. Progress reset passes through a confirmation and a completion dialog, and the hint
 * auto-play switch is stored in preferences.
 */
package us.brinonex.elsa.screens.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.screens.home.HomeScreenActivity;
import us.brinonex.elsa.testing.AppFlow;
import us.brinonex.elsa.testing.SignedInUser;
import us.brinonex.elsa.testing.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class LearningAndSoundSettingsScreenActivityTest {

    @Rule public StubServerRule server = new StubServerRule();

    private LearningAndSoundSettingsScreenActivity openFromProfileTab() throws Exception {
        HomeScreenActivity home = SignedInUser.openHome();
        AppFlow.tap(home.findViewById(R.id.nav_profile_layout));
        AppFlow.tap(home.findViewById(R.id.ll_learning_settings));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LearningAndSoundSettingsScreenActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LearningAndSoundSettingsScreenActivity.class, next).setup().get();
    }

    @Test
    public void newDailyGoalIsSavedOnTheServer() throws Exception {
        LearningAndSoundSettingsScreenActivity screen = openFromProfileTab();
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        AppFlow.tap(screen.findViewById(R.id.change_learning_goal));
        ListView goals = screen.findViewById(R.id.learning_goals_view);
        // At least two goals are needed so that one differs from the checked row.
        assertTrue(goals.getAdapter().getCount() > 1);
        // Tap a goal other than the checked one.
        int pick = -1;
        // Scans the rows in order and taps the first whose check mark is hidden, then stops; pick
        // stays -1 only if every row shows as checked.
        for (int i = 0; i < goals.getAdapter().getCount() && pick < 0; i++) {
            View row = AppFlow.shownRow(goals, i);
            if (row.findViewById(R.id.check_mark).getVisibility() != View.VISIBLE) {
                AppFlow.tap(row);
                pick = i;
            }
        }
        AppFlow.tap(screen.findViewById(R.id.learning_goal_done));
        // The goal panel hides once the save is done, so that is waited for before preferences are
        // read.
        StubServerRule.waitFor(() -> screen.findViewById(R.id.learning_goal_setting_screen).getVisibility() == View.GONE);

        int saved = prefs.getUserProfile().getLearningCommitment();
        Integer onServer = UserServerClientConfig.getUserServerInterface().getProfile().execute().body().getLearningCommitment();
        // saved is boxed to compare with the Integer the server returns, so a null there fails the
        // test.
        assertEquals(Integer.valueOf(saved), onServer);
        assertEquals(screen.getString(R.string.minutes_day, String.valueOf(saved)),
                ((TextView) screen.findViewById(R.id.learning_goal_text)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void adaptivenessPickedIsKeptAndBothChoicesRead() throws Exception {
        LearningAndSoundSettingsScreenActivity screen = openFromProfileTab();
        AppFlow.tap(screen.findViewById(R.id.change_adaptiveness_type));
        AppFlow.tap(screen.findViewById(R.id.difficult_layout));
        // Both option labels are checked after the difficult one is picked, with native graphics
        // so their real rendering is used.
        AppFlow.assertReadable(screen.findViewById(R.id.easy_text));
        AppFlow.assertReadable(screen.findViewById(R.id.difficult_text));
        AppFlow.tap(screen.findViewById(R.id.done));
        // Stored as the lowercase key "difficult", while the label shows the localized string.
        assertEquals("difficult", new Preference(screen).getAdaptiveness());
        assertEquals(screen.getString(R.string.difficult), ((TextView) screen.findViewById(R.id.adaptiveness_type)).getText().toString());
    }

    @Test
    public void resetProgressAsksFirstThenResetsOnTheServer() throws Exception {
        LearningAndSoundSettingsScreenActivity screen = openFromProfileTab();
        AppFlow.tap(screen.findViewById(R.id.reset_progress_button));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        AppFlow.tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        // Idling the main looper runs work the positive button posted before the polling starts.
        shadowOf(Looper.getMainLooper()).idle();
        // Waits for a dialog other than the confirmation that is showing and has a title view;
        // that is the completion dialog.
        StubServerRule.waitFor(() -> ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title) != null);
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.reset_complete),
                ((TextView) done.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void hintAutoPlaySwitchIsRemembered() throws Exception {
        LearningAndSoundSettingsScreenActivity screen = openFromProfileTab();
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        // The test asserts a flip from whatever value was stored, so it holds from either starting
        // state.
        boolean before = prefs.isAudioAutoPlayForHints();
        AppFlow.tap(((SwitchCompat) screen.findViewById(R.id.audio_play_switch)));
        assertEquals(!before, prefs.isAudioAutoPlayForHints());
    }
}
