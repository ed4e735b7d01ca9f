/*
 * Immutable payload of the start-stream message: the stream type, the sentence details, the sample
 * rate and a free-form JsonObject of parameters. Each field carries Expose and is written under
 * its snake_case key.
 */
package us.brinonex.elsa.api.speech.server.model.post.websocket;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import us.brinonex.elsa.api.speech.server.model.post.StreamInfoBody;

/**
 * The stream to open: its type, the sentence details, the audio sample rate in Hz and the tuning
 * parameters (remote speechserver_params).
 */
public class StartStreamData {
    @Expose
    @SerializedName("stream_type")
    private final String streamType;

    @Expose
    @SerializedName("stream_info")
    private final StreamInfoBody streamInfo;

    /**
     * A plain int in Hz; for example 16000 is written as "sample_rate": 16000, and no range check
     * is done.
     */
    @Expose
    @SerializedName("sample_rate")
    private final int sampleRate;

    /**
     * Passed through as a Gson tree, so every key it holds is written verbatim inside params.
     */
    @Expose
    @SerializedName("params")
    private final JsonObject params;

    public StartStreamData(String streamType, StreamInfoBody streamInfo, int sampleRate, JsonObject params) {
        this.streamType = streamType;
        this.streamInfo = streamInfo;
        this.sampleRate = sampleRate;
        this.params = params;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public StreamInfoBody getStreamInfo() {
        return streamInfo;
    }

    public String getStreamType() {
        return streamType;
    }
}
