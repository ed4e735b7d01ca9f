/*
 * Forwards each checked-state change of a compound button to the settings activity's
 * onDailyReminderChanged. It passes the button and its new state through unchanged and keeps only
 * the activity reference.
 */
package us.brinonex.elsa.screens.settings;

import android.widget.CompoundButton;

public final class LearningSettingsCheckedListener implements CompoundButton.OnCheckedChangeListener {
    private final LearningAndSoundSettingsScreenActivity activity;

    public LearningSettingsCheckedListener(final LearningAndSoundSettingsScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
        activity.onDailyReminderChanged(compoundButton, isChecked);
    }
}
