// Stand-in for the AppsFlyer SDK's AppsFlyerLib: no attribution server exists, so events go nowhere and conversion data is never delivered; the install id is a random one kept in the app's preferences.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Random;

public class AppsFlyerLib {

    private static final String PREFS_NAME = "appsflyer-data";
    private static final String UID_KEY = "AF_INSTALLATION";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener conversionListener, Context context) {
        return this;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
    }

    public void setCustomerUserId(String id) {
    }

    public String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String uid = prefs.getString(UID_KEY, null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Math.abs(new Random().nextLong());
            prefs.edit().putString(UID_KEY, uid).apply();
        }
        return uid;
    }
}
