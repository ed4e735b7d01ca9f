// Stand-in for MPAndroidChart's Legend: only its enabled flag; the stand-in charts draw no legend.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
