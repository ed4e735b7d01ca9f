// Stand-in for Firebase Remote Config: serves the app's defaults XML (<defaultsMap><entry><key/><value/></entry>); fetch finds no server values, so the defaults stay in force.
package com.google.firebase.remoteconfig;

import android.app.Application;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {

    public static final String DEFAULT_VALUE_FOR_STRING = "";
    public static final long DEFAULT_VALUE_FOR_LONG = 0L;
    public static final boolean DEFAULT_VALUE_FOR_BOOLEAN = false;

    private static final Pattern TRUE_REGEX = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern FALSE_REGEX = Pattern.compile("^(0|false|f|no|n|off|)$", Pattern.CASE_INSENSITIVE);

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> activated = new HashMap<>();
    private final Map<String, String> fetched = new HashMap<>();
    private boolean fetchedPending;
    private int pendingDefaultsResId;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * The settings, developer mode included, are dropped here, unlike Firebase, which keeps them
     * for later fetches.
     */
    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    /** The resource is read when a value is first asked for, once the application's resources are up. */
    public synchronized void setDefaults(int resourceId) {
        defaults.clear();
        pendingDefaultsResId = resourceId;
    }

    /** Fetches from the config server; none exists here, so the fetched set is empty. */
    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        fetched.clear();
        fetchedPending = true;
        // The task is complete on return, unlike Firebase, whose fetch completes only after the
        // server answers or the request fails.
        return Tasks.forResult(null);
    }

    public synchronized boolean activateFetched() {
        if (!fetchedPending) {
            return false;
        }
        fetchedPending = false;
        activated.clear();
        activated.putAll(fetched);
        return true;
    }

    public synchronized String getString(String key) {
        String value = lookup(key);
        return value == null ? DEFAULT_VALUE_FOR_STRING : value;
    }

    public synchronized boolean getBoolean(String key) {
        String value = lookup(key);
        if (value == null) {
            return DEFAULT_VALUE_FOR_BOOLEAN;
        }
        if (TRUE_REGEX.matcher(value.trim()).matches()) {
            return true;
        }
        if (FALSE_REGEX.matcher(value.trim()).matches()) {
            return false;
        }
        return DEFAULT_VALUE_FOR_BOOLEAN;
    }

    public synchronized long getLong(String key) {
        String value = lookup(key);
        if (value == null) {
            return DEFAULT_VALUE_FOR_LONG;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return DEFAULT_VALUE_FOR_LONG;
        }
    }

    private String lookup(String key) {
        if (pendingDefaultsResId != 0) {
            defaults.putAll(readDefaults(pendingDefaultsResId));
            pendingDefaultsResId = 0;
        }
        if (activated.containsKey(key)) {
            return activated.get(key);
        }
        return defaults.get(key);
    }

    private static Map<String, String> readDefaults(int resourceId) {
        Map<String, String> result = new HashMap<>();
        Application application = currentApplication();
        if (application == null) {
            throw new IllegalStateException("No application is running, so the defaults resource can't be read");
        }
        try (XmlResourceParser parser = application.getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            String value = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        result.put(key.trim(), value == null ? "" : value);
                    }
                    tag = null;
                }
                event = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            // A malformed resource throws here, while Firebase's defaults parser logs the error
            // and keeps the entries it has already read.
            throw new IllegalArgumentException("Unreadable remote config defaults resource " + resourceId, e);
        }
        return result;
    }

    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
