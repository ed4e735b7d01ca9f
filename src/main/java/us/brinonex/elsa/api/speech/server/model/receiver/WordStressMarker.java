/*
 * Describes the stress marker for one phone inside one word, decoded by Gson through
 * @SerializedName or built by one of four constructors. Every constructor chains into the
 * fifteen-argument one, passing null for any value it does not take and 0 for missing word
 * indices. Only decision and wordScoreType are non-final, and only decision has a setter.
 * getScoreType and getDecisionScoreType convert their raw strings on every call, so each result
 * follows the current field value.
 */
package us.brinonex.elsa.api.speech.server.model.receiver;

import com.google.gson.annotations.SerializedName;

public class WordStressMarker {

    /**
     * Null when built by the nine- or three-argument constructor.
     */
    @SerializedName("skill_id")
    private final String skillId;

    // A score between 0.0 (not-native/not-stressed) and 1.0 (native/stressed) for how stressed the phones were pronounced.
    @SerializedName("nativeness_score")
    private final Float nativenessScore;

    // User score between 0.0 (not-native/not-stressed) and 1.0 (native/stressed) for how stressed the phones were pronounced.
    @SerializedName("nativeness_score_user")
    private final Float nativenessScoreUser;

    /**
     * Set to 0 by the three-argument constructor, which takes no word bounds.
     */
    @SerializedName("word_start_index")
    private final int wordStartIndex;

    /**
     * Also 0 from the three-argument constructor, so wordStartIndex and wordEndIndex are then both
     * 0.
     */
    @SerializedName("word_end_index")
    private final int wordEndIndex;

    // Start index position (0-based) in the array of individual characters inside a word for the phone that should be stressed.
    @SerializedName("start_index")
    private final int startIndex;

    // End index position (0-based) in the array of individual characters inside a word for the phone that should be stressed.
    @SerializedName("end_index")
    private final int endIndex;

    // Score type of the target phones of the word.
    @SerializedName("score_type")
    private final String scoreType;

    // Word written form
    @SerializedName("word")
    private final String word;

    // Phone written form
    @SerializedName("phone")
    private final String phone;

    // Written form of the character corresponding to the phone.
    @SerializedName("char")
    private final String chars;

    /**
     * Raw string; null unless the fourteen- or fifteen-argument constructor or JSON supplies it.
     */
    @SerializedName("prominence")
    private final String prominence;

    /**
     * Kept as a string, not a number, and null under the same conditions as prominence.
     */
    @SerializedName("duration")
    private final String duration;

    /**
     * Non-final so setDecision can replace it; getDecisionScoreType reads whatever value is
     * current.
     */
    @SerializedName("decision")
    private String decision;

    /**
     * Non-final but with no setter, so only the fifteen-argument constructor or Gson fills it.
     * Every other constructor leaves it null.
     */
    @SerializedName("word_score_type")
    private String wordScoreType;

    /**
     * Leaves skillId, both nativeness scores, prominence, duration and wordScoreType null.
     */
    public WordStressMarker(int wordStartIndex,
                            int wordEndIndex,
                            int startIndex,
                            int endIndex,
                            String decision,
                            String scoreType,
                            String word,
                            String phone,
                            String chars) {
        this(null, null, null, wordStartIndex, wordEndIndex, startIndex, endIndex, decision, scoreType, word, phone, chars, null, null, null);
    }

    /**
     * For new WordStressMarker("d", 2, 4), startIndex is 2, endIndex is 4, both word indices are
     * 0, and every string and score except decision is null.
     */
    public WordStressMarker(String decision, int startIndex, int endIndex) {
        this(null, null, null, 0, 0, startIndex, endIndex, decision, null, null, null, null, null, null, null);
    }

    /**
     * Passes null for wordScoreType; otherwise identical to the fifteen-argument form.
     */
    public WordStressMarker(String skillId,
                            Float nativenessScore,
                            Float nativenessScoreUser,
                            int wordStartIndex,
                            int wordEndIndex,
                            int startIndex,
                            int endIndex,
                            String decision,
                            String scoreType,
                            String word,
                            String phone,
                            String chars,
                            String prominence,
                            String duration) {
        this(skillId, nativenessScore, nativenessScoreUser, wordStartIndex, wordEndIndex, startIndex, endIndex, decision, scoreType, word, phone, chars, prominence, duration, null);
    }

    /**
     * Every other constructor ends here. The assignments can run in any order, since none reads
     * another field.
     */
    public WordStressMarker(String skillId,
                            Float nativenessScore,
                            Float nativenessScoreUser,
                            int wordStartIndex,
                            int wordEndIndex,
                            int startIndex,
                            int endIndex,
                            String decision,
                            String scoreType,
                            String word,
                            String phone,
                            String chars,
                            String prominence,
                            String duration,
                            String wordScoreType) {
        this.skillId = skillId;
        this.nativenessScore = nativenessScore;
        this.nativenessScoreUser = nativenessScoreUser;
        this.wordStartIndex = wordStartIndex;
        this.wordEndIndex = wordEndIndex;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.scoreType = scoreType;
        this.word = word;
        this.phone = phone;
        this.chars = chars;
        this.prominence = prominence;
        this.duration = duration;
        this.decision = decision;
        this.wordScoreType = wordScoreType;
    }

    public String getChars() {
        return chars;
    }

    public String getDecision() {
        return decision;
    }

    /**
     * Converted again on each call, so the result reflects the latest setDecision.
     */
    public DecisionScoreType getDecisionScoreType() {
        return DecisionScoreType.Companion.fromDecision(decision);
    }

    public String getDuration() {
        return duration;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public Float getNativenessScore() {
        return nativenessScore;
    }

    public Float getNativenessScoreUser() {
        return nativenessScoreUser;
    }

    public String getPhone() {
        return phone;
    }

    public String getProminence() {
        return prominence;
    }

    /**
     * Returns null when scoreType is null or is not one of the three StressMarkerScoreType
     * strings. The raw scoreType string has no getter.
     */
    public StressMarkerScoreType getScoreType() {
        return StressMarkerScoreType.fromScore(scoreType);
    }

    public String getSkillId() {
        return skillId;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public String getWord() {
        return word;
    }

    public int getWordEndIndex() {
        return wordEndIndex;
    }

    /**
     * Returned raw, with no conversion, unlike scoreType.
     */
    public String getWordScoreType() {
        return wordScoreType;
    }

    public int getWordStartIndex() {
        return wordStartIndex;
    }

    /**
     * Changes what both getDecision and getDecisionScoreType return afterwards.
     */
    public void setDecision(String decision) {
        this.decision = decision;
    }
}
