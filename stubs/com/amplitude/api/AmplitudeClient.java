// Stand-in for Amplitude's AmplitudeClient: keeps the logged events in memory; nothing is sent.
package com.amplitude.api;

import android.app.Application;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AmplitudeClient {

    private final List<JSONObject> events = new ArrayList<>();

    public AmplitudeClient initialize(Context context, String apiKey) {
        return this;
    }

    public AmplitudeClient enableForegroundTracking(Application app) {
        return this;
    }

    /**
     * Ignored here; the library attaches the id to later events.
     */
    public AmplitudeClient setUserId(String userId) {
        return this;
    }

    public void setUserProperties(JSONObject properties) {
    }

    public void identify(Identify identify) {
    }

    public void identify(Identify identify, boolean outOfSession) {
    }

    public synchronized void logEvent(String eventType, JSONObject eventProperties, boolean outOfSession) {
        JSONObject event = new JSONObject();
        try {
            event.put("event_type", eventType);
            event.put("event_properties", eventProperties == null ? new JSONObject() : eventProperties);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        events.add(event);
    }

    /**
     * The library's client has no such method.
     */
    public synchronized List<JSONObject> getLoggedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }
}
