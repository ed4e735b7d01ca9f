// Stand-in for MPAndroidChart's DataSet: the entries of a data set, its label, colour and value and icon settings.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> implements IDataSet {

    protected List<T> mEntries;
    private final String mLabel;
    protected int mColor = Color.rgb(140, 234, 255);
    protected boolean mDrawValues = true;
    protected boolean mDrawIcons = true;
    protected float mValueTextSize = 17f;
    protected int mValueTextColor = Color.BLACK;

    /**
     * Computes no entry minimum or maximum, unlike MPAndroidChart.
     */
    public DataSet(List<T> entries, String label) {
        mEntries = entries == null ? new ArrayList<T>() : entries;
        mLabel = label;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    @Override
    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public void setDrawIcons(boolean enabled) {
        mDrawIcons = enabled;
    }

    /**
     * Stored raw, whereas MPAndroidChart converts the size from dp to pixels.
     */
    @Override
    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }

    @Override
    public void setValueTextColor(int color) {
        mValueTextColor = color;
    }
}
