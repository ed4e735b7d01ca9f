// Stands in for the app's backends (user server, generic server, content server, speech server
// REST and scoring websocket, cloud functions): one local MockWebServer on 127.0.0.1 whose
// dispatcher routes each area by path prefix to the dispatcher that does that area's work.
package stubserver;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import us.brinonex.elsa.config.ServerConnectionConfig;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.prefs.Preference;

public final class LocalServer {

    static final String USER = "/user/";
    static final String CONTENT = "/content/";
    static final String SPEECH = "/speech/";
    static final String FUNCTIONS = "/functions/";
    static final String GENERIC = "/generic/";
    static final String SOCKET = "/socket";

    private static final Logger MOCK_LOG = Logger.getLogger(MockWebServer.class.getName());
    private static MockWebServer server;
    private static TimeServer timeServer;
    private static volatile String baseUrl;

    private LocalServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(LocalServer::shutdown));
        System.out.println(url());
    }

    public static synchronized String start() throws IOException {
        return start(0);
    }

    public static synchronized String start(int port) throws IOException {
        // A second start returns the running server's URL, and the requested port is ignored.
        if (server != null) {
            return baseUrl;
        }
        MOCK_LOG.setLevel(Level.WARNING);
        Store store = new Store();
        MockWebServer mock = new MockWebServer();
        mock.setDispatcher(new Router(store));
        mock.start(InetAddress.getByName("127.0.0.1"), port);
        server = mock;
        timeServer = new TimeServer();
        baseUrl = "http://127.0.0.1:" + mock.getPort() + "/";
        // Seeding runs after baseUrl is set, and it fails start if custom_list_tags.json is
        // missing or malformed.
        seedFirestore();
        return baseUrl;
    }

    /** What the Firestore console holds beside the app's writes: the study-set categories. */
    private static void seedFirestore() throws IOException {
        java.io.File tags = new java.io.File(ContentDispatcher.locateData(), "custom_list_tags.json");
        for (JsonElement tag : JsonParser.parseString(new String(java.nio.file.Files.readAllBytes(tags.toPath()), StandardCharsets.UTF_8)).getAsJsonArray()) {
            com.google.firebase.firestore.FirebaseFirestore.getInstance().collection("custom_list_tags")
                    .document(str(tag.getAsJsonObject(), "tag_id")).set(GsonFactory.get().fromJson(tag, java.util.Map.class));
        }
    }

    public static String url() {
        return baseUrl;
    }

    public static synchronized void shutdown() {
        if (server == null) {
            return;
        }
        try {
            server.shutdown();
        } catch (IOException ignored) {
            // The sockets are closed either way.
        }
        server = null;
        timeServer.close();
        timeServer = null;
        baseUrl = null;
    }

    /**
     * Points the app's own URL-override setting at this server: each client's base URL ends with
     * "/" as Retrofit requires, and the websocket URL uses ws://.
     */
    public static void pointApp(Context context) throws IOException {
        String base = start();
        ServerConnectionConfig.isURLEditEnabled = true;
        Preference preference = GlobalContext.get(GlobalContext.PREFS);
        if (preference == null) {
            preference = new Preference(context.getApplicationContext());
        }
        preference.setStagURL("stag.user.url", base + USER.substring(1));
        preference.setStagURL("stag.content.url", base + CONTENT.substring(1));
        preference.setStagURL("stag.speech.url", base + SPEECH.substring(1));
        preference.setStagURL("stag.firestore.url", base + FUNCTIONS.substring(1));
        preference.setStagURL("stag.generic.url", base + GENERIC.substring(1));
        preference.setStagURL("stag.socket.url", "ws" + base.substring(4) + SOCKET.substring(1));
        preference.setStagURL("stag.ntp.url", timeServer.address());
    }

    private static final class Router extends Dispatcher {
        private final UserDispatcher user;
        private final ContentDispatcher content;
        private final SpeechDispatcher speech;
        private final FunctionsDispatcher functions;
        private final GenericDispatcher generic;
        private final Store store;

        Router(Store store) {
            this.store = store;
            user = new UserDispatcher(store);
            content = new ContentDispatcher();
            speech = new SpeechDispatcher();
            functions = new FunctionsDispatcher(store);
            generic = new GenericDispatcher(store);
        }

        @Override
        public MockResponse dispatch(RecordedRequest request) {
            String path = request.getRequestUrl().encodedPath();
            try {
                if (path.startsWith(CONTENT)) return content.dispatch(request, path.substring(CONTENT.length()));
                if (path.startsWith(SPEECH)) return speech.dispatch(request, path.substring(SPEECH.length()));
                // The user, functions and generic areas share the Store, so their requests run one
                // at a time under its lock. Content and speech requests do not take the lock.
                synchronized (store) {
                    if (path.startsWith(USER)) return user.dispatch(request, path.substring(USER.length()));
                    if (path.startsWith(FUNCTIONS)) return functions.dispatch(request, path.substring(FUNCTIONS.length()));
                    if (path.startsWith(GENERIC)) return generic.dispatch(request, path.substring(GENERIC.length()));
                }
                if (path.equals(SOCKET)) {
                    return new MockResponse().withWebSocketUpgrade(new SpeechSocket(request.getHeader("x-session-token")));
                }
                return message(404, "No such endpoint: " + request.getMethod() + " " + path);
            } catch (RuntimeException e) {
                return message(500, e.toString());
            }
        }
    }

    static MockResponse json(int code, Object body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body == null ? "" : GsonFactory.get().toJson(body));
    }

    static MockResponse empty(int code) {
        return new MockResponse().setResponseCode(code);
    }

    static MockResponse message(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        return json(code, o);
    }

    static MockResponse bytes(String contentType, byte[] data) {
        return new MockResponse().setResponseCode(200).setHeader("Content-Type", contentType)
                .setBody(new Buffer().write(data));
    }

    static JsonObject body(RecordedRequest request) {
        // The body is read from a clone, so the request body stays unread for a later parse of the
        // same request.
        String text = request.getBody().clone().readString(StandardCharsets.UTF_8);
        if (text.trim().isEmpty()) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static <T> T body(RecordedRequest request, Class<T> cls) {
        String text = request.getBody().clone().readString(StandardCharsets.UTF_8);
        return text.trim().isEmpty() ? null : GsonFactory.get().fromJson(text, cls);
    }

    static String query(RecordedRequest request, String name) {
        return request.getRequestUrl().queryParameter(name);
    }

    static String str(JsonObject o, String name) {
        return o != null && o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    static Float num(JsonObject o, String name) {
        return o != null && o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsFloat() : null;
    }
}
