// Stand-in for MPAndroidChart's Utils: dp conversion and polar positions.
package com.github.mikephil.charting.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

public final class Utils {

    private static DisplayMetrics metrics;

    private Utils() {
    }

    public static void init(Context context) {
        metrics = context == null ? Resources.getSystem().getDisplayMetrics() : context.getResources().getDisplayMetrics();
    }

    public static float convertDpToPixel(float dp) {
        DisplayMetrics m = metrics != null ? metrics : Resources.getSystem().getDisplayMetrics();
        return dp * m.density;
    }

    public static void getPosition(MPPointF center, float dist, float angle, MPPointF outputPoint) {
        outputPoint.x = (float) (center.x + dist * Math.cos(Math.toRadians(angle)));
        outputPoint.y = (float) (center.y + dist * Math.sin(Math.toRadians(angle)));
    }

    public static MPPointF getPosition(MPPointF center, float dist, float angle) {
        MPPointF point = MPPointF.getInstance(0, 0);
        getPosition(center, dist, angle, point);
        return point;
    }

    public static int getSDKInt() {
        return Build.VERSION.SDK_INT;
    }
}
