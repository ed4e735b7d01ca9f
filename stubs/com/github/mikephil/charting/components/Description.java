// Stand-in for MPAndroidChart's Description: the chart's description, of which the app only switches the enabled flag.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
