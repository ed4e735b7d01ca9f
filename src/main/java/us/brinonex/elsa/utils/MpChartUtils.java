package us.brinonex.elsa.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.data.RadarDataSet;

/**
 * Styling helpers for MPAndroidChart data sets.
 */
public class MpChartUtils {

    public MpChartUtils() {
    }

    /**
     * Fills the set's area with the drawable; the colour is the fill used when the drawable
     * cannot be loaded.
     */
    public void setChartFillColor(Context context, RadarDataSet dataSet, @DrawableRes int drawableRes,
                                  @ColorRes int colorRes) {
        dataSet.setFillColor(ContextCompat.getColor(context, colorRes));
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        if (drawable != null) {
            dataSet.setFillDrawable(drawable);
        }
    }
}
