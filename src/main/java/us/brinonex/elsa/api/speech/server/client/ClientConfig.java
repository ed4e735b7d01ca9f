/*
 * Builds a Retrofit client for the speech server REST calls in ClientInterface. The base URL comes
 * from the current environment mode's getSpeechServerUrl. When URL editing is enabled and
 * preferences exist, a non-empty stored "stag.speech.url" replaces it. getSpeechServerInterface
 * rebuilds Retrofit on every call, using CommonServerConfig.getBuilder(true) and the app's Gson
 * converter.
 */
package us.brinonex.elsa.api.speech.server.client;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import us.brinonex.elsa.api.CommonServerConfig;
import us.brinonex.elsa.config.AppConfig;
import us.brinonex.elsa.config.ServerConnectionConfig;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.utils.StringUtils;

/**
 * Retrofit client of the speech server's REST API (dictionary and Instamojo payments). Requests
 * carry the speech server access token instead of the app's.
 */
public class ClientConfig {

    private static String getSpeechServerUrl() {
        String speechServerUrl = AppConfig.APP_ENV_MODE.getSpeechServerUrl();
        // Read on each call, so an edited preference applies to clients built afterwards, and a
        // null or empty value keeps the mode's URL.
        if (ServerConnectionConfig.isURLEditEnabled) {
            Preference pref = GlobalContext.get(GlobalContext.PREFS);
            if (pref != null) {
                String url = pref.getStagUrl("stag.speech.url");
                if (!StringUtils.isNullOrEmpty(url)) {
                    speechServerUrl = url;
                }
            }
        }
        return speechServerUrl;
    }

    public static ClientInterface getSpeechServerInterface() {
        Retrofit retrofit = new Retrofit.Builder().baseUrl(getSpeechServerUrl())
                .client(CommonServerConfig.getBuilder(true).build())
                .addConverterFactory(GsonConverterFactory.create(GsonFactory.get()))
                .build();
        return retrofit.create(ClientInterface.class);
    }
}
