/*
 * Model of one graded sound inside a phoneme, read from speech server JSON: its IPA index range,
 * its transcription in IPA and ARPAbet, an error type, a score type and a feedback list. The score
 * type is the only mutable field. getScoreType maps the stored string through
 * PhonemeScoreType.fromName on every call, getScoreTypeRaw returns the string as is, and
 * setScoreType replaces it.
 */
package us.brinonex.elsa.api.speech.server.model.receiver;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One sound inside a phoneme's IPA, with its own grade and feedback. The IPA indexes are positions
 * in the word's IPA transcription.
 */
public class PerPhoneme {
    /**
     * Boxed Integer, so an absent key stays null instead of 0; null-check before unboxing.
     */
    @SerializedName("start_index_ipa")
    private final Integer startIndexIPA;

    @SerializedName("end_index_ipa")
    private final Integer endIndexIPA;

    @SerializedName("trans")
    private final String trans;

    @SerializedName("trans_arpabet")
    private final String transArphabet;

    @SerializedName("error_type")
    private final String errorType;

    @SerializedName("score_type")
    private String scoreType;

    @SerializedName("feedback")
    private final List<Feedback> feedbackList;

    public PerPhoneme(Integer startIndexIPA, Integer endIndexIPA, String trans, String transArphabet,
                      String errorType, String scoreType, List<Feedback> feedbackList) {
        this.startIndexIPA = startIndexIPA;
        this.endIndexIPA = endIndexIPA;
        this.trans = trans;
        this.transArphabet = transArphabet;
        this.errorType = errorType;
        this.scoreType = scoreType;
        this.feedbackList = feedbackList;
    }

    public Integer getEndIndexIPA() {
        return endIndexIPA;
    }

    public String getErrorType() {
        return errorType;
    }

    public List<Feedback> getFeedbackList() {
        return feedbackList;
    }

    /**
     * Returns null for a null, empty or unknown string. For example, "almost_correct" or "warning"
     * gives WARNING, but "partial" gives null.
     */
    public PhonemeScoreType getScoreType() {
        return PhonemeScoreType.fromName(scoreType);
    }

    public String getScoreTypeRaw() {
        return scoreType;
    }

    public Integer getStartIndexIPA() {
        return startIndexIPA;
    }

    public String getTrans() {
        return trans;
    }

    public String getTransArphabet() {
        return transArphabet;
    }

    /**
     * Accepts any string, including ones fromName does not know, which getScoreType then reads
     * back as null.
     */
    public void setScoreType(String scoreType) {
        this.scoreType = scoreType;
    }
}
