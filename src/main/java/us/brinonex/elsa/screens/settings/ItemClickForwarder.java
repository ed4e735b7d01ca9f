/*
 * Forwards a click to the activity's onLearningGoalDone, passing the adapter, the index fixed at
 * construction, and the clicked view.
 */
package us.brinonex.elsa.screens.settings;

import android.view.View;

public final class ItemClickForwarder implements View.OnClickListener {
    private final LearningAndSoundSettingsScreenActivity activity;
    private final LearningAndSoundSettingsScreenActivity.LearningGoalAdapter adapter;
    private final int which;

    public ItemClickForwarder(LearningAndSoundSettingsScreenActivity activity, LearningAndSoundSettingsScreenActivity.LearningGoalAdapter adapter, int i) {
        this.activity = activity;
        this.adapter = adapter;
        this.which = i;
    }

    @Override
    public final void onClick(View view) {
        this.activity.onLearningGoalDone(this.adapter, this.which, view);
    }
}
