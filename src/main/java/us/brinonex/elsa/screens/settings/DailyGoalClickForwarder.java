/*
 * Forwards a click on a daily-goal item to the learning-goal adapter's onGoalItemClicked. It
 * passes along the goal model and position fixed when this listener was built, plus the clicked
 * view.
 */
package us.brinonex.elsa.screens.settings;

import android.view.View;

import us.brinonex.elsa.firebase.model.CoachDailyGoalModel;

public final class DailyGoalClickForwarder implements View.OnClickListener {
    private final LearningAndSoundSettingsScreenActivity.LearningGoalAdapter adapter;
    private final CoachDailyGoalModel data;
    private final int position;

    public DailyGoalClickForwarder(LearningAndSoundSettingsScreenActivity.LearningGoalAdapter adapter, CoachDailyGoalModel data, int position) {
        this.adapter = adapter;
        this.data = data;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        this.adapter.onGoalItemClicked(this.data, this.position, view);
    }
}
