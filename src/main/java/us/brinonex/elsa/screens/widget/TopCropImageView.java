/*
 * An image view in matrix mode that scales its drawable uniformly so its width matches the display
 * width. Because the matrix holds only a scale, the image stays anchored at the top-left and
 * anything below the view is cropped. Scaling is skipped until setActivity supplies an activity.
 * It is recomputed both before each frame change and after layout.
 */
package us.brinonex.elsa.screens.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public class TopCropImageView extends AppCompatImageView {

    private Activity activity;

    public TopCropImageView(Context context) {
        super(context);
        setupScaleType();
    }

    public TopCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupScaleType();
    }

    public TopCropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupScaleType();
    }

    private void setupScaleType() {
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    private void fitImageToWidth() {
        Drawable drawable = getDrawable();
        if (drawable != null && activity != null) {
            // scale drawable to the screen width, keeping its aspect ratio
            Matrix matrix = getImageMatrix();
            DisplayMetrics s = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(s);
            // For example, a 1080-pixel-wide display and a 540-pixel drawable give 2.0, applied to
            // both axes so the height also doubles.
            float widthScale = s.widthPixels / (float) drawable.getIntrinsicWidth();
            // setScale replaces the whole matrix, including any translation, which keeps the image
            // pinned to the top-left.
            matrix.setScale(widthScale, widthScale);
            setImageMatrix(matrix);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Recalculate the scale after layout
        fitImageToWidth();
    }

    /**
     * Until this is set, fitImageToWidth does nothing and the default matrix stays in effect.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // Recalculate the scale before the frame changes
        fitImageToWidth();
        return super.setFrame(l, t, r, b);
    }
}
