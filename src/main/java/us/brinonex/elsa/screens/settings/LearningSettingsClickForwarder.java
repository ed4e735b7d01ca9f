/*
 * Forwards every click, with the clicked view, to the learning settings activity's onBackClicked.
 */
package us.brinonex.elsa.screens.settings;

import android.view.View;

public final class LearningSettingsClickForwarder implements View.OnClickListener {
    private final LearningAndSoundSettingsScreenActivity activity;

    public LearningSettingsClickForwarder(LearningAndSoundSettingsScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.onBackClicked(view);
    }
}
