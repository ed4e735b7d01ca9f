// Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings (old API with developer mode); no server is fetched from, so the setting changes nothing here.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    public static class Builder {

        public Builder setDeveloperModeEnabled(boolean enabled) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
