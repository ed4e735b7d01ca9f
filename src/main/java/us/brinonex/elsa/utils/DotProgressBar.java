/*
 * Draws a row of dots in which one larger dot bounces back and forth as a loading indicator. A
 * Handler on the constructing thread's looper runs the ticker every 360 ms; each tick moves
 * currentIndex by direction, reverses at either end and calls invalidate so onDraw repaints.
 * Construction and a visible attach start the loop, and detaching stops it.
 */
package us.brinonex.elsa.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import us.brinonex.elsa.R;

public class DotProgressBar extends View {

    private Context context;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float fillRadius, radius;
    private int viewWidth, viewHeight, currentIndex = 0, dotsCount = 5, direction = 1; // start with right direction

    public DotProgressBar(Context context) {
        super(context);
        initialize(context);
    }

    public DotProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public DotProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    private void initialize(Context context) {
        this.context = context;
        fillRadius = context.getResources().getDimension(R.dimen.circle_indicator_radius_fill);
        radius = context.getResources().getDimension(R.dimen.circle_indicator_radius);

        //Make the elements filled with colors
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(context.getResources().getColor(R.color.white));
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(context.getResources().getColor(R.color.white));
        // Field initialisers for handler and ticker run right after the super call, so start can
        // post from here.
        start();
    }

    /**
     * Takes a color resource id and resolves it, whereas setColor and setFillColor take resolved
     * color values; it also restarts the loop.
     */
    public void init(int color) {
        //Make the elements filled with colors
        fillPaint.setColor(context.getResources().getColor(color));
        dotPaint.setColor(context.getResources().getColor(color));
        start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //Center the elements of the view.
        float space = 4;
        // With width 100, five dots and fillRadius 6: x = (100 - 60 - 16) / 2 = 12, then centres
        // at 12, 28, 44, 60, 76.
        float x = (viewWidth - dotsCount * fillRadius * 2 - (dotsCount - 1) * space) / 2;
        float y = viewHeight / 2;

        //Loop through the elements.
        for (int i = 0; i < dotsCount; i++) {
            //Get position, look up if it is the current element.
            //Draw the circle at x,y with radius radius.

            if (i == currentIndex) {
                canvas.drawCircle(x, y, fillRadius, fillPaint);
            } else {
                canvas.drawCircle(x, y, radius, dotPaint);
            }

            //Next element.
            x += fillRadius * 2 + space;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height ignores the spec: the int cast applies before doubling, so fillRadius 6.5 gives
        // 12 px plus vertical padding.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //Get the width measurement
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        //Get the height measurement
        viewHeight = (int) fillRadius * 2 + getPaddingBottom() + getPaddingTop();
        //MUST CALL THIS
        setMeasuredDimension(viewWidth, viewHeight);
    }

    public void setColor(int color) {
        dotPaint.setColor(color);
    }

    public void setDotsCount(int dotsCount) {
        this.dotsCount = dotsCount;
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
    }

    public void start() {
        // From -1 the first tick shows index 0; if direction was left at -1 it goes to -2 and
        // resets to 1. Removing callbacks first keeps repeated calls from running two chains.
        currentIndex = -1;
        handler.removeCallbacks(ticker);
        handler.post(ticker);
    }

    public void stop() {
        handler.removeCallbacks(ticker);
    }

    private final Handler handler = new Handler();

    /**
     * With five dots the highlight runs 0, 1, 2, 3, 4, 3, 2, 1, 0, 1; with one dot it stays at 0.
     */
    private final Runnable ticker = new Runnable() {
        public void run() {
            currentIndex += direction;
            if (currentIndex < 0) {
                currentIndex = 1;
                direction = 1;
            } else if (currentIndex > dotsCount - 1) {
                if (dotsCount - 2 >= 0) {
                    currentIndex = dotsCount - 2;
                    direction = -1;
                } else {
                    currentIndex = 0;
                    direction = 1;
                }
            }

            invalidate();
            handler.postDelayed(ticker, 360);
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getVisibility() == VISIBLE) {
            start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ends the self-reposting loop, which would otherwise keep invalidating a view that is off
        // screen.
        stop();
        super.onDetachedFromWindow();
    }
}
