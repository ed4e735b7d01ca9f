/*
 * Draws a progress arc as a View. The constructor sets up two round-capped stroke paints of the
 * same width, setProgress clamps the value and asks for a redraw, and onDraw fits a square inside
 * the padding, centres it, then draws the full track followed by the progress sweep from the same
 * start angle.
 */
package us.brinonex.elsa.libraryclass;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A semicircle-like arc: a grey track of 270 degrees opening at the bottom, with a coloured arc
 * over it for progress out of 100.
 */
public class ArcProgress extends View {
    /**
     * START_ANGLE is measured clockwise from three o'clock, so 135 starts at the lower left; 135 +
     * 270 = 405, which is 45, the lower right, leaving the 90-degree gap at the bottom.
     */
    private static final float ARC_ANGLE = 270f;
    private static final float START_ANGLE = 135f;
    private static final float MAX_PROGRESS = 100f;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private float progress = 0f;
    private final float strokeWidth;

    public ArcProgress(Context context) {
        this(context, null);
    }

    public ArcProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 8 dp in pixels; on a screen of density 2.0 the stroke is 16 px wide.
        strokeWidth = 8 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(Color.parseColor("#E6E9EE"));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setColor(Color.parseColor("#33B6FF"));
    }

    public float getProgress() {
        return progress;
    }

    /**
     * Values are kept within 0..100.
     */
    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(progress, MAX_PROGRESS));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The smaller side of the padded area, so the arc stays circular rather than stretching
        // into an oval.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= strokeWidth) {
            return;
        }
        // Centres the square along the longer side: width 300, height 200 and no padding give size
        // 200, left 50 and top 0.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        // Strokes are centred on the path, so the bounds are inset by half the stroke to keep its
        // whole width inside the square.
        float half = strokeWidth / 2f;
        arcBounds.set(left + half, top + half, left + size - half, top + size - half);
        canvas.drawArc(arcBounds, START_ANGLE, ARC_ANGLE, false, trackPaint);
        // Progress 50 gives a sweep of 270 × 50 / 100 = 135 degrees.
        float sweep = ARC_ANGLE * progress / MAX_PROGRESS;
        if (sweep > 0) {
            canvas.drawArc(arcBounds, START_ANGLE, sweep, false, progressPaint);
        }
    }
}
