package us.brinonex.elsa.screens.widget;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;

/**
 * Moves a progress bar from one value to another over the animation's duration. Call
 * applyAnimation with the two values, then start the animation on the bar.
 */
public class ProgressBarAnimation extends Animation {
    private final RoundCornerProgressBar progressBar;
    private float from;
    private float to;

    public ProgressBarAnimation(RoundCornerProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    /**
     * A null start means the bar's current progress; a null end keeps the bar where it starts.
     */
    public void applyAnimation(Float from, Float to) {
        float current = progressBar != null ? progressBar.getProgress() : 0f;
        this.from = from != null ? from : current;
        this.to = to != null ? to : this.from;
    }

    public void applyAnimation(float from, int to) {
        applyAnimation(from, (float) to);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if (progressBar != null) {
            progressBar.setProgress(from + (to - from) * interpolatedTime);
        }
    }
}
