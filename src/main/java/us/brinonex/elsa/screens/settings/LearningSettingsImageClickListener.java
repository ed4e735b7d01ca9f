package us.brinonex.elsa.screens.settings;

import android.view.View;
import android.widget.ImageView;

/**
 * Holds only the image view. Each click is passed on as a click on that view.
 */
public final class LearningSettingsImageClickListener implements View.OnClickListener {
    private final ImageView imageView;

    public LearningSettingsImageClickListener(final ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public final void onClick(final View view) {
        imageView.performClick();
    }
}
