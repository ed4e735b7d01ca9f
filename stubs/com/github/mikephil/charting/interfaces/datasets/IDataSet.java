// Stand-in for MPAndroidChart's IDataSet: the value-text settings that a chart's data hands to each of its data sets.
package com.github.mikephil.charting.interfaces.datasets;

public interface IDataSet {

    void setDrawValues(boolean enabled);

    void setValueTextSize(float size);

    void setValueTextColor(int color);
}
