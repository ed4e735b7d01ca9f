package us.brinonex.elsa.screens.widget.LineChart;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * The line renderer that LineChartCustom installs in place of the chart's default one.
 */
public class LineChartRendererCustom extends LineChartRenderer {

    public LineChartRendererCustom(LineChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler);
    }
}
