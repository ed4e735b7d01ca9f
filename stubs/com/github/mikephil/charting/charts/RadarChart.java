// Stand-in for MPAndroidChart's RadarChart: keeps radar data, the y axis and the web and rotation settings; draws nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.renderer.RadarChartRenderer;

public class RadarChart extends Chart<RadarData> {

    private int mWebColor = Color.rgb(122, 122, 122);
    private boolean mDrawWeb = true;
    private boolean mRotateEnabled = true;
    /**
     * A plain YAxis with no side, unlike MPAndroidChart, which creates the radar y axis for
     * AxisDependency.LEFT.
     */
    private final YAxis mYAxis = new YAxis();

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
        mRenderer = new RadarChartRenderer(this, mAnimator, mViewPortHandler);
    }

    public YAxis getYAxis() {
        return mYAxis;
    }

    public boolean isRotationEnabled() {
        return mRotateEnabled;
    }

    public void setRotationEnabled(boolean enabled) {
        mRotateEnabled = enabled;
    }

    public void setDrawWeb(boolean enabled) {
        mDrawWeb = enabled;
    }

    public int getWebColor() {
        return mWebColor;
    }

    public void setWebColor(int color) {
        mWebColor = color;
    }
}
