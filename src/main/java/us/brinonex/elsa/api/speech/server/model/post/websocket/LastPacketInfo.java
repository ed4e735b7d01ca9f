package us.brinonex.elsa.api.speech.server.model.post.websocket;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Tells the server that the next audio frame is the stream's last one.
 */
public class LastPacketInfo {
    @Expose
    @SerializedName("type")
    private final String type;

    public LastPacketInfo(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
