/*
 * Builds Retrofit clients for the user server API. Each factory call resolves the base URL, pairs
 * an HTTP client from CommonServerConfig with a Gson converter, and returns a proxy of
 * UserServerClientInterface. The variants differ only in the client builder they use (with or
 * without a session, and the timeout value), and the mock variant also sets a shared callback
 * executor. The voucher URL is derived from the same resolved base URL.
 */
package us.brinonex.elsa.api.user.server.client;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import us.brinonex.elsa.api.CommonServerConfig;
import us.brinonex.elsa.config.AppConfig;
import us.brinonex.elsa.config.ServerConnectionConfig;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.utils.StringUtils;

public class UserServerClientConfig {

    /**
     * Every factory method calls this afresh, so an edited URL saved in preferences applies to
     * clients built after the edit.
     */
    private static String resolveUserServerUrl() {
        String serverUrl = AppConfig.APP_ENV_MODE.getUserServerUrl();

        // The environment URL is replaced only when URL editing is on and the preferences hold a
        // non-empty edited URL.
        if (ServerConnectionConfig.isURLEditEnabled) {
            // Check if the server URL is changed.
            Preference pref = GlobalContext.get(GlobalContext.PREFS);
            // The preferences may not be registered in the global context yet, and a null lookup
            // keeps the environment default.
            if (pref != null) {
                String editedUrl = pref.getStagUrl("stag.user.url");
                if (!StringUtils.isNullOrEmpty(editedUrl)) {
                    serverUrl = editedUrl;
                }
            }
        }

        return serverUrl;
    }

    /**
     * Passes a timeout value of 20 to the client builder, and the overload below lets callers
     * choose their own value.
     */
    public static UserServerClientInterface getUserServerInterface() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(resolveUserServerUrl())
                .client(CommonServerConfig.getBuilder(20).build())
                .addConverterFactory(GsonConverterFactory.create(GsonFactory.get()))
                .build();

        return retrofit.create(UserServerClientInterface.class);
    }

    public static UserServerClientInterface getUserServerInterface(int timeOut) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(resolveUserServerUrl())
                .client(CommonServerConfig.getBuilder(timeOut).build())
                .addConverterFactory(GsonConverterFactory.create(GsonFactory.get()))
                .build();

        return retrofit.create(UserServerClientInterface.class);
    }

    public static UserServerClientInterface getUserServerInterfaceNoSession() {
        // Same as the previous function but without a session.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(resolveUserServerUrl())
                .client(CommonServerConfig.getBuilderNoSession(20).build())
                .addConverterFactory(GsonConverterFactory.create(GsonFactory.get()))
                .build();

        return retrofit.create(UserServerClientInterface.class);
    }

    /**
     * Created once at class load and shared by every mock client. The daemon flag means its single
     * thread does not keep the JVM alive at exit.
     */
    private static final ExecutorService MOCK_CALLBACK_EXECUTOR =
            Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r);
                    thread.setDaemon(true);
                    return thread;
                }
            });

    /**
     * All calls share one single-thread daemon executor, and callbacks run on it rather than on
     * Retrofit's default callback executor.
     */
    public static UserServerClientInterface getMockUserServerInterface() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(resolveUserServerUrl())
                .client(CommonServerConfig.getBuilderNoSession().build())
                .addConverterFactory(GsonConverterFactory.create(GsonFactory.get()))
                .callbackExecutor(MOCK_CALLBACK_EXECUTOR)
                .build();
        return retrofit.create(UserServerClientInterface.class);
    }

    /**
     * Evaluated once when the class initialises, so later URL edits in preferences do not change
     * it. String.replace turns every "api/" into "voucher/"; for example, a base ending in "/api/"
     * ends in "/voucher/".
     */
    public static final String VOUCHER_PURCHASE_URL =
            resolveUserServerUrl().replace("api/", "voucher/");
}
