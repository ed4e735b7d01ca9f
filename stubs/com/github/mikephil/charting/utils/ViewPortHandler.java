// Stand-in for MPAndroidChart's ViewPortHandler: the type of a chart's view-port field, handed to its renderer; nothing is laid out or drawn here.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
