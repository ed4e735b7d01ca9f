/*
 * Forwards a click to onAdaptivenessClicked on the learning settings activity, passing the key
 * string fixed at construction and the clicked view.
 */
package us.brinonex.elsa.screens.settings;

import android.view.View;

public final class SettingsKeyClickForwarder implements View.OnClickListener {
    private final LearningAndSoundSettingsScreenActivity owner;
    private final String key;

    public SettingsKeyClickForwarder(LearningAndSoundSettingsScreenActivity activity, String data) {
        this.owner = activity;
        this.key = data;
    }

    @Override
    public final void onClick(View view) {
        this.owner.onAdaptivenessClicked(key, view);
    }
}
