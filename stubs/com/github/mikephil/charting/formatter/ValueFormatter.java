// Stand-in for MPAndroidChart's ValueFormatter: the label text for an axis value, given by the app's subclass.
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {

    public abstract String getFormattedValue(float value);
}
