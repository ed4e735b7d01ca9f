/*
 * Models the JSON body for a stream: the sentence, try count, transcript and user info, plus
 * optional targets, stress, intonation, pause reference, reference URL, partial recognition and
 * audio stream id. Each field goes under a snake_case key through @SerializedName and @Expose.
 * Three shorter constructors fill chosen fields and pass null for the rest into the full
 * eleven-argument constructor, which does every assignment. Only getSentence reads anything back.
 */
package us.brinonex.elsa.api.speech.server.model.post;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

import us.brinonex.elsa.api.speech.server.model.post.websocket.IntonationTargetInfo;
import us.brinonex.elsa.api.speech.server.model.receiver.TranscriptArpabet;

public class StreamInfoBody {
    @Expose
    @SerializedName("sentence")
    private final String sentence;

    @Expose
    @SerializedName("try_count")
    private final int tryCount;

    @Expose
    @SerializedName("transcript")
    private final List<TranscriptArpabet> transcript;

    @Expose
    @SerializedName("user_info")
    private final Map<String, String> userInfo;

    @Expose
    @SerializedName("pause_reference")
    private final Map<String, String> pauseReference;

    /**
     * Non-final, like targetStress and intonationTargetInfos, though no method here reassigns them
     * after construction.
     */
    @Expose
    @SerializedName("target")
    private List<List<Integer>> target;

    @Expose
    @SerializedName("target_stress")
    private List<List<Integer>> targetStress;

    @Expose
    @SerializedName("partial_recognition")
    private final String partialRecognition;

    @Expose
    @SerializedName("ref_url")
    private final String refURL;

    @Expose
    @SerializedName("target_intonation")
    private List<IntonationTargetInfo> intonationTargetInfos;

    @Expose
    @SerializedName("audio_stream_id")
    private final String audioStreamId;

    /**
     * Sets partialRecognition and audioStreamId and leaves targetStress, intonationTargetInfos and
     * pauseReference null. Gson leaves null fields out of its output unless serializeNulls is on,
     * so those keys are then absent.
     */
    public StreamInfoBody(String sentence, int tryCount, List<TranscriptArpabet> transcript,
                          Map<String, String> userInfo, List<List<Integer>> target,
                          String refURL, String partialRecognition, String audioStreamId) {
        this(sentence, tryCount, transcript, userInfo, target, null, refURL, null, null,
                partialRecognition, audioStreamId);
    }

    /**
     * Sets everything except partialRecognition and audioStreamId, which stay null.
     */
    public StreamInfoBody(String sentence, int tryCount, List<TranscriptArpabet> transcript,
                          Map<String, String> userInfo, List<List<Integer>> target,
                          List<List<Integer>> targetStress, String refURL,
                          List<IntonationTargetInfo> intonationTargetInfos,
                          Map<String, String> pauseReference) {
        this(sentence, tryCount, transcript, userInfo, target, targetStress, refURL,
                intonationTargetInfos, pauseReference, null, null);
    }

    /**
     * This is the only constructor that assigns fields and the others delegate here, so a new
     * field must be added in this one and given a null or a value in each delegating call.
     */
    public StreamInfoBody(String sentence, int tryCount, List<TranscriptArpabet> transcript,
                          Map<String, String> userInfo, List<List<Integer>> target,
                          List<List<Integer>> targetStress, String refURL,
                          List<IntonationTargetInfo> intonationTargetInfos,
                          Map<String, String> pauseReference, String partialRecognition,
                          String audioStreamId) {
        this.sentence = sentence;
        this.tryCount = tryCount;
        this.transcript = transcript;
        this.userInfo = userInfo;
        this.target = target;
        this.targetStress = targetStress;
        this.refURL = refURL;
        this.intonationTargetInfos = intonationTargetInfos;
        this.pauseReference = pauseReference;
        this.partialRecognition = partialRecognition;
        this.audioStreamId = audioStreamId;
    }

    /**
     * Same as the nine-argument form but without intonation targets: intonationTargetInfos,
     * partialRecognition and audioStreamId are null.
     */
    public StreamInfoBody(String sentence, int tryCount, List<TranscriptArpabet> transcript,
                          Map<String, String> userInfo, List<List<Integer>> target,
                          List<List<Integer>> targetStress, String refURL,
                          Map<String, String> pauseReference) {
        this(sentence, tryCount, transcript, userInfo, target, targetStress, refURL,
                null, pauseReference, null, null);
    }

    public String getSentence() {
        return sentence;
    }
}
