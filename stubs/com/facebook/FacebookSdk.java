// Stand-in for the Facebook SDK's FacebookSdk: initialised from the running application like the real SDK's start-up provider; keeps the application id.
package com.facebook;

import android.app.Application;
import android.content.Context;

public final class FacebookSdk {

    private static volatile String applicationId;

    private FacebookSdk() {
    }

    public static boolean isInitialized() {
        return getApplicationContext() != null;
    }

    public static Context getApplicationContext() {
        try {
            Application application = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return application == null ? null : application.getApplicationContext();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static String getApplicationId() {
        return applicationId;
    }
}
