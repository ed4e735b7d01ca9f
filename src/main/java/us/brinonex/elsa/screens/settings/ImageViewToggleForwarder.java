package us.brinonex.elsa.screens.settings;

import android.view.View;
import android.widget.ImageView;

/**
 * Passes each click on as a click on the bound image view.
 */
public final class ImageViewToggleForwarder implements View.OnClickListener {
    private final ImageView imageView;

    public ImageViewToggleForwarder(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public final void onClick(View view) {
        this.imageView.performClick();
    }
}
