/*
 * Works out the app's environment mode and store type from the build flavor values once, when the
 * class loads, and keeps them as static constants for other code to read.
 */
package us.brinonex.elsa.config;

import us.brinonex.elsa.BuildConfig;

public class AppConfig {
    public static final AppEnvMode APP_ENV_MODE = AppEnvMode.get(BuildConfig.FLAVOR_server);
    public static final StoreType APP_STORE_TYPE = StoreType.fromStoreType(BuildConfig.FLAVOR_store);

    public enum StoreType {
        GOOGLE_PLAY("google_play");

        private final String storeType;

        StoreType(String storeType) {
            this.storeType = storeType;
        }

        public String getStoreType() {
            return storeType;
        }

        /**
         * Compares ignoring case; an unknown or null flavor falls back to GOOGLE_PLAY, so this
         * never returns null.
         */
        public static StoreType fromStoreType(String storeType) {
            for (StoreType type : values()) {
                if (type.storeType.equalsIgnoreCase(storeType)) {
                    return type;
                }
            }
            return GOOGLE_PLAY;
        }
    }
}
