package us.brinonex.elsa.screens.game.curriculum.helper;

import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * Turns a handle image, e.g. from 0 to 180 degrees when a panel opens and back when it closes.
 */
public class ImageHelper {

    private static final long ROTATION_DURATION = 300;

    public static void rotateImageView(float fromDegrees, float toDegrees, ImageView imageView) {
        if (imageView == null) {
            return;
        }

        RotateAnimation rotate = new RotateAnimation(fromDegrees, toDegrees,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(ROTATION_DURATION);
        rotate.setFillAfter(true);
        imageView.startAnimation(rotate);
    }
}
