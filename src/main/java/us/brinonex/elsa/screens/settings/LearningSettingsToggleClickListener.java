/*
 * Captures a fixed enabled flag, an image view and an edit text when constructed. On each click it
 * passes them, with the clicked view, to the activity's onEditDone. Because enabled is final, each
 * flag value needs its own listener instance.
 */
package us.brinonex.elsa.screens.settings;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

public final class LearningSettingsToggleClickListener implements View.OnClickListener {
    private final LearningAndSoundSettingsScreenActivity activity;
    private final boolean enabled;
    private final ImageView imageView;
    private final EditText editText;

    public LearningSettingsToggleClickListener(final LearningAndSoundSettingsScreenActivity activity, final boolean enabled, final ImageView imageView, final EditText editText) {
        this.activity = activity;
        this.enabled = enabled;
        this.imageView = imageView;
        this.editText = editText;
    }

    @Override
    public final void onClick(final View view) {
        activity.onEditDone(enabled, imageView, editText, view);
    }
}
