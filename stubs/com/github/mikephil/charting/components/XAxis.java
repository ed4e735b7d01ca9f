// Stand-in for MPAndroidChart's XAxis.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.utils.Utils;

public class XAxis extends AxisBase {

    public XAxis() {
        mYOffset = Utils.convertDpToPixel(4f);
    }
}
