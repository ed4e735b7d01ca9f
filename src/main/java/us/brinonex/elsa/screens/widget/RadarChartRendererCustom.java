package us.brinonex.elsa.screens.widget;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.renderer.RadarChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * The radar renderer that RadarChartCustom installs in place of the chart's default one.
 */
public class RadarChartRendererCustom extends RadarChartRenderer {

    public RadarChartRendererCustom(RadarChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler);
    }
}
