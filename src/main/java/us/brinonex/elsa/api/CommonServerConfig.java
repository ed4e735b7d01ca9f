/*
 * Builds OkHttp client builders for the app's servers. Each has a body-level logger that scrubs
 * credentials from login and registration JSON, and an interceptor that adds a close-connection
 * header, a User-Agent and, when preferences are loaded, an access token to each request. The
 * getBuilder variants also attach the saved session token, while the NoSession variants never do.
 * The timeout variants take one of these builders and set read, connect and write timeouts.
 * Callers get an unbuilt builder, so they can add more interceptors before calling build.
 */
package us.brinonex.elsa.api;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import us.brinonex.elsa.BuildConfig;
import us.brinonex.elsa.api.user.server.model.post.AccountRegBody;
import us.brinonex.elsa.api.user.server.model.post.LoginBody;
import us.brinonex.elsa.config.AppConfig;
import us.brinonex.elsa.config.AppEnvMode;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.log.FileLogger;
import us.brinonex.elsa.user.UserSessionInfo;
import us.brinonex.elsa.utils.StringUtils;

public class CommonServerConfig {
    /**
     * The build environment picks the token: the production token only when the mode is PROD, and
     * the dev token in every other mode.
     */
    public static final String ACCESS_TOKEN = AppConfig.APP_ENV_MODE == AppEnvMode.PROD ? BuildConfig.PROD_ACCESS_TOKEN : BuildConfig.DEV_ACCESS_TOKEN;
    public static final String SPEECH_SERVER_ACCESS_TOKEN = BuildConfig.SPEECH_SERVER_ACCESS_TOKEN;

    public static OkHttpClient.Builder getBuilder() {
        return getBuilder(false);
    }

