package us.brinonex.elsa.screens.settings;

import android.view.View;
import android.widget.ImageView;

/**
 * Holds only the image view. Each click passes that view and the clicked view to access$2300 on
 * the activity class.
 */
public final class LearningSettingsImageClickListener implements View.OnClickListener {
    private final ImageView imageView;

    public LearningSettingsImageClickListener(final ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public final void onClick(final View view) {
        LearningAndSoundSettingsScreenActivity.access$2300(imageView, view);
    }
}
