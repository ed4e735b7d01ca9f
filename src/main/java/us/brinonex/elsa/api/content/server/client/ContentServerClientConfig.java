/*
 * Creates Retrofit clients for the content server. The base URL comes from the environment mode,
 * replaced by a stored staging URL when URL editing is enabled. Most variants reuse
 * CommonServerConfig's session-aware client. One variant adds a network interceptor that wraps
 * each response body so reading it reports byte progress to a listener. getGenericInterface sets
 * no client of its own.
 */
package us.brinonex.elsa.api.content.server.client;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import us.brinonex.elsa.api.CommonServerConfig;
import us.brinonex.elsa.config.AppConfig;
import us.brinonex.elsa.config.ServerConnectionConfig;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.utils.StringUtils;

public class ContentServerClientConfig {

    /**
     * Receives the running byte count, the declared body length and whether the end of the stream
     * was reached.
     */
    public interface ProgressListener {
        void update(long bytesRead, long contentLength, boolean done);
    }

    /**
     * Wraps a response body so every read through source() is counted and reported, while the
     * length and media type pass through unchanged.
     */
    private static class ProgressResponseBody extends ResponseBody {

        private final ResponseBody responseBody;
        private final ProgressListener progressListener;
        private BufferedSource bufferedSource;

        public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
            this.responseBody = responseBody;
            this.progressListener = progressListener;
        }

        @Override
        public long contentLength() {
            return responseBody.contentLength();
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public BufferedSource source() {
            // The wrapped source is created once and cached, so repeated source() calls share one
            // stream and one running total.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(source(responseBody.source()));
            }
            return bufferedSource;
        }

        private Source source(Source source) {

            return new ForwardingSource(source) {
                // Running total for this source, starting at zero for each wrapped body.
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // read() returns the number of bytes read, or -1 if this source is exhausted.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    // Called on every read, including the final -1 read where done is true and the
                    // total stays unchanged. contentLength is -1 when the server sends no length,
                    // so the listener must handle that case.
                    progressListener.update(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            };
        }
    }

    private static String getContentServerUrl() {
        String contentServerBaseURL = AppConfig.APP_ENV_MODE.getContentServerUrl();
        // The override applies only when editing is enabled, preferences are loaded and the stored
        // "stag.content.url" is non-empty; otherwise the environment URL is kept.
        if (ServerConnectionConfig.isURLEditEnabled) {
            Preference pref = GlobalContext.get(GlobalContext.PREFS);
            if (pref != null) {
                String url = pref.getStagUrl("stag.content.url");
                if (!StringUtils.isNullOrEmpty(url)) {
                    contentServerBaseURL = url;
                }
            }
        }
        return contentServerBaseURL;
    }

    public static ContentServerClientInterface getContentServerInterface() {
        // Retrofit rejects a base URL that does not end in "/", which also applies to an edited
        // staging URL.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(getContentServerUrl())
                .client(CommonServerConfig.getBuilder().build())
                .addConverterFactory(GsonConverterFactory.create(GsonFactory.get()))
                .build();
        return retrofit.create(ContentServerClientInterface.class);
    }

    /**
     * The timeout is in seconds and is passed to CommonServerConfig.getBuilder(int), which keeps
     * the session header.
     */
    public static ContentServerClientInterface getContentServerInterfaceTimeOut(int timeout) {
        Retrofit retrofit = new Retrofit.Builder().baseUrl(getContentServerUrl())
                .client(CommonServerConfig.getBuilder(timeout).build())
                .addConverterFactory(GsonConverterFactory.create(GsonFactory.get()))
                .build();
        return retrofit.create(ContentServerClientInterface.class);
    }

    public static ContentServerClientInterface getGenericInterface() {
        // No client is set, so Retrofit uses a default OkHttpClient with no logger, no User-Agent
        // or token headers, and OkHttp's default redirect handling.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(getContentServerUrl())
                .addConverterFactory(GsonConverterFactory.create(GsonFactory.get()))
                .build();
        return retrofit.create(ContentServerClientInterface.class);
    }

    public static ContentServerClientInterface getContentServerInterface(final ProgressListener listener) {
        OkHttpClient.Builder builder = CommonServerConfig.getBuilder();
        // As a network interceptor it runs after the application interceptors from
        // CommonServerConfig and wraps each body returned from the network. The same listener
        // receives progress for every call made through this interface.
        builder.addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response originalResponse = chain.proceed(chain.request());
                return originalResponse.newBuilder()
                        .body(new ProgressResponseBody(originalResponse.body(), listener))
                        .build();
            }
        });

        Retrofit retrofit = new Retrofit.Builder().baseUrl(getContentServerUrl())
                .client(builder.build())
                .addConverterFactory(GsonConverterFactory.create(GsonFactory.get()))
                .build();
        return retrofit.create(ContentServerClientInterface.class);
    }
}
