package us.brinonex.elsa.api.speech.server.model.receiver;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WordFeedbackResult {

    // Written form of the word.
    @Expose
    @SerializedName("word")
    private final String word;

    // Start index of the word object in the sentence.
    @Expose
    @SerializedName("start_index")
    private final int startIndex;

    // End index of the word object in the sentence.
    @Expose
    @SerializedName("end_index")
    private final int endIndex;

    // Start time of the word in the speech sample.
    @Expose
    @SerializedName("start_time")
    private final double startTime;

    // End time of the word in the speech sample.
    @Expose
    @SerializedName("end_time")
    private final double endTime;

    // ARPABET style transcription for the word.
    @Expose
    @SerializedName("trans_arpabet")
    private final String transArpabet;

    // A score between 0.0 (not-native) and 1.0 (native) for how native-like the word was pronounced.
    @Expose
    @SerializedName("nativeness_score")
    private final double nativenessScore;

    // A score between 0.0 (not-native) and 1.0 (native) for how native-like the word was pronounced.
    @Expose
    @SerializedName("nativeness_score_user")
    private final double nativenessScoreUser;

    // If the word is decoded and recognized or not
    @Expose
    @SerializedName("decoded")
    private final boolean decoded;

    // Signal to noise ratio of the word
    @Expose
    @SerializedName("snr")
    private final double snr;

    // Score type of the word speech.
    @Expose
    @SerializedName("score_type")
    private final String scoreType;

    /**
     * Null when the key is absent.
     */
    @Expose
    @SerializedName("feedback")
    private final List<Feedback> feedbackList;

    /**
     * Null, not empty, when the key is absent.
     */
    @Expose
    @SerializedName("alternative_transcriptions")
    private final List<String> alternativeTranscriptions;

    /**
     * Sent separately from the list and never checked against it; it may be true while the list is
     * null or empty.
     */
    @Expose
    @SerializedName("has_alternative_transcriptions")
    private final boolean hasAlternativeTranscriptions;

    /**
     * Null when the key is absent.
     */
    @Expose
    @SerializedName("linkage")
    private final WordLinkage linkage;

    /**
     * Parameter order follows field declaration order. Several adjacent doubles and ints can be
     * swapped without a compile error.
     */
    public WordFeedbackResult(String word,
                              int startIndex,
                              int endIndex,
                              double startTime,
                              double endTime,
                              String transArpabet,
                              double nativenessScore,
                              double nativenessScoreUser,
                              boolean decoded,
                              double snr,
                              String scoreType,
                              List<Feedback> feedbackList,
                              List<String> alternativeTranscriptions,
                              boolean hasAlternativeTranscriptions,
                              WordLinkage linkage) {
        this.word = word;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.startTime = startTime;
        this.endTime = endTime;
        this.transArpabet = transArpabet;
        this.nativenessScore = nativenessScore;
        this.nativenessScoreUser = nativenessScoreUser;
        this.decoded = decoded;
        this.snr = snr;
        this.scoreType = scoreType;
        this.feedbackList = feedbackList;
        this.alternativeTranscriptions = alternativeTranscriptions;
        this.hasAlternativeTranscriptions = hasAlternativeTranscriptions;
        this.linkage = linkage;
    }

    public List<String> getAlternativeTranscriptions() {
        return alternativeTranscriptions;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public double getEndTime() {
        return endTime;
    }

    public List<Feedback> getFeedbackList() {
        return feedbackList;
    }

    public WordLinkage getLinkage() {
        return linkage;
    }

    public double getNativenessScore() {
        return nativenessScore;
    }

    public double getNativenessScoreUser() {
        return nativenessScoreUser;
    }

    /**
     * Returned as the raw string; unlike SpeechRecorderResult, there is no fallback to a parsed
     * type.
     */
    public String getScoreType() {
        return scoreType;
    }

    public double getSnr() {
        return snr;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public double getStartTime() {
        return startTime;
    }

    public String getTransArpabet() {
        return transArpabet;
    }

    public String getWord() {
        return word;
    }

    /**
     * Returns the server's flag only, not whether getAlternativeTranscriptions is non-empty.
     */
    public boolean hasAlternativeTranscriptions() {
        return hasAlternativeTranscriptions;
    }

    public boolean isDecoded() {
        return decoded;
    }
}
