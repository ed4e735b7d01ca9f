/*
 * Forwards every click, with the clicked view, to the learning settings activity's
 * onResetProgressClicked.
 */
package us.brinonex.elsa.screens.settings;

import android.view.View;

public final class LearningSettingsFieldForwarder implements View.OnClickListener {
    private final LearningAndSoundSettingsScreenActivity activity;

    public LearningSettingsFieldForwarder(LearningAndSoundSettingsScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.onResetProgressClicked(view);
    }
}
