// Stand-in for MPAndroidChart's ChartAnimator: the type of a chart's animator field; the stand-in charts draw nothing, so nothing is animated.
package com.github.mikephil.charting.animation;

public class ChartAnimator {
}
