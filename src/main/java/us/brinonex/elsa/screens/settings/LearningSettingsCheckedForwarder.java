/*
 * Forwards every checked-state change to the learning settings activity's onAudioPlayChanged, with
 * the button and its new state.
 */
package us.brinonex.elsa.screens.settings;

import android.widget.CompoundButton;

public final class LearningSettingsCheckedForwarder implements CompoundButton.OnCheckedChangeListener {
    private final LearningAndSoundSettingsScreenActivity activity;

    public LearningSettingsCheckedForwarder(LearningAndSoundSettingsScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        this.activity.onAudioPlayChanged(button, isChecked);
    }
}
