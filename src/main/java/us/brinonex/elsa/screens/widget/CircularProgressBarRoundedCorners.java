/*
 * Draws a circular progress ring: a full background arc with an animated foreground arc over it.
 * Both arcs start at the top (-90 degrees) and sit in the largest square that fits the view's
 * shorter side. onDraw refreshes the cached size, then paints the background arc before the
 * progress arc, so progress is always drawn on top. setProgress turns a progress value into an
 * angle and animates the stored angle, redrawing on each frame. The other setters change a paint
 * setting and request a redraw.
 */
package us.brinonex.elsa.screens.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import us.brinonex.elsa.R;

public class CircularProgressBarRoundedCorners extends View {
    public CircularProgressBarRoundedCorners(Context context) {
        super(context);
        initPaints(context);
    }

    public CircularProgressBarRoundedCorners(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public CircularProgressBarRoundedCorners(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    // PRIVATE FIELDS

    private Paint progressPaint;
    private Paint backgroundPaint;

    /**
     * Holds the currently drawn sweep in degrees, not in progress units; setProgress animates it
     * toward progressToAngle(target) and drawProgressArc passes it straight to drawArc.
     */
    private float progress = 0;
    /**
     * Total sweep of the background ring in degrees, which is also the angle reached when progress
     * equals maxProgress.
     */
    private float sweepAngle = 360;
    /**
     * Stroke width in pixels for both arcs; it also sets how far the arc oval is inset from the
     * view edge.
     */
    private float progressStrokeWidth = 20;
    private int viewWidth;
    private int viewHeight;
    /**
     * Length in milliseconds of each animation started by setProgress.
     */
    private int animationDuration = 400;
    private int maxProgress = 100;

    private boolean useRoundedCornersFlag = true;
    private int progressColor = Color.BLACK;
    private int backgroundColor = Color.WHITE;
    private boolean useGradient = false;
    /**
     * Filled from color resources in initPaints and replaceable through setGradientColors; read
     * only when useGradient is true.
     */
    private int[] gradientColors;


    // PRIVATE METHODS

    private float progressToAngle(int progress) {
        // Maps progress linearly onto sweepAngle with float arithmetic: with sweepAngle 360 and
        // maxProgress 100, progress 25 gives 360 / 100 * 25 = 90 degrees, a quarter ring.
        return sweepAngle / maxProgress * progress;
    }

    private void updateSize() {
        viewWidth = getWidth();
        viewHeight = getHeight();
    }

    private void initPaints(Context context) {
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gradientColors = new int[]{
                ContextCompat.getColor(context, R.color.practice_loop_progress_start_color),
                ContextCompat.getColor(context, R.color.practice_loop_progress_end_color)
        };
    }

    private void drawBackgroundArc(Canvas canvas) {
        // The ring is sized by the smaller dimension and anchored at the top-left, so on a 300x200
        // view it fills the left 200x200 square.
        int viewSize = Math.min(viewWidth, viewHeight);
        // Insetting by half the stroke keeps the whole stroke on the canvas: a 20 px stroke on a
        // 200 px square gives an oval from 10 to 190 on each axis.
        RectF rectF = new RectF(progressStrokeWidth / 2f, progressStrokeWidth / 2f, viewSize - progressStrokeWidth / 2f, viewSize - progressStrokeWidth / 2f);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStrokeWidth(progressStrokeWidth);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStrokeCap(Paint.Cap.BUTT);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        // Starting at -90 degrees draws the sweep clockwise from twelve o'clock; butt caps end the
        // stroke exactly at the swept angle.
        canvas.drawArc(rectF, -90, sweepAngle, false, backgroundPaint);
    }

    private void drawProgressArc(Canvas canvas) {
        int viewSize = Math.min(viewWidth, viewHeight);
        RectF rectF = new RectF(progressStrokeWidth / 2f, progressStrokeWidth / 2f, viewSize - progressStrokeWidth / 2f, viewSize - progressStrokeWidth / 2f);
        if (useGradient) {
            float[] positions = new float[]{0, 1};
            LinearGradient linearGradient =
                    new LinearGradient(0, 0, viewWidth / 2f, viewHeight / 2f, gradientColors, positions, Shader.TileMode.CLAMP);
            progressPaint.setShader(linearGradient);
        } else {
            // Clearing the shader is needed when gradient mode is switched off; a shader left on
            // the paint would take precedence over the plain color.
            progressPaint.setShader(null);
            progressPaint.setColor(progressColor);
        }
        progressPaint.setStrokeWidth(progressStrokeWidth);
        progressPaint.setAntiAlias(true);
        // Round caps extend each end of the progress arc by half the stroke width past the swept
        // angle.
        progressPaint.setStrokeCap(useRoundedCornersFlag ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        progressPaint.setStyle(Paint.Style.STROKE);
        // progress already holds an angle, so it is used directly as the sweep.
        canvas.drawArc(rectF, -90, progress, false, progressPaint);
    }

    // OVERRIDE METHODS

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Size is read on every draw, so the ring follows the latest layout without a size-change
        // callback.
        updateSize();
        drawBackgroundArc(canvas);
        drawProgressArc(canvas);
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        invalidate();
    }

    // PUBLIC METHODS

    public void setGradientColors(int[] colorsIntArray) {
        gradientColors = colorsIntArray;
        invalidate();
    }

    public void setProgress(int progress) {
        // The animation starts from the angle currently shown, so a call made mid-animation
        // continues from wherever the ring is.
        ValueAnimator va = ValueAnimator.ofFloat(this.progress, progressToAngle(progress));
        va.setInterpolator(new DecelerateInterpolator());
        va.setDuration(animationDuration);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the interpolated angle back into the field that
                // drawProgressArc reads, then requests a redraw.
                CircularProgressBarRoundedCorners.this.progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        va.start();
    }

    public void setProgressColor(int color) {
        progressColor = color;
        invalidate();
    }

    public void setProgressWidth(float width) {
        // Affects both arcs and their inset on the next draw.
        progressStrokeWidth = width;
        invalidate();
    }

    public void useGradientColors(boolean useGradientColor) {
        useGradient = useGradientColor;
        invalidate();
    }

    public void useRoundedCorners(boolean useRoundedCorners) {
        useRoundedCornersFlag = useRoundedCorners;
        invalidate();
    }
}
