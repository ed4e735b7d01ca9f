package us.brinonex.elsa.screens.settings;

import android.view.View;
import android.widget.ImageView;

/**
 * Holds only the image view. Each click passes that view and the clicked view to access$3400 on
 * the activity class.
 */
public final class LearningSettingsImageToggleListener implements View.OnClickListener {
    private final ImageView imageView;

    public LearningSettingsImageToggleListener(final ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public final void onClick(final View view) {
        LearningAndSoundSettingsScreenActivity.access$3400(imageView, view);
    }
}