    /**
     * When useSpeechServerToken is true, the speech server token replaces the environment access
     * token in x-access-token, and the session token is still sent.
     */
    public static OkHttpClient.Builder getBuilder(boolean useSpeechServerToken) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                logSanitizedBody(message);
            }
        });

        // At BODY level, request and response lines, headers and bodies are passed to
        // logSanitizedBody one message at a time.
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        Interceptor headerInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request originalRequest = chain.request();
                Request.Builder builder = originalRequest.newBuilder();
                builder.addHeader("Connection", "close");
                builder.addHeader("User-Agent", getUserAgent());

                // With no preferences loaded, no token header is added at all, so the request
                // carries only the connection and agent headers.
                if (GlobalContext.get(GlobalContext.PREFS) != null) {
                    UserSessionInfo userSessionInfo = GlobalContext.get(GlobalContext.PREFS).getUserSessionInfo();
                    builder.addHeader("x-access-token", useSpeechServerToken ? SPEECH_SERVER_ACCESS_TOKEN : ACCESS_TOKEN);
                    // The session header is skipped when there is no session or its token is
                    // empty, as before login.
                    if (userSessionInfo != null && !StringUtils.isNullOrEmpty(userSessionInfo.getSessionToken())) {
                        builder.addHeader("x-session-token", userSessionInfo.getSessionToken());
                    }
                }
                Request newRequest = builder.build();
                return chain.proceed(newRequest);
            }
        };

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Interceptors run in the order they are added, so the logger sees the request before
        // headerInterceptor adds the token headers.
        builder.addInterceptor(interceptor);
        builder.addInterceptor(headerInterceptor);
        // Redirect responses are handed back to the caller instead of being followed.
        builder.followRedirects(false);
        return builder;
    }

    public static OkHttpClient.Builder getBuilderNoSession() {
        return createBuilder(false);
    }

    /**
     * Same chain as getBuilder(boolean) but without the session token header, for calls that must
     * not carry the user's session.
     */
    private static OkHttpClient.Builder createBuilder(boolean useSpeechServerToken) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                logSanitizedBody(message);
            }
        });

        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        Interceptor headerInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request originalRequest = chain.request();
                Request.Builder builder = originalRequest.newBuilder();
                builder.addHeader("Connection", "close");
                builder.addHeader("User-Agent", getUserAgent());

                if (GlobalContext.get(GlobalContext.PREFS) != null) {
                    builder.addHeader("x-access-token", useSpeechServerToken ? SPEECH_SERVER_ACCESS_TOKEN : ACCESS_TOKEN);
                }
                Request newRequest = builder.build();
                return chain.proceed(newRequest);
            }
        };

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(interceptor);
        builder.addInterceptor(headerInterceptor);
        builder.followRedirects(false);
        return builder;
    }

    private static String getUserAgent() {
        // Underscores are replaced before the environment suffix is added. A store type of
        // "play_store" gives "elsa-play-store", and in a non-PROD mode named STAGING the result
        // becomes "elsa-play-store_staging/6.0.9", with the version always the fixed literal.
        String userAgent = ("elsa_" + AppConfig.APP_STORE_TYPE.getStoreType()).replace("_", "-");
        StringBuilder userAgentstringBuilder = new StringBuilder();
        userAgentstringBuilder.append(userAgent);
        if(AppConfig.APP_ENV_MODE != AppEnvMode.PROD) {
            userAgentstringBuilder.append("_");
            userAgentstringBuilder.append(AppConfig.APP_ENV_MODE.toString().toLowerCase(Locale.ROOT));
        }
        userAgentstringBuilder.append("/");
        userAgentstringBuilder.append("6.0.9");
        return userAgentstringBuilder.toString();
    }

    // Log request/response body without sensitive data. Used user account creation and login cases.
    private static void logSanitizedBody(String message) {
        // Each logged message is first tried as registration JSON. When that yields an
        // AccountRegBody, its password and Facebook token are nulled and it is serialized again
        // before logging.
        Object accountReqObj = GsonFactory.fromJson(message, AccountRegBody.class);
        if(accountReqObj instanceof AccountRegBody){
            AccountRegBody accountRegBody = (AccountRegBody) accountReqObj;
            accountRegBody.setPassword(null);
            accountRegBody.setFacebookToken(null);
            FileLogger.INSTANCE.logV(GsonFactory.get().toJson(accountRegBody));
            return;
        }

        // Otherwise a login body is scrubbed the same way, and a message that parses as neither is
        // logged unchanged.
        Object loginReqObj = GsonFactory.fromJson(message, LoginBody.class);
        if(loginReqObj instanceof LoginBody){
            LoginBody loginBody = (LoginBody) loginReqObj;
            loginBody.setPassword(null);
            loginBody.setFacebookToken(null);
            FileLogger.INSTANCE.logV(GsonFactory.get().toJson(loginBody));
            return;
        }

        FileLogger.INSTANCE.logV(message);
    }

    public static OkHttpClient.Builder getBuilderNoSession(int timeout) {
        OkHttpClient.Builder builder = createBuilder(false);
        // The timeout argument is in seconds and applies to all three timeouts: 30 becomes 30000
        // ms. The int product overflows above 2147483 seconds.
        timeout = timeout * 1000;
        builder.readTimeout(timeout, TimeUnit.MILLISECONDS);
        builder.connectTimeout(timeout, TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeout, TimeUnit.MILLISECONDS);
        return builder;
    }

    public static OkHttpClient.Builder getBuilder(int timeout) {
        return createTimeoutBuilder(false, timeout);
    }

    private static OkHttpClient.Builder createTimeoutBuilder(boolean useSpeechServerToken, int timeout) {
        // Starts from the session-aware builder, so clients with a timeout still send the session
        // token.
        OkHttpClient.Builder builder = getBuilder(useSpeechServerToken);
        timeout = timeout * 1000;
        builder.readTimeout(timeout, TimeUnit.MILLISECONDS);
        builder.connectTimeout(timeout, TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeout, TimeUnit.MILLISECONDS);
        return builder;
    }
}
