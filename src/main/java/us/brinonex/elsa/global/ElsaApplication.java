/*
 * Process-wide start-up for the app. onCreate sets up third-party SDKs and builds the shared
 * services, publishing each through GlobalContext so later code reads them by key. The order of
 * steps matters: PREFS is bound first and is consulted for the AppsFlyer and content-loading
 * decisions, while the analytics tracker that sendAppsFlyerAnalytics reads is bound only
 * afterwards. Locale handling wraps the base context at attach time and reapplies the selected
 * display language on configuration changes. updateAppLanguage lets other code switch the language
 * at run time.
 */
package us.brinonex.elsa.global;

import android.content.Context;
import android.content.res.Configuration;

import androidx.multidex.MultiDexApplication;

import com.PinkiePie;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import io.branch.referral.Branch;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import us.brinonex.elsa.BuildConfig;
import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.analytics.appsflyer.AppsFlyerTracker;
import us.brinonex.elsa.config.AppConfig;
import us.brinonex.elsa.config.AppEnvMode;
import us.brinonex.elsa.config.DeviceConfig;
import us.brinonex.elsa.content.holder.ContentLoader;
import us.brinonex.elsa.learning.LearningDB;
import us.brinonex.elsa.learning.LearningEngine;
import us.brinonex.elsa.log.FileLogger;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.screens.helper.LessonSessionHandler;
import us.brinonex.elsa.user.Language;
import us.brinonex.elsa.utils.FileUtils;
import us.brinonex.elsa.utils.LocaleHelper;
import us.brinonex.elsa.utils.StringUtils;

public class ElsaApplication extends MultiDexApplication {

    /**
     * Handles initialization specific to a given flavour. For the google play
     * flavour, it's simply a no-op.
     */
    void doFlavourDependantInit() {
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context before anything else runs, so resources resolve in the device's
        // current default language from the start.
        super.attachBaseContext(LocaleHelper.onAttach(base, Locale.getDefault().getLanguage()));
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the user's selected display language after every configuration change, rather
        // than the device default that was used at attach time.
        LocaleHelper.setLocale(this, LocaleHelper.getSelectedDisplayLanguageCode(this));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Detect if the app goes to background or not.
        Foreground.init(this);

        // Sets the Facebook app id for the current environment mode, and only once the SDK reports
        // that it is initialized.
        if (FacebookSdk.isInitialized()) {
            FacebookSdk.setApplicationId(AppConfig.APP_ENV_MODE.getFacebookAppId());
        }

        // Runs before PREFS and the other services are bound, so a flavour override cannot read
        // them from GlobalContext yet.
        doFlavourDependantInit();
        final Preference prefs = new Preference(getApplicationContext());
        GlobalContext.bind(GlobalContext.PREFS, prefs);

        // The conversion listener can fire after onCreate returns. Its handler reads the analytics
        // tracker from GlobalContext, and that tracker is bound further down.
        if (AppsFlyerTracker.isEnabled()) {
            String appsFlyerAppKey = BuildConfig.APPS_FLYER_PROD_API_KEY_GOOGLE_PLAY;
            AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
                @Override
                public void onConversionDataSuccess(Map<String, Object> conversionData) {
                    // Send analytics event after successfully getting data from onConversionDataSuccess.
                    sendAppsFlyerAnalytics(conversionData);
                }

                @Override
                public void onConversionDataFail(String s) {
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> map) {
                }

                @Override
                public void onAttributionFailure(String s) {
                }
            };
            AppsFlyerLib.getInstance().init(appsFlyerAppKey, conversionListener, getApplicationContext());

            // Only when no user profile is stored yet.
            if (prefs.getUserProfile() == null) {
                AppsFlyerLib.getInstance();
                PinkiePie.DianePie();
            }
        }

        GlobalContext.bind(GlobalContext.APP_CONTEXT, getApplicationContext());
        GlobalContext.bind(GlobalContext.RUN_TIME_CONFIG, new RunTimeConfig());

        DeviceConfig deviceConfig = new DeviceConfig(getApplicationContext());
        GlobalContext.bind(GlobalContext.DEVICE_CONFIG, deviceConfig);

        GlobalContext.bind(GlobalContext.ANALYTICS_TRACKER, new AnalyticsTracker(getApplicationContext(), this));

        //Initialize learning engine and learning db
        LearningEngine learningEngine = new LearningEngine(new LearningDB(getApplicationContext()));
        GlobalContext.bind(GlobalContext.LEARNING_ENGINE, learningEngine);

