package us.brinonex.elsa.api.speech.server.model.post;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * What a speech stream is opened with: the speech server token, the stream type (from the game
 * type) and the sentence details.
 */
public class StreamDetailsBody {
    @Expose
    @SerializedName("token")
    private final String token;

    @Expose
    @SerializedName("stream_type")
    private final String streamType;

    @Expose
    @SerializedName("stream_info")
    private final StreamInfoBody streamInfo;

    public StreamDetailsBody(String token, String streamType, StreamInfoBody streamInfo) {
        this.token = token;
        this.streamType = streamType;
        this.streamInfo = streamInfo;
    }

    public StreamInfoBody getStreamInfo() {
        return streamInfo;
    }

    public String getStreamType() {
        return streamType;
    }

    public String getToken() {
        return token;
    }
}
