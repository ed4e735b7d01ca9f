package us.brinonex.elsa.api.speech.server.model.receiver.Websocket;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The envelope every websocket message shares; its type ("ELSA:…") says how to read the rest.
 */
public class WebSocketMessage {
    @Expose
    @SerializedName("type")
    private final String type;

    public WebSocketMessage(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
