// Stand-in for MPAndroidChart's LineChartRenderer: draws each data set as a straight polyline with optional fill and circles.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class LineChartRenderer extends LineRadarRenderer {

    protected LineDataProvider mChart;
    protected Paint mCirclePaintInner;
    protected Path cubicPath = new Path();
    protected Path cubicFillPath = new Path();

    public LineChartRenderer(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
        mCirclePaintInner = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaintInner.setStyle(Paint.Style.FILL);
    }

    @Override
    public void initBuffers() {
    }

    @Override
    public void drawData(Canvas c) {
        for (ILineDataSet set : mChart.getLineData().getDataSets()) {
            if (set.isVisible() && set.getEntryCount() > 0) {
                drawDataSet(c, set);
            }
        }
    }

    protected void drawDataSet(Canvas c, ILineDataSet dataSet) {
        if (dataSet.getEntryCount() < 1) {
            return;
        }
        mRenderPaint.setStrokeWidth(dataSet.getLineWidth());
        drawLinear(c, dataSet);
    }

    /** The number of entries the x animation has reached. */
    protected int visibleCount(ILineDataSet dataSet) {
        return Math.max(1, (int) Math.ceil(dataSet.getEntryCount() * mAnimator.getPhaseX()));
    }

    protected void drawLinear(Canvas c, ILineDataSet dataSet) {
        Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());
        float phaseY = mAnimator.getPhaseY();
        int count = visibleCount(dataSet);
        Path line = cubicPath;
        line.reset();
        for (int j = 0; j < count; j++) {
            Entry entry = dataSet.getEntryForIndex(j);
            if (j == 0) {
                line.moveTo(entry.getX(), entry.getY() * phaseY);
            } else {
                line.lineTo(entry.getX(), entry.getY() * phaseY);
            }
        }
        if (dataSet.isDrawFilledEnabled()) {
            Path fill = cubicFillPath;
            fill.reset();
            fill.addPath(line);
            float fillMin = mChart.getAxis(dataSet.getAxisDependency()).getAxisMinimum();
            fill.lineTo(dataSet.getEntryForIndex(count - 1).getX(), fillMin);
            fill.lineTo(dataSet.getEntryForIndex(0).getX(), fillMin);
            fill.close();
            trans.pathValueToPixel(fill);
            Drawable drawable = dataSet.getFillDrawable();
            if (drawable != null) {
                drawFilledPath(c, fill, drawable);
            } else {
                drawFilledPath(c, fill, dataSet.getFillColor(), dataSet.getFillAlpha());
            }
        }
        trans.pathValueToPixel(line);
        mRenderPaint.setColor(dataSet.getColor());
        mRenderPaint.setStyle(Paint.Style.STROKE);
        c.drawPath(line, mRenderPaint);
        mRenderPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void drawValues(Canvas c) {
        for (ILineDataSet dataSet : mChart.getLineData().getDataSets()) {
            if (!dataSet.isVisible() || !dataSet.isDrawValuesEnabled()) {
                continue;
            }
            Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());
            mValuePaint.setColor(dataSet.getValueTextColor());
            mValuePaint.setTextSize(dataSet.getValueTextSize());
            float offset = dataSet.isDrawCirclesEnabled() ? dataSet.getCircleRadius() * 1.75f : 0f;
            int count = visibleCount(dataSet);
            for (int j = 0; j < count; j++) {
                Entry entry = dataSet.getEntryForIndex(j);
                float[] point = {entry.getX(), entry.getY() * mAnimator.getPhaseY()};
                trans.pointValuesToPixel(point);
                c.drawText(mChart.getAxis(dataSet.getAxisDependency()).getValueFormatter().getFormattedValue(entry.getY()),
                        point[0], point[1] - offset, mValuePaint);
            }
        }
    }

    @Override
    public void drawExtras(Canvas c) {
        drawCircles(c);
    }

    protected void drawCircles(Canvas c) {
        for (ILineDataSet dataSet : mChart.getLineData().getDataSets()) {
            if (!dataSet.isVisible() || !dataSet.isDrawCirclesEnabled()) {
                continue;
            }
            Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());
            mCirclePaintInner.setColor(dataSet.getCircleHoleColor());
            int count = visibleCount(dataSet);
            for (int j = 0; j < count; j++) {
                Entry entry = dataSet.getEntryForIndex(j);
                float[] point = {entry.getX(), entry.getY() * mAnimator.getPhaseY()};
                trans.pointValuesToPixel(point);
                mRenderPaint.setColor(dataSet.getCircleColor(j));
                c.drawCircle(point[0], point[1], dataSet.getCircleRadius(), mRenderPaint);
                if (dataSet.isDrawCircleHoleEnabled() && dataSet.getCircleHoleRadius() < dataSet.getCircleRadius()) {
                    c.drawCircle(point[0], point[1], dataSet.getCircleHoleRadius(), mCirclePaintInner);
                }
            }
        }
    }
}
