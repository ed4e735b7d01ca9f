package us.brinonex.elsa.screens.widget.LineChart;

import android.graphics.Canvas;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Line renderer that marks only the newest point: the circle is drawn on the last entry the x
 * animation has reached, so it travels with the line's head and stays on the latest score.
 */
public class LineChartRendererCustom extends LineChartRenderer {

    public LineChartRendererCustom(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler);
    }

    @Override
    protected void drawCircles(Canvas c) {
        for (ILineDataSet dataSet : mChart.getLineData().getDataSets()) {
            if (!dataSet.isVisible() || !dataSet.isDrawCirclesEnabled() || dataSet.getEntryCount() == 0) {
                continue;
            }
            int last = Math.max(1, (int) Math.ceil(dataSet.getEntryCount() * mAnimator.getPhaseX())) - 1;
            last = Math.min(last, dataSet.getEntryCount() - 1);
            Entry entry = dataSet.getEntryForIndex(last);
            float[] point = {entry.getX(), entry.getY() * mAnimator.getPhaseY()};
            Transformer transformer = mChart.getTransformer(dataSet.getAxisDependency());
            transformer.pointValuesToPixel(point);

            mRenderPaint.setColor(dataSet.getCircleColor(last));
            c.drawCircle(point[0], point[1], dataSet.getCircleRadius(), mRenderPaint);
            if (dataSet.isDrawCircleHoleEnabled() && dataSet.getCircleHoleRadius() < dataSet.getCircleRadius()) {
                mCirclePaintInner.setColor(dataSet.getCircleHoleColor());
                c.drawCircle(point[0], point[1], dataSet.getCircleHoleRadius(), mCirclePaintInner);
            }
        }
    }
}
