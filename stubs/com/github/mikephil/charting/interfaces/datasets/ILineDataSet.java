// Stand-in for MPAndroidChart's ILineDataSet: the type of a line chart's data sets.
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet extends IDataSet {
}
