// Stand-in for MPAndroidChart's RadarChartRenderer: a radar chart's renderer type, which the app's custom renderer extends; it draws nothing.
package com.github.mikephil.charting.renderer;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class RadarChartRenderer extends DataRenderer {

    public RadarChartRenderer(RadarChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
    }
}
