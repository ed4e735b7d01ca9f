/*
 * Holds one scored phoneme segment read from a response by Gson: skill and nativeness scores,
 * error and transcription strings, timing, feedback, per-phoneme detail, and two pairs of start
 * and end indexes. The two shorter constructors fill the unused fields with null, 0 or -1 and
 * delegate to the eighteen-argument one. Only the score type and the four index fields can change
 * later through setters. getScoreType converts the stored string through PhonemeScoreType.fromName
 * on every call.
 */
package us.brinonex.elsa.api.speech.server.model.receiver;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Phoneme {
    @SerializedName("skill_id")
    private final String skillId;

    /**
     * Boxed Float so that a missing score stays null; the getters return it unchanged, so callers
     * must handle null.
     */
    @SerializedName("nativeness_score")
    private final Float nativenessScore;

    @SerializedName("nativeness_score_user")
    private final Float nativenessScoreUser;

    @SerializedName("score_type")
    private String scoreType;

    @SerializedName("start_index")
    private int startIndex;

    @SerializedName("end_index")
    private int endIndex;

    @SerializedName("relevance")
    private final int relevance;

    @SerializedName("error_type")
    private final String errorType;

    @SerializedName("text")
    private final String text;

    @SerializedName("error_type_arpabet")
    private final String errorTypeArpabet;

    @SerializedName("trans")
    private final String trans;

    @SerializedName("trans_arpabet")
    private final String transAlphabet;

    @SerializedName("start_time")
    private final double startTime;

    @SerializedName("end_time")
    private final double endTime;

    @SerializedName("feedback")
    private final List<Feedback> feedbackList;

    /**
     * Boxed so that an absent JSON value stays null. The getters report null as -1, the same value
     * the constructors use for no index.
     */
    @SerializedName("start_index_ipa")
    private Integer startIndexIPA;

    @SerializedName("end_index_ipa")
    private Integer endIndexIPA;

    @SerializedName("per_phoneme")
    private final List<PerPhoneme> perPhonemes;

    /**
     * Sets only the score type and indices; the times and IPA indices become -1, relevance becomes
     * 0, and every reference is null.
     */
    public Phoneme(String scoreType, int startIndex, int endIndex) {
        this(null, null, null, scoreType, startIndex, endIndex, 0, null, null, null, null, null, -1, -1, null,
                -1, -1, null);
    }

    /**
     * No constructor takes zero arguments, so Gson builds instances without calling any of these.
     * Fields missing from the JSON then hold 0 or null, not the -1 defaults used here.
     */
    public Phoneme(String skillId, Float nativenessScore, Float nativenessScoreUser, String scoreType,
                   int startIndex, int endIndex, int relevance, String errorType, String text,
                   String errorTypeArpabet, String trans, String transAlphabet, double startTime,
                   double endTime, List<Feedback> feedbackList, int startIndexIPA, int endIndexIPA,
                   List<PerPhoneme> perPhonemes) {
        this.skillId = skillId;
        this.nativenessScore = nativenessScore;
        this.nativenessScoreUser = nativenessScoreUser;
        this.scoreType = scoreType;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.relevance = relevance;
        this.errorType = errorType;
        this.text = text;
        this.errorTypeArpabet = errorTypeArpabet;
        this.trans = trans;
        this.transAlphabet = transAlphabet;
        this.startTime = startTime;
        this.endTime = endTime;
        this.feedbackList = feedbackList;
        this.startIndexIPA = startIndexIPA;
        this.endIndexIPA = endIndexIPA;
        this.perPhonemes = perPhonemes;
    }

    /**
     * Keeps the scores, feedback, IPA indices and per-phoneme data, but sets relevance to 0, the
     * times to -1, and the error and transcription strings to null.
     */
    public Phoneme(String skillId, Float nativenessScore, Float nativenessScoreUser, String scoreType,
                   int startIndex, int endIndex, List<Feedback> feedbackList, int startIndexIPA,
                   int endIndexIPA, List<PerPhoneme> perPhonemes) {
        this(skillId, nativenessScore, nativenessScoreUser, scoreType, startIndex, endIndex, 0, null,
                null, null, null, null, -1, -1, feedbackList, startIndexIPA, endIndexIPA, perPhonemes);
    }

    public int getEndIndex() {
        return endIndex;
    }

    public int getEndIndexIPA() {
        return endIndexIPA == null ? -1 : endIndexIPA;
    }

    public double getEndTime() {
        return endTime;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getErrorTypeArpabet() {
        return errorTypeArpabet;
    }

    public List<Feedback> getFeedbackList() {
        return feedbackList;
    }

    public Float getNativenessScore() {
        return nativenessScore;
    }

    public Float getNativenessScoreUser() {
        return nativenessScoreUser;
    }

    public List<PerPhoneme> getPerPhonemes() {
        return perPhonemes;
    }

    public int getRelevance() {
        return relevance;
    }

    /**
     * Parses scoreType afresh on each call, so a change made with setScoreType is seen at once.
     */
    public PhonemeScoreType getScoreType() {
        return PhonemeScoreType.fromName(scoreType);
    }

    public String getSkillId() {
        return skillId;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getStartIndexIPA() {
        return startIndexIPA == null ? -1 : startIndexIPA;
    }

    public double getStartTime() {
        return startTime;
    }

    public String getText() {
        return text;
    }

    public String getTrans() {
        return trans;
    }

    public String getTransAlphabet() {
        return transAlphabet;
    }

    /**
     * The index setters let callers move a range after parsing; no ordering between start and end
     * is enforced here.
     */
    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    /**
     * Accepts null, which getEndIndexIPA then reports as -1.
     */
    public void setEndIndexIPA(Integer endIndexIPA) {
        this.endIndexIPA = endIndexIPA;
    }

    public void setScoreType(String scoreType) {
        this.scoreType = scoreType;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public void setStartIndexIPA(Integer startIndexIPA) {
        this.startIndexIPA = startIndexIPA;
    }
}
