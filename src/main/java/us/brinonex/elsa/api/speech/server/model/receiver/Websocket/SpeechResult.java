/*
 * Gson model of a websocket speech message, made of the JSON "type" string and a "data" object
 * parsed into a SpeechRecorderResult. Both fields are final and are set only through the
 * constructor or by Gson.
 */
package us.brinonex.elsa.api.speech.server.model.receiver.Websocket;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult;

public class SpeechResult {

    @Expose
    @SerializedName("type")
    private final String type;

    @Expose
    @SerializedName("data")
    private final SpeechRecorderResult recorderResult;

    public SpeechResult(String type, SpeechRecorderResult recorderResult) {
        this.type = type;
        this.recorderResult = recorderResult;
    }

    public SpeechRecorderResult getRecorderResult() {
        return recorderResult;
    }

    public String getType() {
        return type;
    }
}
