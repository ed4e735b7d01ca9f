/*
 * A view that draws one circle per adapter page of the bound ViewPager and redraws when the
 * listener reports a newly selected page. onMeasure and onDraw share one layout: each circle takes
 * its diameter plus stroke width, with one radius of gap between circles and none after the last.
 * The setters take dp, convert them with the cached density, and invalidate. Without a pager or
 * adapter the page count is zero, so only padding is measured and nothing is drawn.
 */
package us.brinonex.elsa.screens.widget.CustomViewPager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of circles, one per page of the pager it is bound to: each page is a circle filled with
 * the page colour and outlined with the stroke colour, and the current page is filled with the
 * fill colour. Sizes are in dp.
 */
public class CirclePageIndicator extends View {
    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private float radius;
    private ViewPager viewPager;
    private int currentPage;

    /**
     * Kept in a field so setViewPager can detach it from the previous pager.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            currentPage = position;
            invalidate();
        }
    };

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        radius = 3 * density;
        pagePaint.setStyle(Paint.Style.FILL);
        // Unselected circles start transparent, so only their outline shows.
        pagePaint.setColor(Color.TRANSPARENT);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(density);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
    }

    public void setStrokeColor(int color) {
        strokePaint.setColor(color);
        invalidate();
    }

    public void setStrokeWidth(float widthDp) {
        strokePaint.setStrokeWidth(widthDp * density);
        invalidate();
    }

    public void setRadius(float radiusDp) {
        radius = radiusDp * density;
        // The radius changes the measured size, so a relayout is requested as well as a redraw.
        requestLayout();
        invalidate();
    }

    public void setPageColor(int color) {
        pagePaint.setColor(color);
        invalidate();
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setViewPager(@NonNull ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        viewPager = pager;
        viewPager.addOnPageChangeListener(pageChangeListener);
        // The listener only reports later changes, so the current page is read once here.
        currentPage = pager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        return (viewPager == null || viewPager.getAdapter() == null) ? 0 : viewPager.getAdapter().getCount();
    }

    private float getDiameterWithStroke() {
        return 2 * radius + strokePaint.getStrokeWidth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // At density 2 with radius 3dp and stroke 1dp: radius 6, diameter with stroke 14, spacing
        // 20. Five pages need 5 × 20 - 6 = 94px plus padding.
        float spacing = getDiameterWithStroke() + radius;
        int desiredWidth = (int) Math.ceil(getPaddingLeft() + getPaddingRight()
                + (count > 0 ? count * spacing - radius : 0));
        int desiredHeight = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + getDiameterWithStroke());
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float spacing = getDiameterWithStroke() + radius;
        float totalWidth = count * spacing - radius;
        // Centres the row within the padded width. startX is the centre of the first circle, half
        // a stroked diameter in from the row's left edge.
        float startX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - totalWidth) / 2f
                + getDiameterWithStroke() / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            float cx = startX + i * spacing;
            canvas.drawCircle(cx, centerY, radius, i == currentPage ? fillPaint : pagePaint);
            // A stroke width of 0 would draw a one-pixel hairline, so the outline is skipped.
            if (strokePaint.getStrokeWidth() > 0) {
                canvas.drawCircle(cx, centerY, radius, strokePaint);
            }
        }
    }
}
