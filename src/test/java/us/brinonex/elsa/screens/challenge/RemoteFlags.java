package us.brinonex.elsa.screens.challenge;

import java.lang.reflect.Field;
import java.util.Map;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import us.brinonex.elsa.global.GlobalContext;

/**
 * Test-only: sets a Remote Config value for one test on the app's Remote Config stand-in (whose only
 * source is the defaults XML), as a server-side value would. Shared by the event tests.
 */
public final class RemoteFlags {
    private RemoteFlags() {
    }

    @SuppressWarnings("unchecked")
    public static void set(String key, String value) {
        FirebaseRemoteConfig config = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        config.getString(key); // loads the defaults first
        try {
            Field defaults = FirebaseRemoteConfig.class.getDeclaredField("defaults");
            defaults.setAccessible(true);
            ((Map<String, String>) defaults.get(config)).put(key, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