        LessonSessionHandler lessonSessionHandler = LessonSessionHandler.init();
        GlobalContext.bind(GlobalContext.LESSON_SESSION_HANDLER, lessonSessionHandler);

        if (prefs.getUserSessionInfo() != null) {
            ContentLoader.bindContentsGlobally();
        }

        // Firebase Remote Config.
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Developer mode is turned on only in the DEV environment mode. Keys that have no fetched
        // value fall back to the XML defaults set on the next lines.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(AppConfig.APP_ENV_MODE == AppEnvMode.DEV).build();
        firebaseRemoteConfig.setConfigSettings(configSettings);
        firebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
        GlobalContext.bind(GlobalContext.FIREBASE_REMOTE_CONFIG, firebaseRemoteConfig);

        //Branch
        Branch.setPlayStoreReferrerCheckTimeout(0);
        Branch.getAutoInstance(this);

        // Always clear the temp folder when the app is starting.
        FileUtils.clearTempDirectory();

        // Whenever the app is starting we init the app file logger.
        FileLogger.INSTANCE.init(this);
    }

    /**
     * Maps AppsFlyer conversion keys to user properties. For example, data with no media_source,
     * af_status "Organic" and is_first_launch true gives campaign "N/A" and media source
     * "Organic"; the method then updates the user properties and records
     * APPSFLYER_INSTALL_METRICS. Null or empty data does nothing. Without a bound tracker the
     * properties are built but neither sent nor recorded.
     */
    private void sendAppsFlyerAnalytics(Map<String, Object> conversionData) {
        if (conversionData == null || conversionData.isEmpty()) {
            return;
        }

        AnalyticsTracker analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);

        // Update user properties for campaign.
        Map<String, Object> userPropertiesAppsFlyer = new HashMap<>();

        Object mediaCampaign = conversionData.get("campaign");
        // If campaign is not specified, use "N/A".
        if (mediaCampaign == null) {
            // "N/A" keeps the campaign property always present, unlike the other properties, which
            // are added only when their key has a value.
            mediaCampaign = "N/A";
        }
        userPropertiesAppsFlyer.put("[AppsFlyer] campaign app", mediaCampaign);

        Object mediaSource = conversionData.get("media_source");

        // Fall back to af_status when media_source is missing.
        if (mediaSource == null) {
            mediaSource = conversionData.get("af_status");
        }

        // The media source property is left out entirely when both media_source and af_status are
        // missing.
        if (mediaSource != null) {
            userPropertiesAppsFlyer.put("[AppsFlyer] media source app", mediaSource);
        }

        Object clickTime = conversionData.get("click_time");
        if (clickTime != null) {
            userPropertiesAppsFlyer.put("[AppsFlyer] click time app", clickTime);
        }

        Object installTime = conversionData.get("install_time");
        if (installTime != null) {
            userPropertiesAppsFlyer.put("[AppsFlyer] install time app", installTime);
        }

        Object costCentUSD = conversionData.get("cost_cents_USD");
        if (costCentUSD != null) {
            userPropertiesAppsFlyer.put("[AppsFlyer] cost cents USD app", costCentUSD);
        }

        // If the analytics tracker is available, update the user properties.
        if (analyticsTracker != null) {
            AnalyticsTracker analyticsTracker1 = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
            analyticsTracker1.updateUserProperties(userPropertiesAppsFlyer, true);
        }

        // Check if this is the first time the app is launched.
        Object firstLaunch = conversionData.get("is_first_launch");
        // Counts as a first launch only when the value is an actual Boolean true. A missing value
        // or any other type, such as the string "true", counts as not a first launch.
        boolean isFirstLaunch = firstLaunch instanceof Boolean && (boolean) firstLaunch;

        // If it's the first launch and we have the tracker we record the event.
        if (isFirstLaunch && analyticsTracker != null) {
            analyticsTracker.recordEventWithParams(AnalyticsEvent.APPSFLYER_INSTALL_METRICS, userPropertiesAppsFlyer);
        }
    }

    /**
     * A null or empty language leaves the locale untouched. A code that is not in the supported
     * display list is replaced by the default language's code before it is applied.
     */
    public static void updateAppLanguage(Context context, String language) {
        if (StringUtils.isNullOrEmpty(language)) {
            return;
        }

        if (!LocaleHelper.getSupportedDisplayLanguageCodes().contains(language)) {
            language = Language.getDefaultLanguage().getLanguageCode();
        }

        LocaleHelper.setLocale(context, language);
        LocaleHelper.onAttach(context, language);
    }
}
