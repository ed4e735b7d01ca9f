// Stand-in for Firebase Crashlytics: takes the user id and custom keys; nothing is sent or kept.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String identifier) {
    }

    public void setCustomKey(String key, String value) {
    }
}
