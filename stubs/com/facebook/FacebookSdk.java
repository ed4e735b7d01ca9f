// Stand-in for the Facebook SDK's FacebookSdk: initialised from the running application like the real SDK's start-up provider; the application id is not needed with no Facebook server.
package com.facebook;

import android.app.Application;
import android.content.Context;

public final class FacebookSdk {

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
    }
}
