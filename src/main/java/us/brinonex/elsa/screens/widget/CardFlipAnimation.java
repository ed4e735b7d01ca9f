/*
 * A view animation that turns the card 180 degrees about its vertical centre line with a Camera.
 * At the half-way frame it hides one face and shows the other, so the second half of the turn
 * shows the new face. The face swap is guarded by a flag that is never cleared, so faces swap at
 * most once per instance. The end listener calls it again in case no frame reached half-way.
 * reverse() must be called before the animation starts, since every frame reads the direction.
 */
package us.brinonex.elsa.screens.widget;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a card around its vertical axis. Halfway, when the card is edge-on, the front face is
 * hidden and the back face shown (or the other way round after reverse()). The callback runs when
 * the flip ends.
 */
public class CardFlipAnimation extends Animation {

    public interface AnimationEndedCallBack {
        void animationEnd();
    }

    private static final long DURATION_MS = 700;

    private final View frontView;
    private final View backView;
    private final Camera camera = new Camera();
    private boolean forward = true;
    /**
     * Set by the first swapFaces call; every later call returns at once.
     */
    private boolean facesSwapped = false;
    private float centerX;
    private float centerY;

    public CardFlipAnimation(View frontView, View backView, final AnimationEndedCallBack callBack) {
        this.frontView = frontView;
        this.backView = backView;
        setDuration(DURATION_MS);
        // No fill is needed: the last frame's angle works out to 0, which leaves the card flat.
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());
        setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Covers a flip that ended before any frame reached the half-way point.
                swapFaces();
                if (callBack != null) {
                    callBack.animationEnd();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Flips from the back face to the front face.
     */
    public void reverse() {
        forward = false;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        centerX = width / 2f;
        centerY = height / 2f;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // At 0.25 the angle is 45; at 0.75 it is 135 - 180 = -45, so the second half turns from
        // -90 back to 0 and the new face is never seen mirrored.
        float degrees = (float) (180.0 * interpolatedTime);
        if (interpolatedTime >= 0.5f) {
            degrees -= 180f;
            swapFaces();
        }
        if (!forward) {
            degrees = -degrees;
        }

        Matrix matrix = t.getMatrix();
        // The Camera is reused for every frame, so save and restore keep rotations from adding up.
        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        // Moves the pivot from the view's top-left corner to its centre.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }

    private void swapFaces() {
        if (facesSwapped) {
            return;
        }
        facesSwapped = true;
        View hide = forward ? frontView : backView;
        View show = forward ? backView : frontView;
        if (hide != null) {
            hide.setVisibility(View.GONE);
        }
        if (show != null) {
            show.setVisibility(View.VISIBLE);
        }
    }
}
