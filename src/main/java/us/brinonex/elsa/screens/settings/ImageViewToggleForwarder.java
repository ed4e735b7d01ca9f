package us.brinonex.elsa.screens.settings;

import android.view.View;
import android.widget.ImageView;

/**
 * Passes the bound image view and the clicked view to the activity's static access$3100.
 */
public final class ImageViewToggleForwarder implements View.OnClickListener {
    private final ImageView imageView;

    public ImageViewToggleForwarder(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public final void onClick(View view) {
        LearningAndSoundSettingsScreenActivity.access$3100(this.imageView, view);
    }
}
