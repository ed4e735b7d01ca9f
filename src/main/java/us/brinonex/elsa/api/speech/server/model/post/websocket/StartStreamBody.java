/*
 * Immutable websocket message pairing a type string with its StartStreamData under the keys type
 * and data. Expose keeps both fields when Gson is limited to exposed fields.
 */
package us.brinonex.elsa.api.speech.server.model.post.websocket;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The message that opens a speech stream on the websocket.
 */
public class StartStreamBody {
    @Expose
    @SerializedName("type")
    private final String type;

    @Expose
    @SerializedName("data")
    private final StartStreamData data;

    public StartStreamBody(String type, StartStreamData data) {
        this.type = type;
        this.data = data;
    }

    public StartStreamData getData() {
        return data;
    }

    public String getType() {
        return type;
    }
}
