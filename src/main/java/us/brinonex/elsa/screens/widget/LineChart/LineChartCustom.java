/*
 * Line chart view that draws its data with LineChartRendererCustom instead of the default line
 * renderer.
 */
package us.brinonex.elsa.screens.widget.LineChart;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.LineChart;

public class LineChartCustom extends LineChart {

    public LineChartCustom(Context context) {
        super(context);
    }

    public LineChartCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChartCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();
        // Must follow super.init(), which assigns the default renderer; assigning it earlier would
        // be overwritten.
        mRenderer = new LineChartRendererCustom(this, mAnimator, mViewPortHandler);
    }
}
