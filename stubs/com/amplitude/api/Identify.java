// Stand-in for Amplitude's Identify: collects the user-property operations ($set) to apply.
package com.amplitude.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Identify {

    static final String OP_SET = "$set";

    final JSONObject userPropertiesOperations = new JSONObject();

    public Identify set(String property, boolean value) {
        return put(property, value);
    }

    public Identify set(String property, int value) {
        return put(property, value);
    }

    public Identify set(String property, long value) {
        return put(property, value);
    }

    public Identify set(String property, double value) {
        return put(property, value);
    }

    public Identify set(String property, String value) {
        return put(property, value);
    }

    private Identify put(String property, Object value) {
        try {
            JSONObject set = userPropertiesOperations.optJSONObject(OP_SET);
            if (set == null) {
                set = new JSONObject();
                userPropertiesOperations.put(OP_SET, set);
            }
            set.put(property, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public JSONObject getUserPropertiesOperations() {
        return userPropertiesOperations;
    }
}
