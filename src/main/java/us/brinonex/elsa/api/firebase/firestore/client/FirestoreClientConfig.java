/*
 * Builds a Retrofit client for the cloud-function calls in FirestoreClientInterface.
 * getFirestoreUrl picks the base URL from the build constants by environment mode. When URL
 * editing is enabled and preferences exist, a non-empty stored "stag.firestore.url" overrides that
 * URL. Each call to getFirestoreClientInterface builds a fresh Retrofit instance from the shared
 * HTTP client builder and the app's Gson, so a changed override takes effect on the next call.
 */
package us.brinonex.elsa.api.firebase.firestore.client;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import us.brinonex.elsa.BuildConfig;
import us.brinonex.elsa.api.CommonServerConfig;
import us.brinonex.elsa.config.AppConfig;
import us.brinonex.elsa.config.AppEnvMode;
import us.brinonex.elsa.config.ServerConnectionConfig;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.utils.StringUtils;

/**
 * Retrofit client of the cloud functions beside Firestore (raffle draws, custom list deletion).
 */
public class FirestoreClientConfig {

    private static String getFirestoreUrl() {
        // Only PROD selects the production URL; every other mode uses staging.
        String firestoreUrl = AppConfig.APP_ENV_MODE == AppEnvMode.PROD
                ? BuildConfig.FIRESTORE_PROD_URL : BuildConfig.FIRESTORE_STAG_URL;
        // The override is checked in every mode, PROD included, but only when the flag is on and
        // preferences are available.
        if (ServerConnectionConfig.isURLEditEnabled) {
            Preference pref = GlobalContext.get(GlobalContext.PREFS);
            if (pref != null) {
                String url = pref.getStagUrl("stag.firestore.url");
                // A null or empty stored value keeps the build-constant URL.
                if (!StringUtils.isNullOrEmpty(url)) {
                    firestoreUrl = url;
                }
            }
        }
        return firestoreUrl;
    }

    public static FirestoreClientInterface getFirestoreClientInterface() {
        // getBuilder is called with no argument here; the speech client passes true instead.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(getFirestoreUrl())
                .client(CommonServerConfig.getBuilder().build())
                .addConverterFactory(GsonConverterFactory.create(GsonFactory.get()))
                .build();
        return retrofit.create(FirestoreClientInterface.class);
    }
}
