/*
 * Radar chart view that draws its data with RadarChartRendererCustom, taken from the parent widget
 * package, instead of the default radar renderer.
 */
package us.brinonex.elsa.screens.widget.radar;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.RadarChart;

import us.brinonex.elsa.screens.widget.RadarChartRendererCustom;

public class RadarChartCustom extends RadarChart {

    public RadarChartCustom(Context context) {
        super(context);
    }

    public RadarChartCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadarChartCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();
        // Must follow super.init(), which assigns the default renderer; assigning it earlier would
        // be overwritten.
        mRenderer = new RadarChartRendererCustom(this, mAnimator, mViewPortHandler);
    }
}
