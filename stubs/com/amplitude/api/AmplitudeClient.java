// Stand-in for Amplitude's AmplitudeClient: keeps the user id, user properties and logged events in memory; nothing is sent.
package com.amplitude.api;

import android.app.Application;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class AmplitudeClient {

    private String apiKey;
    private String userId;
    private String deviceId;
    private final JSONObject userProperties = new JSONObject();
    private final List<JSONObject> events = new ArrayList<>();

    public AmplitudeClient initialize(Context context, String apiKey) {
        return initialize(context, apiKey, null);
    }

    public AmplitudeClient initialize(Context context, String apiKey, String userId) {
        this.apiKey = apiKey;
        if (userId != null) {
            this.userId = userId;
        }
        return this;
    }

    public AmplitudeClient enableForegroundTracking(Application app) {
        return this;
    }

    public AmplitudeClient setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public synchronized String getDeviceId() {
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString() + "R";
        }
        return deviceId;
    }

    public synchronized void setUserProperties(JSONObject properties) {
        if (properties == null) {
            return;
        }
        Iterator<String> keys = properties.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                userProperties.put(key, properties.opt(key));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    public synchronized JSONObject getUserProperties() {
        return userProperties;
    }

    public void identify(Identify identify) {
        identify(identify, false);
    }

    public void identify(Identify identify, boolean outOfSession) {
        if (identify == null) {
            return;
        }
        setUserProperties(identify.userPropertiesOperations.optJSONObject(Identify.OP_SET));
    }

    public void logEvent(String eventType) {
        logEvent(eventType, null, false);
    }

    public void logEvent(String eventType, JSONObject eventProperties) {
        logEvent(eventType, eventProperties, false);
    }

    public synchronized void logEvent(String eventType, JSONObject eventProperties, boolean outOfSession) {
        JSONObject event = new JSONObject();
        try {
            event.put("event_type", eventType);
            event.put("event_properties", eventProperties == null ? new JSONObject() : eventProperties);
            event.put("user_id", userId);
            event.put("out_of_session", outOfSession);
            event.put("timestamp", System.currentTimeMillis());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        events.add(event);
    }

    public synchronized List<JSONObject> getLoggedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }
}
