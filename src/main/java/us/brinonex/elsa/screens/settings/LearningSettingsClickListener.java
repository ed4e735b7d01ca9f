/*
 * Relays every click to the settings activity's onTimeOverlayClicked with the clicked view, and
 * keeps no state beyond the activity reference.
 */
package us.brinonex.elsa.screens.settings;

import android.view.View;

public final class LearningSettingsClickListener implements View.OnClickListener {
    private final LearningAndSoundSettingsScreenActivity activity;

    public LearningSettingsClickListener(final LearningAndSoundSettingsScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v) {
        activity.onTimeOverlayClicked(v);
    }
}
