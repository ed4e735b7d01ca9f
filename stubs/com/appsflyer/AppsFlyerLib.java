// Stand-in for the AppsFlyer SDK's AppsFlyerLib: keeps the key, the user id and the tracked events in memory; no attribution server exists, so conversion data is never delivered.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AppsFlyerLib {

    private static final String PREFS_NAME = "appsflyer-data";
    private static final String UID_KEY = "AF_INSTALLATION";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private String customerUserId;
    private final List<Map<String, Object>> trackedEvents = new ArrayList<>();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener conversionListener, Context context) {
        this.devKey = key;
        this.conversionListener = conversionListener;
        return this;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Map<String, Object> event = new HashMap<>();
        event.put("event_name", eventName);
        event.put("event_values", eventValues == null ? new HashMap<String, Object>() : new HashMap<>(eventValues));
        event.put("customer_user_id", customerUserId);
        synchronized (trackedEvents) {
            trackedEvents.add(event);
        }
    }

    public void setCustomerUserId(String id) {
        this.customerUserId = id;
    }

    public List<Map<String, Object>> getTrackedEvents() {
        synchronized (trackedEvents) {
            return Collections.unmodifiableList(new ArrayList<>(trackedEvents));
        }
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
