/*
 * Defines three server environments, each bundling the speech, content, user-server and web-socket
 * URLs with the Facebook app ID and Amplitude key taken from BuildConfig. get turns a configured
 * string into one of these, defaulting to STAG.
 */
package us.brinonex.elsa.config;

import us.brinonex.elsa.BuildConfig;
import us.brinonex.elsa.utils.StringUtils;

public enum AppEnvMode {

    /**
     * DEV and STAG share every value except the user server URL. Both use the staging web-socket
     * URL.
     */
    DEV(BuildConfig.SPEECH_SERVER_TEST_URL, BuildConfig.CONTENT_SERVER_TEST_URL, BuildConfig.USER_SERVER_TEST_DEV_URL, BuildConfig.DEV_FACEBOOK_APP_ID, BuildConfig.DEV_AMPLITUDE_API_KEY, BuildConfig.SPEECH_SERVER_WEB_SOCKET_STAG_URL),
    STAG(BuildConfig.SPEECH_SERVER_TEST_URL, BuildConfig.CONTENT_SERVER_TEST_URL, BuildConfig.USER_SERVER_TEST_STAG_URL, BuildConfig.DEV_FACEBOOK_APP_ID, BuildConfig.DEV_AMPLITUDE_API_KEY, BuildConfig.SPEECH_SERVER_WEB_SOCKET_STAG_URL),
    PROD(BuildConfig.SPEECH_SERVER_URL, BuildConfig.CONTENT_SERVER_URL, BuildConfig.USER_SERVER_URL, BuildConfig.PROD_FACEBOOK_APP_ID, BuildConfig.PROD_AMPLITUDE_API_KEY, BuildConfig.SPEECH_SERVER_WEB_SOCKET_URL);

    AppEnvMode(String speechServerUrl, String contentServerUrl, String userServerUrl, String facebookId, String amplitudeKey, String webSocketUrl) {
        this.speechServerUrl = speechServerUrl;
        this.contentServerUrl = contentServerUrl;
        this.userServerUrl = userServerUrl;
        this.facebookAppId = facebookId;
        this.amplitudeAPIKey = amplitudeKey;
        this.webSocketUrl = webSocketUrl;
    }

    /**
     * The match is case-insensitive against the constant name, since toString is not overridden.
     * For example, "prod" gives PROD, while null, "" or an unknown value like "qa" all give STAG.
     */
    public static AppEnvMode get(String str)
    {
        if (StringUtils.isNullOrEmpty(str)) {
            return STAG;
        }
        for (AppEnvMode me : AppEnvMode.values()) {
            if (me.toString().equalsIgnoreCase(str)) {
                return me;
            }
        }

        return STAG;
    }

    private final String amplitudeAPIKey;

    private final String contentServerUrl;

    private final String facebookAppId;

    private final String speechServerUrl;

    private final String userServerUrl;

    private final String webSocketUrl;

    public String getAmplitudeAPIKey() {
        return amplitudeAPIKey;
    }

    public String getContentServerUrl() {
        return contentServerUrl;
    }

    public String getFacebookAppId() {
        return facebookAppId;
    }

    public String getSpeechServerUrl() {
        return speechServerUrl;
    }

    public String getUserServerUrl() {
        return userServerUrl;
    }

    public String getWebSocketUrl() {
        return webSocketUrl;
    }
}
