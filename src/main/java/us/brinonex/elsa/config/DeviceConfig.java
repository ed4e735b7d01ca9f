/*
 * Collects display and device facts from the Android context and Build, and offers static helpers
 * for the device ID and status bar height. The instance's model and brand drive two
 * device-specific checks.
 */
package us.brinonex.elsa.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import us.brinonex.elsa.utils.StringUtils;

public class DeviceConfig {

    public final int screenWidth;

    public final int screenHeight;

    public final String deviceId;

    public final String brand;

    public final String model;

    private static boolean isTablet(Context context) {
        // Masks out the screen size bits and compares them to SCREENLAYOUT_SIZE_LARGE, so both
        // large and xlarge screens count as tablets.
        return ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    public DeviceConfig(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth  = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // Despite its name, this field holds only a form-factor label; the Android ID comes from
        // the static getDeviceId methods.
        deviceId = isTablet(context) ? "Android-Tablet" : "Android-Phone";
        brand = Build.BRAND;
        model = Build.MODEL;
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceIdForReg(Context context) {
        // Same lookup as getDeviceId: both return the secure ANDROID_ID setting.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        // Looks up the system's own status_bar_height dimension; getIdentifier returns 0 when it
        // is not found.
        int statusBarHeightPortID = resources.getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;
        if (statusBarHeightPortID > 0) {
            statusBarHeight = resources.getDimensionPixelSize(statusBarHeightPortID);
        } else {
            // Falls back to 24dp on API 23 and up and 25dp below, converted to pixels and rounded
            // up. For example, 25 × 1.5 = 37.5 gives 38, and 24 × 2.75 = 66 gives 66.
            int defaultHeight = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 24 : 25;
            statusBarHeight = (int) Math.ceil(defaultHeight * resources.getDisplayMetrics().density);
        }
        return statusBarHeight;
    }

    public boolean isFireStorePersistenceDisabled() {
        // With no model and no brand, persistence stays enabled.
        if (StringUtils.isNullOrEmpty(model) && StringUtils.isNullOrEmpty(brand)) {
            return false;
        }

        // Disables persistence when either the model or the brand matches "blackshark" under
        // StringUtils.contains.
        if (StringUtils.contains("blackshark", model) || StringUtils.contains("blackshark", brand))
            return true;

        return false;
    }

    public Boolean isVideoPlanetSupported() {
        // Returns a boxed Boolean. With neither model nor brand known, it reports support.
        // Otherwise, a "huawei" match in either value turns it off.
        if (StringUtils.isNullOrEmpty(model) && StringUtils.isNullOrEmpty(brand)) {
            return true;
        }
        return !StringUtils.contains("huawei", model) && !StringUtils.contains("huawei", brand);
    }
}
