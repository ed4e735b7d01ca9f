/*
 * Gson model of the websocket reply that starts a stream: a "type" string and a "data" object read
 * into StreamResultData. Neither field changes after construction.
 */
package us.brinonex.elsa.api.speech.server.model.receiver.Websocket;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StartStreamResult {

    @Expose
    @SerializedName("type")
    private final String type;

    @Expose
    @SerializedName("data")
    private final StreamResultData data;

    public StartStreamResult(String type, StreamResultData data) {
        this.type = type;
        this.data = data;
    }

    public StreamResultData getData() {
        return data;
    }

    public String getType() {
        return type;
    }
}
