package us.brinonex.elsa.screens.settings;

import android.view.View;
import android.widget.ImageView;

/**
 * Holds only the image view. Each click is passed on as a click on that view.
 */
public final class LearningSettingsImageToggleListener implements View.OnClickListener {
    private final ImageView imageView;

    public LearningSettingsImageToggleListener(final ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public final void onClick(final View view) {
        imageView.performClick();
    }
}
