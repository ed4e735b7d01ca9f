// Stand-in for MPAndroidChart's RadarChart: a web of axes with each data set drawn as a polygon; keeps the web settings and the y axis.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;
import com.github.mikephil.charting.renderer.RadarChartRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;

public class RadarChart extends Chart<RadarData> {

    private float mWebLineWidth;
    private float mInnerWebLineWidth;
    private int mWebColor = Color.rgb(122, 122, 122);
    private int mWebColorInner = Color.rgb(122, 122, 122);
    private int mWebAlpha = 150;
    private boolean mDrawWeb = true;
    private int mSkipWebLineCount = 0;
    private boolean mRotateEnabled = true;
    private float mRotationAngle = 270f;
    private YAxis mYAxis;
    private Paint mAxisLabelPaint;

    public RadarChart(Context context) {
        super(context);
    }

    public RadarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();
        mYAxis = new YAxis(YAxis.AxisDependency.LEFT);
        mWebLineWidth = Utils.convertDpToPixel(1.5f);
        mInnerWebLineWidth = Utils.convertDpToPixel(0.75f);
        mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAxisLabelPaint.setTextAlign(Paint.Align.CENTER);
        mRenderer = new RadarChartRenderer(this, mAnimator, mViewPortHandler);
    }

    @Override
    protected void calcMinMax() {
        mYAxis.calculate(mData.getYMin(), mData.getYMax());
        IRadarDataSet maxSet = mData.getMaxEntryCountSet();
        mXAxis.calculate(0, maxSet == null ? 0 : maxSet.getEntryCount() - 1);
    }

    @Override
    protected void calculateOffsets() {
        float offset = Utils.convertDpToPixel(10f) + (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled() ? mXAxis.getTextSize() * 2f : 0f);
        mViewPortHandler.restrainViewPort(offset, offset, offset, offset);
    }

    @Override
    protected void drawContent(Canvas canvas) {
        super.drawContent(canvas);
        drawXLabels(canvas);
    }

    private void drawXLabels(Canvas canvas) {
        IRadarDataSet maxSet = mData.getMaxEntryCountSet();
        if (!mXAxis.isEnabled() || !mXAxis.isDrawLabelsEnabled() || maxSet == null) {
            return;
        }
        mAxisLabelPaint.setTypeface(mXAxis.getTypeface());
        mAxisLabelPaint.setTextSize(mXAxis.getTextSize());
        mAxisLabelPaint.setColor(mXAxis.getTextColor());
        MPPointF center = getCenterOffsets();
        MPPointF point = MPPointF.getInstance(0, 0);
        float labelRadius = getYRange() * getFactor() + mXAxis.getTextSize();
        for (int i = 0; i < maxSet.getEntryCount(); i++) {
            String label = mXAxis.getValueFormatter().getAxisLabel(i, mXAxis);
            Utils.getPosition(center, labelRadius, getSliceAngle() * i + mRotationAngle, point);
            canvas.drawText(label, point.x + mXAxis.getXOffset(), point.y + mXAxis.getTextSize() / 2f + mXAxis.getYOffset(), mAxisLabelPaint);
        }
    }

    public YAxis getYAxis() {
        return mYAxis;
    }

    public float getFactor() {
        return getRadius() / (mYAxis.mAxisRange == 0f ? 1f : mYAxis.mAxisRange);
    }

    public float getRadius() {
        return Math.min(mViewPortHandler.contentWidth(), mViewPortHandler.contentHeight()) / 2f;
    }

    public float getSliceAngle() {
        IRadarDataSet maxSet = mData == null ? null : mData.getMaxEntryCountSet();
        int count = maxSet == null ? 1 : Math.max(1, maxSet.getEntryCount());
        return 360f / count;
    }

    public float getRotationAngle() {
        return mRotationAngle;
    }

    public void setRotationAngle(float angle) {
        mRotationAngle = angle % 360f;
    }

    public boolean isRotationEnabled() {
        return mRotateEnabled;
    }

    public void setRotationEnabled(boolean enabled) {
        mRotateEnabled = enabled;
    }

    public float getYChartMin() {
        return mYAxis.mAxisMinimum;
    }

    public float getYChartMax() {
        return mYAxis.mAxisMaximum;
    }

    public float getYRange() {
        return mYAxis.mAxisRange;
    }

    public void setDrawWeb(boolean enabled) {
        mDrawWeb = enabled;
    }

    public boolean isDrawWebEnabled() {
        return mDrawWeb;
    }

    public int getWebColor() {
        return mWebColor;
    }

    public void setWebColor(int color) {
        mWebColor = color;
    }

    public int getWebColorInner() {
        return mWebColorInner;
    }

    public void setWebColorInner(int color) {
        mWebColorInner = color;
    }

    public float getWebLineWidth() {
        return mWebLineWidth;
    }

    public void setWebLineWidth(float width) {
        mWebLineWidth = Utils.convertDpToPixel(width);
    }

    public float getWebLineWidthInner() {
        return mInnerWebLineWidth;
    }

    public void setWebLineWidthInner(float width) {
        mInnerWebLineWidth = Utils.convertDpToPixel(width);
    }

    public int getWebAlpha() {
        return mWebAlpha;
    }

    public void setWebAlpha(int alpha) {
        mWebAlpha = alpha;
    }

    public int getSkipWebLineCount() {
        return mSkipWebLineCount;
    }

    public void setSkipWebLineCount(int count) {
        mSkipWebLineCount = Math.max(0, count);
    }
}
