/*
 * Checks each GlobalContext key in turn and binds a new object only where the key is unbound, so
 * calling onActivityCreate from every activity creates nothing once the context is full.
 * Preferences are resolved first because the content step reads the user session from them. The
 * device config, analytics tracker and learning database are built from the application context
 * taken from the activity, not from the activity itself.
 */
package us.brinonex.elsa.global;

import android.app.Activity;
import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.config.AppConfig;
import us.brinonex.elsa.config.AppEnvMode;
import us.brinonex.elsa.config.DeviceConfig;
import us.brinonex.elsa.content.holder.ContentLoader;
import us.brinonex.elsa.learning.LearningDB;
import us.brinonex.elsa.learning.LearningEngine;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.screens.helper.LessonSessionHandler;

/**
 * Rebuilds the GlobalContext bindings that ElsaApplication.onCreate makes, for an activity that
 * finds them gone (process restarted by the system, or the context cleared on exit or logout).
 * Entries that are still bound are kept.
 */
public class GlobalContextConfigurator {

    public static void onActivityCreate(Activity activity) {
        Context context = activity.getApplicationContext();

        // prefs is held in a local whether found or newly made, since the content step below needs
        // it.
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        if (prefs == null) {
            prefs = new Preference(context);
            GlobalContext.bind(GlobalContext.PREFS, prefs);
        }

        if (GlobalContext.get(GlobalContext.APP_CONTEXT) == null) {
            GlobalContext.bind(GlobalContext.APP_CONTEXT, context);
        }

        if (GlobalContext.get(GlobalContext.RUN_TIME_CONFIG) == null) {
            GlobalContext.bind(GlobalContext.RUN_TIME_CONFIG, new RunTimeConfig());
        }

        if (GlobalContext.get(GlobalContext.DEVICE_CONFIG) == null) {
            GlobalContext.bind(GlobalContext.DEVICE_CONFIG, new DeviceConfig(context));
        }

        if (GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) == null) {
            GlobalContext.bind(GlobalContext.ANALYTICS_TRACKER, new AnalyticsTracker(context, activity.getApplication()));
        }

        if (GlobalContext.get(GlobalContext.LEARNING_ENGINE) == null) {
            GlobalContext.bind(GlobalContext.LEARNING_ENGINE, new LearningEngine(new LearningDB(context)));
        }

        if (GlobalContext.get(GlobalContext.LESSON_SESSION_HANDLER) == null) {
            GlobalContext.bind(GlobalContext.LESSON_SESSION_HANDLER, LessonSessionHandler.init());
        }

        // Content is bound only when the preferences hold user session info; without it
        // CONTENT_HOLDER stays unbound and is checked again when the next activity is created.
        if (GlobalContext.get(GlobalContext.CONTENT_HOLDER) == null && prefs.getUserSessionInfo() != null) {
            ContentLoader.bindContentsGlobally();
        }

        // Remote config gets developer mode only in the DEV environment and its defaults from
        // remote_config_defaults, so values read before any fetch come from those defaults.
        if (GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG) == null) {
            FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setDeveloperModeEnabled(AppConfig.APP_ENV_MODE == AppEnvMode.DEV).build();
            firebaseRemoteConfig.setConfigSettings(configSettings);
            firebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
            GlobalContext.bind(GlobalContext.FIREBASE_REMOTE_CONFIG, firebaseRemoteConfig);
        }
    }

    /**
     * Drops every binding. The next activity that starts finds the context empty and calls
     * onActivityCreate again.
     */
    public static void onAppExit() {
        GlobalContext.onExit();
    }
}
