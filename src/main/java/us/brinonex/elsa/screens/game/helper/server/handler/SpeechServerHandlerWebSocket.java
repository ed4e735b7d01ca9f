/*
 * Streams recorded speech to a speech server over one OkHttp WebSocket and turns the server's JSON
 * text messages into calls on GameScreenHelper. fetchStreamId records the current stream key,
 * number and details, then either sends "ELSA:start_stream" at once or connects and sends it when
 * "ELSA:wsConnect" arrives. The server's stream id is then stored per key. forwardPacket stores
 * each audio packet, encodes it to Opus or FLAC where possible and sends it as binary. ACKs are
 * timed against the send times to estimate upload speed. Decoding results, errors and failures are
 * posted to the UI thread. The socket, current key and per-stream maps are shared by the listener
 * callbacks and the public methods.
 */
package us.brinonex.elsa.screens.game.helper.server.handler;

import android.os.Handler;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import top.oply.opuslib.OpusTool;

import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.api.speech.server.model.post.StreamDetailsBody;
import us.brinonex.elsa.api.speech.server.model.post.websocket.LastPacketInfo;
import us.brinonex.elsa.api.speech.server.model.post.websocket.StartStreamBody;
import us.brinonex.elsa.api.speech.server.model.post.websocket.StartStreamData;
import us.brinonex.elsa.api.speech.server.model.receiver.Websocket.PacketAckMessage;
import us.brinonex.elsa.api.speech.server.model.receiver.Websocket.SpeechResult;
import us.brinonex.elsa.api.speech.server.model.receiver.Websocket.StartStreamASRResult;
import us.brinonex.elsa.api.speech.server.model.receiver.Websocket.StartStreamResult;
import us.brinonex.elsa.api.speech.server.model.receiver.Websocket.WebSocketMessage;
import us.brinonex.elsa.config.AppConfig;
import us.brinonex.elsa.config.AppDirectoryPath;
import us.brinonex.elsa.config.ServerConnectionConfig;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.retrofit.RetrofitUtils;
import us.brinonex.elsa.screens.game.helper.GameScreenHelper;
import us.brinonex.elsa.screens.game.helper.GameSummaryTracker;
import us.brinonex.elsa.screens.game.helper.UIHelper;
import us.brinonex.elsa.sound.SamplingRateInHz;
import us.brinonex.elsa.sound.flac.encoder.FLAC_FileEncoder;
import us.brinonex.elsa.user.UserSessionInfo;
import us.brinonex.elsa.utils.FileUtils;
import us.brinonex.elsa.utils.StringUtils;

public class SpeechServerHandlerWebSocket implements SpeechServerHandler {

    private WebSocket webSocket;
    private final GameScreenHelper gameScreenHelper;
    private final UIHelper uiHelper;
    /**
     * Empty when no stream is active; closeSocket resets it along with streamDetails.
     */
    private String currentStreamKey = "";
    private StreamDetailsBody streamDetails;
    private int currentStreamNumber = 0;
    /**
     * Keyed by stream key: true once "ELSA:start_stream" has been sent for that key. sendPacket
     * refuses to send audio for keys without it.
     */
    private final Map<String, Boolean> streamStartedMap = new HashMap<>();
    private final Map<String, StreamInitInfo> streamInfoMap = new HashMap<>();
    /**
     * Packet id to the file most recently sent or queued for it. After encoding, the entry points
     * at the encoded file, so ACK timing and getPacketType see the format actually sent.
     */
    private final Map<Integer, File> packetFiles = new HashMap<>();
    private final Map<Integer, Long> packetSendTimes = new HashMap<>();
    /**
     * Ensures the "ELSA:last_packet" control message goes out at most once per stream;
     * fetchStreamId resets it.
     */
    private boolean lastPacketSent = false;
    private final List<Double> uploadSpeeds = new ArrayList<>();
    private String encoderDirectory;
    /**
     * Read once at construction from remote config, and false when no remote config is registered.
     */
    private final boolean opusEncodingEnabled;
    /**
     * Set when fetchStreamId sends start_stream on an open socket. connect resets it so that the
     * next "ELSA:wsConnect" sends start_stream.
     */
    private boolean startStreamSent = false;
    private final JsonObject speechServerParams;
    private String asrResultSentence;
    /**
     * Created on the constructing thread, so delayed reconnects run on that thread's looper.
     */
    private Handler handler;

