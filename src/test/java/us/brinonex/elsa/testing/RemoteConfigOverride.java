package us.brinonex.elsa.testing;

import java.util.Map;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.robolectric.util.ReflectionHelpers;

/**
 * Sets a Remote Config value for one test, as the console would serve it. It goes among the
 * stand-in's defaults (its only source): the app's fetch and activate leave those alone, and the
 * next test's application start reads them afresh.
 */
public final class RemoteConfigOverride {
    private RemoteConfigOverride() {
    }

    public static void set(String key, String value) {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        config.getString(key); // loads the defaults first
        ReflectionHelpers.<Map<String, String>>getField(config, "defaults").put(key, value);
    }
}
