package us.brinonex.elsa.screens.widget;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.renderer.RadarChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Radar renderer whose fill drawable is stretched over the data polygon itself rather than the
 * whole chart area, so a gradient runs from the polygon's centre to its own edge.
 */
public class RadarChartRendererCustom extends RadarChartRenderer {
    private final RectF pathBounds = new RectF();

    public RadarChartRendererCustom(RadarChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler);
    }

    @Override
    protected void drawFilledPath(Canvas c, Path filledPath, Drawable drawable) {
        filledPath.computeBounds(pathBounds, true);
        int save = c.save();
        c.clipPath(filledPath);
        drawable.setBounds((int) Math.floor(pathBounds.left), (int) Math.floor(pathBounds.top),
                (int) Math.ceil(pathBounds.right), (int) Math.ceil(pathBounds.bottom));
        drawable.draw(c);
        c.restoreToCount(save);
    }
}