    public SpeechServerHandlerWebSocket(GameScreenHelper gameScreenHelper, GameSummaryTracker gameSummaryTracker, UIHelper uiHelper) {
        this.gameScreenHelper = gameScreenHelper;
        this.uiHelper = uiHelper;

        if (GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG) != null) {
            opusEncodingEnabled = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG).getBoolean("flag_opus_encoding");
        } else {
            opusEncodingEnabled = false;
        }

        handler = new Handler();
        // The params must exist before connect, because every start_stream body includes them.
        speechServerParams = loadParams();
        connect();
    }

    /**
     * cancel drops the connection at once instead of closing it gracefully. Clearing streamDetails
     * makes the message handler ignore stream messages until fetchStreamId sets new details.
     */
    private void closeSocket() {
        if (webSocket != null) {
            webSocket.cancel();
            webSocket = null;
            streamDetails = null;
            currentStreamKey = "";
        }
    }

    /**
     * Drops the current socket now and opens a new one after delay milliseconds on the handler's
     * thread; server_closing uses 100 ms and an immediate stop uses 200 ms.
     */
    private void reconnect(long delay) {
        closeSocket();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connect();
            }
        }, delay);
    }

    private final class SocketEventListener extends WebSocketListener {

        @Override
        public void onMessage(WebSocket ws, ByteString webSocketMessage) {

        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            // Ignores text that arrives after the socket has been cancelled or has failed.
            if (webSocket == null) return;
            final Gson gson = GsonFactory.get();
            WebSocketMessage webSocketMessage = gson.fromJson(text, WebSocketMessage.class);
            String type = webSocketMessage == null ? "" : webSocketMessage.getType();
            if (StringUtils.isNullOrEmpty(type)) return;
            final SpeechResult speechResult;
            // Handled before the streamDetails check, so the client reconnects even when no stream
            // is active.
            if (type.equals("ELSA:server_closing")) {
                reconnect(100);
                return;
            }
            if (streamDetails == null) return;
            switch (type) {
                case "ELSA:wsConnect": {
                    // Sends start_stream only if fetchStreamId has not already sent it on an open
                    // socket, and marks the current key as started.
                    if (!startStreamSent) {
                        StartStreamBody startStreamBody = new StartStreamBody("ELSA:start_stream",
                                new StartStreamData(streamDetails.getStreamType(), streamDetails.getStreamInfo(), SamplingRateInHz.DEFAULT_SAMPLING_RATE_16KHZ, speechServerParams));
                        if (webSocket != null) {
                            webSocket.send(gson.toJson(startStreamBody));
                            streamStartedMap.put(currentStreamKey, true);
                        }
                    }
                    break;
                }
                case "ELSA:start_stream_result": {
                    StartStreamResult result = gson.fromJson(text, StartStreamResult.class);
                    if (result != null && result.getData() != null && !StringUtils.isNullOrEmpty(result.getData().getStreamId())) {
                        // A second result for a key that already has an id is ignored. This
                        // includes a resumed stream, whose stored info fetchStreamId keeps.
                        if (hasStreamId(currentStreamKey)) return;
                        streamInfoMap.put(currentStreamKey, new StreamInitInfo(result.getData().getStreamId(), "", new StreamServerInfo(result.getData().getServerRegion(), result.getData().getServerHostname())));
                        // If the user stopped before the id arrived, packet 0 is re-sent through
                        // forwardPacket as the last packet. That sends "ELSA:last_packet" first,
                        // unless it was already sent.
                        if (gameScreenHelper.isUserStoppedRecording(currentStreamNumber) && !packetFiles.isEmpty()) {
                            File packet = packetFiles.get(0);
                            forwardPacket(currentStreamKey, 0, packet, true);
                        }
                    } else {
                        // A result without a stream id ends the recording as failed and drops the
                        // socket; the next fetchStreamId or activity resume reconnects.
                        gameScreenHelper.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gameScreenHelper.stopRecording(true, true);
                            }
                        });
                        closeSocket();
                    }
                    break;
                }
                case "ELSA:ready": {
                    if (!hasStreamId(currentStreamKey)) return;
                    break;
                }
                case "ELSA:audioACK": {
                    if (!hasStreamId(currentStreamKey)) return;
                    if (gameScreenHelper.isStreamFinished(currentStreamNumber)) return;
                    PacketAckMessage packetAckMessage = gson.fromJson(text, PacketAckMessage.class);
                    if (packetAckMessage == null || packetAckMessage.getData() == null) {
                        return;
                    }
                    int index = packetAckMessage.getData().getIndex();
                    // Both values use -1 to mean unknown. For example, a 4096-byte packet
                    // acknowledged 500 ms after sending gives (4096/1024)/(0.5)*8 = 64.0, rounded
                    // to two decimals through the *100, round and /100 steps.
                    long startTime = packetSendTimes.containsKey(index) ? packetSendTimes.get(index) : -1;
                    double packetSizeKB = packetFiles.containsKey(index) ? (double) packetFiles.get(index).length() : -1;
                    if (startTime != -1 && packetSizeKB != -1) {
                        long endTime = System.currentTimeMillis();
                        long totalTimeMS = endTime - startTime;
                        double uploadSpeed = Math.round(((packetSizeKB / 1024) / (totalTimeMS / 1000.0) * 8) * 100) / 100.0;    //kbps
                        // A zero elapsed time makes the division infinite, so such samples and any
                        // NaN are left out of the average.
                        if (totalTimeMS > 0 && !Double.isInfinite(uploadSpeed) && !Double.isNaN(uploadSpeed)) {
                            uploadSpeeds.add(uploadSpeed);
                        }
                    }
                    break;
                }
                case "ELSA:decoding_result": {
                    if (!hasStreamId(currentStreamKey)) return;
                    if (gameScreenHelper.isStreamFinished(currentStreamNumber)) return;
                    speechResult = gson.fromJson(text, SpeechResult.class);
                    // Attaches the latest ASR sentence to the result. A last processed index of 0
                    // is reported as -1.
                    if (speechResult != null && speechResult.getRecorderResult() != null && !StringUtils.isNullOrEmpty(asrResultSentence)) {
                        speechResult.getRecorderResult().setAsrResultSentence(asrResultSentence);
                        if (speechResult.getRecorderResult().getLastPacketIndexProcessed() == 0) {
                            speechResult.getRecorderResult().setLastPacketIndexProcessed(-1);
                        }
                    }
                    gameScreenHelper.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (speechResult != null && speechResult.getRecorderResult() != null) {
                                // Checked again on the UI thread, because the stream may have
                                // finished between posting and running.
                                if (gameScreenHelper.isStreamFinished(currentStreamNumber)) return;
                                gameScreenHelper.stopRecording(true, false);
                                gameScreenHelper.pauseAndCheckStreamResults(speechResult.getRecorderResult(), currentStreamNumber);
                            } else {
                                gameScreenHelper.stopRecording(true, true);
                            }
                        }
                    });
                    break;
                }
                case "ELSA:error": {
                    if (!hasStreamId(currentStreamKey)) return;
                    gameScreenHelper.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gameScreenHelper.onStreamFailed(false);
                        }
                    });
                    break;
                }
                case "ELSA:asr_result": {
                    StartStreamASRResult result = gson.fromJson(text, StartStreamASRResult.class);
                    // Only the first hypothesis is kept. Partial and final ASR results overwrite
                    // the same field, so the newest one wins.
                    if (result != null && !result.getData().isEmpty()) {
                        asrResultSentence = result.getData().get(0);
                    }
                    break;
                }
                case "ELSA:partial_asr_result": {
                    StartStreamASRResult result = gson.fromJson(text, StartStreamASRResult.class);
                    if (result != null && !result.getData().isEmpty()) {
                        asrResultSentence = result.getData().get(0);
                    }
                    break;
                }
                default: {
                }
            }
        }

        @Override
        public void onOpen(WebSocket ws, Response response) {
            // connect already stored the socket; it is stored again here once the handshake
            // succeeds.
            webSocket = ws;
            if (GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) != null) {
                GlobalContext.get(GlobalContext.ANALYTICS_TRACKER).recordEvent(AnalyticsEvent.WEBSCOKET_CONNECTED);
            }
        }

        @Override
        public void onFailure(WebSocket ws, Throwable e, Response response) {
            String error = StringUtils.isNullOrEmpty(e.getMessage()) ? "" : e.getMessage();
            if(webSocket != null) webSocket = null;
            // Failures whose message contains "closed" are not reported to the user; the socket
            // reference is cleared in every case.
            if(!error.contains("closed")) handleError(e);
            if (GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) != null) {
                GlobalContext.get(GlobalContext.ANALYTICS_TRACKER).recordEvent(AnalyticsEvent.WEBSCOCKET_DISCONNECTED);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
        }

        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            webSocket = null;
            if (GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) != null) {
                GlobalContext.get(GlobalContext.ANALYTICS_TRACKER).recordEvent(AnalyticsEvent.WEBSCOCKET_DISCONNECTED);
            }
        }
    }

    /**
     * Picks the payload in this order: an existing .opus file sent as is, a WAV file encoded to
     * Opus when that is enabled, a FLAC encoding, and finally the raw file. Audio is sent only for
     * a started stream that is not finished.
     */
    private void sendPacket(String streamKey, int packetId, File packetFile) {
        if (webSocket == null || packetFile == null) return;
        if (!isStreamStarted(streamKey) || gameScreenHelper.isStreamFinished(currentStreamNumber)) return;
        // Output files are named by packet id inside the encoder directory that fetchStreamId
        // sets, so fetchStreamId must run before any packet is sent.
        File wsPacketFile = FileUtils.createNewFile(encoderDirectory, packetId + ".opus");
        File flacFile = FileUtils.createNewFile(encoderDirectory, packetId + ".flac");
        boolean fullEncode = false;
        boolean flacEncodeSuccess = false;
        if (opusEncodingEnabled) {
            if (packetFile.getAbsolutePath().contains(".opus")) {
                //Use the same packetFile as no encoding is required
                wsPacketFile = packetFile;
                fullEncode = true;
            } else if (FileUtils.isWAVFile(packetFile)) {
                try {
                    final OpusTool opusTool = new OpusTool();
                    opusTool.encode(packetFile.getAbsolutePath(), wsPacketFile.getAbsolutePath(), null);
                    // Opus output counts as a success only when the encoded file holds more than
                    // one byte; native-library and runtime failures leave fullEncode false, so
                    // FLAC is tried instead.
                    fullEncode = wsPacketFile.length() > 1;
                } catch (UnsatisfiedLinkError e) {
                    e.getLocalizedMessage();
                } catch (RuntimeException e) {
                    e.getLocalizedMessage();
                }
                if (fullEncode) {
                    packetFiles.put(packetId, wsPacketFile);
                }
            }
        }
        // FLAC is the fallback whenever Opus was not produced. A file already named .opus is never
        // FLAC-encoded, even with Opus disabled; it is then sent raw.
        if (!fullEncode && !packetFile.getAbsolutePath().contains(".opus")) {
            FLAC_FileEncoder flacFileEncoder = new FLAC_FileEncoder();
            FLAC_FileEncoder.Status status = flacFileEncoder.encode(packetFile, flacFile);
            if (status == FLAC_FileEncoder.Status.FULL_ENCODE) {
                flacEncodeSuccess = true;
            }
            if (flacEncodeSuccess) {
                packetFiles.put(packetId, flacFile);
            }
        }
        File packetToSend = fullEncode ? wsPacketFile : flacEncodeSuccess ? flacFile : packetFile;
        try {
            byte[] packetData = org.apache.commons.io.FileUtils.readFileToByteArray(packetToSend);
            if (webSocket != null) {
                webSocket.send(ByteString.of(packetData));
                // The send time is recorded only after a successful send call, keyed by packet id,
                // for the matching audioACK.
                packetSendTimes.put(packetId, System.currentTimeMillis());
            }
        } catch (IOException e) {
        }
    }

    @Override
    public void onStop(boolean immediately) {
        // An immediate stop abandons the server stream by dropping the socket and reconnecting 200
        // ms later; a normal stop keeps the connection.
        if (immediately) {
            reconnect(200);
        }
    }

    private void handleError(final Throwable errorMsg) {
        gameScreenHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Read before stopRecording, so the recorder error is shown only if a stream was
                // in progress when the failure arrived.
                boolean isUserRecording = gameScreenHelper.isStreamInProgress();
                gameScreenHelper.stopRecording(true, true);
                gameScreenHelper.onStreamFailed(true);
                if (isUserRecording) {
                    RetrofitUtils.showRecorderError(gameScreenHelper, uiHelper.getRecordButtonView(), null, errorMsg, SpeechServerConnectionMode.WEBSOCKET, isUserRecording, getStreamId(currentStreamKey));
                }
            }
        });
    }

    @Override
    public StreamInitInfo getStreamInfo(String streamKey) {
        return streamInfoMap.get(streamKey) != null ? streamInfoMap.get(streamKey) : null;
    }

    @Override
    public void onActivityResume() {
        // Reconnects after onActivityStop or a failure cleared the socket.
        if (webSocket == null) {
            connect();
        }
    }

    private boolean hasStreamId(String streamKey) {
        return streamInfoMap.get(streamKey) != null && !StringUtils.isNullOrEmpty(streamInfoMap.get(streamKey).getStreamId());
    }

    @Override
    public void onActivityStop() {
        closeSocket();
    }

    @Override
    public SpeechServerConnectionMode getMode() {
        return SpeechServerConnectionMode.WEBSOCKET;
    }

    @Override
    public boolean isStreamStarted(String streamKey) {
        // A missing key counts as not started, which also avoids unboxing a null Boolean.
        return streamStartedMap.containsKey(streamKey) && streamStartedMap.get(streamKey);
    }

    @Override
    public String getStreamId(String streamKey) {
        return streamInfoMap.get(streamKey) != null ? streamInfoMap.get(streamKey).getStreamId() : null;
    }

    @Override
    public int getAverageUploadSpeed() {
        // Returns -1 when no ACK produced a speed. Otherwise the float mean is truncated, so
        // samples of 64.0 and 31.5 give 47.75 and the result is 47.
        if (uploadSpeeds.isEmpty()) return -1;
        float sum = 0;
        for (double uploadSpeed : uploadSpeeds) {
            sum += uploadSpeed;
        }
        return (int) (sum / uploadSpeeds.size());
    }

    @Override
    public void fetchStreamId(String streamKey, int streamNumber, final StreamDetailsBody streamDetails, final boolean isResume) {
        this.streamDetails = streamDetails;
        currentStreamKey = streamKey;
        currentStreamNumber = streamNumber;
        encoderDirectory = FileUtils.getDirectoryFile(AppDirectoryPath.FLAC_ENCODER_DIRECTORY, true).getAbsolutePath();
        // Timing, speed samples and started flags always reset. On resume, packet files and stream
        // ids are kept, so the existing stream id is reused and packet 0 stays available.
        packetSendTimes.clear();
        uploadSpeeds.clear();
        streamStartedMap.clear();
        lastPacketSent = false;
        if (!isResume) {
            packetFiles.clear();
            streamInfoMap.clear();
        }
        if (webSocket == null) {
            // A resumed stream starts with the sentence stored in its stream info. A new stream
            // starts with an empty sentence, which the decoding result handler does not attach.
            asrResultSentence = isResume ? streamDetails.getStreamInfo().getSentence() : "";
            connect();
        } else {
            // With an open socket, start_stream goes out immediately. startStreamSent stops a
            // later wsConnect on this socket from sending it again.
            StartStreamBody startStreamBody = new StartStreamBody("ELSA:start_stream",
                    new StartStreamData(streamDetails.getStreamType(), streamDetails.getStreamInfo(), SamplingRateInHz.DEFAULT_SAMPLING_RATE_16KHZ, speechServerParams));
            asrResultSentence = isResume ? streamDetails.getStreamInfo().getSentence() : "";
            webSocket.send(GsonFactory.get().toJson(startStreamBody));
            streamStartedMap.put(streamKey, true);
            startStreamSent = true;
        }
    }

    @Override
    public void forwardPacket(String streamKey, int packetId, File packetFile, boolean lastPacket) {
        // Stored even when disconnected, so start_stream_result can later re-send packet 0.
        packetFiles.put(packetId, packetFile);
        if (webSocket == null) return;
        // "ELSA:last_packet" is sent before the final audio packet, only once per stream and only
        // after start_stream.
        if (lastPacket && !lastPacketSent && isStreamStarted(streamKey)) {
            lastPacketSent = true;
            LastPacketInfo lastPacketInfo = new LastPacketInfo("ELSA:last_packet");
            webSocket.send(GsonFactory.get().toJson(lastPacketInfo));
        }
        sendPacket(streamKey, packetId, packetFile);
    }

    @Override
    public void forwardDummyPacket(String streamKey, int streamNumber) {

    }

    @Override
    public boolean isStreamInProgress() {
        return false;
    }

    @Override
    public String getPacketType() {
        // Reports the format of the first matching entry in HashMap iteration order, which is not
        // packet order. The check is a substring test on the path, and "" is returned when nothing
        // matches.
        if (packetFiles.isEmpty()) {
            return "";
        }
        for (Map.Entry<Integer, File> packet : packetFiles.entrySet()) {
            if (packet.getValue().getAbsolutePath().contains("opus")) {
                return "opus";
            } else if (packet.getValue().getAbsolutePath().contains("flac")) {
                return "flac";
            } else if (packet.getValue().getAbsolutePath().contains("wav")) {
                return "wav";
            }
        }
        return "";
    }

    /**
     * Reads the speech-server params JSON from remote config. A missing, empty or malformed value
     * falls back to an empty JSON object.
     */
    private JsonObject loadParams() {
        String params = "{}";
        FirebaseRemoteConfig firebaseRemoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        if (firebaseRemoteConfig != null) {
            params = firebaseRemoteConfig.getString("speechserver_params");
        }
        if (StringUtils.isNullOrEmpty(params)) {
            params = "{}";
        }
        try {
            return new Gson().fromJson(params, JsonObject.class);
        } catch (JsonSyntaxException e) {
            return new Gson().fromJson("{}", JsonObject.class);
        }
    }

    private void connect() {
        String url = AppConfig.APP_ENV_MODE.getWebSocketUrl();
        // When URL editing is enabled, a non-empty stored URL replaces the environment's WebSocket
        // URL.
        if (ServerConnectionConfig.isURLEditEnabled) {
            Preference preference = GlobalContext.get(GlobalContext.PREFS);
            if (preference != null) {
                String stagUrl = preference.getStagUrl("stag.socket.url");
                url = !StringUtils.isNullOrEmpty(stagUrl) ? stagUrl : url;
            }
        }
        Request request = new Request.Builder().url(url).build();
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request.Builder builder = chain.request().newBuilder();
                // Every handshake asks the server to close the connection and carries the session
                // token when a logged-in session exists.
                builder.addHeader("Connection", "close");
                if (GlobalContext.get(GlobalContext.PREFS) != null) {
                    UserSessionInfo userSessionInfo = GlobalContext.get(GlobalContext.PREFS).getUserSessionInfo();
                    if (userSessionInfo != null && !StringUtils.isNullOrEmpty(userSessionInfo.getSessionToken())) {
                        builder.addHeader("x-session-token", userSessionInfo.getSessionToken());
                    }
                }
                return chain.proceed(builder.build());
            }
        });
        // Each read and write may wait up to one minute before the socket fails.
        builder.readTimeout(1, TimeUnit.MINUTES);
        builder.writeTimeout(1, TimeUnit.MINUTES);
        OkHttpClient client = builder.build();
        webSocket = client.newWebSocket(request, new SocketEventListener());
        // Each connect builds a new client. Shutting down its dispatcher executor stops it from
        // taking new calls.
        client.dispatcher().executorService().shutdown();
        // Reset so that the "ELSA:wsConnect" on this new connection sends start_stream.
        startStreamSent = false;
    }

}
