// Stand-in for MPAndroidChart's DataRenderer: the type of a chart's renderer field; no renderer is rebuilt here, so it draws nothing.
package com.github.mikephil.charting.renderer;

public abstract class DataRenderer {
}
