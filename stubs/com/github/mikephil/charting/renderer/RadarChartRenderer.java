// Stand-in for MPAndroidChart's RadarChartRenderer: draws each data set as a polygon around the centre, and the web behind it.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarEntry;
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class RadarChartRenderer extends LineRadarRenderer {

    protected RadarChart mChart;
    protected Paint mWebPaint;
    protected Paint mHighlightCirclePaint;
    protected Path mDrawDataSetSurfacePathBuffer = new Path();

    public RadarChartRenderer(RadarChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
        mHighlightPaint.setStrokeWidth(2f);
        mHighlightPaint.setColor(Color.rgb(255, 187, 115));
        mWebPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mWebPaint.setStyle(Paint.Style.STROKE);
        mHighlightCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public Paint getWebPaint() {
        return mWebPaint;
    }

    @Override
    public void initBuffers() {
    }

    @Override
    public void drawData(Canvas c) {
        RadarData radarData = mChart.getData();
        IRadarDataSet maxSet = radarData.getMaxEntryCountSet();
        if (maxSet == null) {
            return;
        }
        int mostEntries = maxSet.getEntryCount();
        for (IRadarDataSet set : radarData.getDataSets()) {
            if (set.isVisible()) {
                drawDataSet(c, set, mostEntries);
            }
        }
    }

    protected void drawDataSet(Canvas c, IRadarDataSet dataSet, int mostEntries) {
        float phaseX = mAnimator.getPhaseX();
        float phaseY = mAnimator.getPhaseY();
        float sliceAngle = mChart.getSliceAngle();
        float factor = mChart.getFactor();
        MPPointF center = mChart.getCenterOffsets();
        MPPointF point = MPPointF.getInstance(0, 0);
        Path surface = mDrawDataSetSurfacePathBuffer;
        surface.reset();
        boolean hasMovedToPoint = false;
        for (int j = 0; j < dataSet.getEntryCount(); j++) {
            mRenderPaint.setColor(dataSet.getColor(j));
            RadarEntry entry = dataSet.getEntryForIndex(j);
            Utils.getPosition(center, (entry.getY() - mChart.getYChartMin()) * factor * phaseY,
                    sliceAngle * j * phaseX + mChart.getRotationAngle(), point);
            if (Float.isNaN(point.x)) {
                continue;
            }
            if (!hasMovedToPoint) {
                surface.moveTo(point.x, point.y);
                hasMovedToPoint = true;
            } else {
                surface.lineTo(point.x, point.y);
            }
        }
        if (dataSet.getEntryCount() > mostEntries) {
            surface.lineTo(center.x, center.y);
        }
        surface.close();
        if (dataSet.isDrawFilledEnabled()) {
            Drawable drawable = dataSet.getFillDrawable();
            if (drawable != null) {
                drawFilledPath(c, surface, drawable);
            } else {
                drawFilledPath(c, surface, dataSet.getFillColor(), dataSet.getFillAlpha());
            }
        }
        mRenderPaint.setStrokeWidth(dataSet.getLineWidth());
        mRenderPaint.setStyle(Paint.Style.STROKE);
        if (!dataSet.isDrawFilledEnabled() || dataSet.getFillAlpha() < 255) {
            c.drawPath(surface, mRenderPaint);
        }
        mRenderPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void drawValues(Canvas c) {
        float phaseX = mAnimator.getPhaseX();
        float phaseY = mAnimator.getPhaseY();
        float sliceAngle = mChart.getSliceAngle();
        float factor = mChart.getFactor();
        MPPointF center = mChart.getCenterOffsets();
        MPPointF point = MPPointF.getInstance(0, 0);
        for (IRadarDataSet dataSet : mChart.getData().getDataSets()) {
            if (!dataSet.isVisible() || !dataSet.isDrawValuesEnabled()) {
                continue;
            }
            mValuePaint.setColor(dataSet.getValueTextColor());
            mValuePaint.setTextSize(dataSet.getValueTextSize());
            for (int j = 0; j < dataSet.getEntryCount(); j++) {
                RadarEntry entry = dataSet.getEntryForIndex(j);
                Utils.getPosition(center, (entry.getY() - mChart.getYChartMin()) * factor * phaseY,
                        sliceAngle * j * phaseX + mChart.getRotationAngle(), point);
                c.drawText(mChart.getYAxis().getValueFormatter().getFormattedValue(entry.getY()), point.x, point.y, mValuePaint);
            }
        }
    }

    @Override
    public void drawExtras(Canvas c) {
        drawWeb(c);
    }

    protected void drawWeb(Canvas c) {
        if (!mChart.isDrawWebEnabled()) {
            return;
        }
        float sliceAngle = mChart.getSliceAngle();
        float factor = mChart.getFactor();
        float rotationAngle = mChart.getRotationAngle();
        MPPointF center = mChart.getCenterOffsets();
        IRadarDataSet maxSet = mChart.getData().getMaxEntryCountSet();
        if (maxSet == null) {
            return;
        }
        int count = maxSet.getEntryCount();
        MPPointF point = MPPointF.getInstance(0, 0);
        mWebPaint.setStrokeWidth(mChart.getWebLineWidth());
        mWebPaint.setColor(mChart.getWebColor());
        mWebPaint.setAlpha(mChart.getWebAlpha());
        int xIncrements = 1 + mChart.getSkipWebLineCount();
        for (int i = 0; i < count; i += xIncrements) {
            Utils.getPosition(center, mChart.getYRange() * factor, sliceAngle * i + rotationAngle, point);
            c.drawLine(center.x, center.y, point.x, point.y, mWebPaint);
        }
        mWebPaint.setStrokeWidth(mChart.getWebLineWidthInner());
        mWebPaint.setColor(mChart.getWebColorInner());
        mWebPaint.setAlpha(mChart.getWebAlpha());
        int labelCount = mChart.getYAxis().getLabelCount();
        MPPointF from = MPPointF.getInstance(0, 0);
        MPPointF to = MPPointF.getInstance(0, 0);
        for (int j = 1; j < labelCount; j++) {
            float r = mChart.getYRange() * factor * j / (labelCount - 1);
            for (int i = 0; i < count; i++) {
                Utils.getPosition(center, r, sliceAngle * i + rotationAngle, from);
                Utils.getPosition(center, r, sliceAngle * (i + 1) + rotationAngle, to);
                c.drawLine(from.x, from.y, to.x, to.y, mWebPaint);
            }
        }
    }
}
