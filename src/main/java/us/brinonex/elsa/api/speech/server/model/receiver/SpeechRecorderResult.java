/*
 * Holds one speech-scoring result, either decoded by Gson from the snake_case JSON keys named in
 * the @SerializedName annotations or built through the long positional constructor. Nearly every
 * field is final and set once; only asrResultSentence and lastPacketIndexProcessed can change
 * later, through their setters. Most getters return the stored value unchanged. The score-type
 * getters instead turn a raw string into a ScoreType and fall back to INCORRECT, and the
 * linkage-count getter never returns less than 1.
 */
package us.brinonex.elsa.api.speech.server.model.receiver;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import us.brinonex.elsa.score.ScoreType;

/**
 * The class has no no-argument constructor, so Gson builds instances without running one. Keys
 * missing from the JSON then leave primitives at 0 or false and the boxed Float, Integer, String
 * and List fields at null.
 */
public class SpeechRecorderResult {

    // Total number of packets received for processing.
    @SerializedName("recognized_index")
    private final int recognizedIndex;

    // Total miss packets.
    @SerializedName("missing_packet")
    private final int missingPacket;

    // Total number of packets lost.
    @SerializedName("num_lost_packets")
    private final int lostPackets;

    // List of phonemes
    @SerializedName("phonemes")
    private final List<Phoneme> phonemes;

    // List of word stress markers
    @SerializedName("word_stress_markers")
    private final List<WordStressMarker> wordStressMarkers;

    /**
     * Read through isStreamFinished; false when built by Gson from JSON that lacks the key.
     */
    @SerializedName("stream_finished")
    private final boolean streamFinished;

    /**
     * Read through isStreamRestarted; false when built by Gson from JSON that lacks the key.
     */
    @SerializedName("stream_restarted")
    private final boolean streamRestarted;

    // Score type of the speech sample for the target sentence: correct, almost correct or incorrect.
    @SerializedName("stream_score_type")
    private final String streamScoreType;

    // Score type of the speech sample for the target sentence: correct, almost correct or incorrect.
    @SerializedName("stream_score_type_user")
    private final String streamScoreTypeUser;

    // Average of nativeness scores of all words in the speech sample for the target sentence.
    @SerializedName("nativeness_score_percentage")
    private final float nativenessScorePercentage;

    // User: Average of nativeness scores of all words in the speech sample for the target sentence.
    @SerializedName("nativeness_score_percentage_user")
    private final float nativenessScorePercentageUser;

    /**
     * Read through isSuccess; as a primitive it cannot be null, so a missing key reads as false.
     */
    @SerializedName("success")
    private final boolean success;

    // List of word feedback results
    @SerializedName("words")
    private final List<WordFeedbackResult> wordFeedbackResults;

    // Signal to noise ratio
    @SerializedName("snr")
    private final double snr;

    // Flag to indicate whether speech signal is present in the recording or not.
    @SerializedName("has_speech")
    private final boolean hasSpeech;

    // Flag to indicate whether there is no signal at the beginning of recording
    @SerializedName("initial_silence")
    private final boolean initialSilence;

    // If the user speech sample is decoded and recognized or not
    @SerializedName("sentence_decoded")
    private final boolean sentenceDecoded;

    // Total time period of the speech recording in seconds
    @SerializedName("total_time")
    private final double totalTime;

    /**
     * List of prominence markers, returned by reference from getWordProminenceMarkers; null when
     * absent from the JSON.
     */
    @SerializedName("word_prominence_markers")
    private final List<WordProminenceMarker> wordProminenceMarkers;

    /**
     * Boxed Float, so it can be null, unlike the primitive float nativeness scores, which read as
     * 0 when absent. Callers that unbox it must check for null first.
     */
    @SerializedName("sentence_prominence_score_percentage")
    private final Float sentenceProminenceScore;

    // Total number of words in the target sentence.
    @SerializedName("sentence_prominence_score_count")
    private final Integer sentenceProminenceScoreCount;

    // Details of the prominence score type
    @SerializedName("sentence_prominence_score_type")
    private final String sentenceProminenceScoreType;

    // Average of target word phone scores of all words in the speech sample for the target sentence.
    @SerializedName("target_phones_score_percentage_user")
    private final Float targetPhonesScorePercentageUser;

    // Average of target word phone scores of all words in the speech sample for the target sentence.
    @SerializedName("target_phones_score_percentage")
    private final Float targetPhonesScorePercentage;

    // Total number of words with target word phones in the target sentence.
    @SerializedName("target_phones_score_count")
    private final Integer targetPhonesScoreCount;

    // Average of target word stress scores of all words in the speech sample for the target sentence.
    @SerializedName("word_stress_score_percentage")
    private final Float wordStressScorePercentage;

    // Total number of words with word stress in the target sentence.
    @SerializedName("word_stress_score_count")
    private final Integer wordStressScoreCount;

    // Average of target word stress scores of all words in the speech sample for the target sentence.
    @SerializedName("target_stress_score_percentage")
    private final Float targetStressScorePercentage;

    // Total number of words with target word stress in the target sentence.
    @SerializedName("target_stress_score_count")
    private final Integer targetStressScoreCount;

    // Fluency score for the full sentence
    @SerializedName("fluency_score_percentage")
    private final Float sentenceFluencyScorePercentage;

    // Intonation score for the full sentence
    @SerializedName("intonation_score_percentage")
    private final Float intonationScorePercentage;

    // Score type for target stress
    @SerializedName("target_stress_score_type")
    private final String targetStressScoreType;

    // Score type for target phones - user scores
    @SerializedName("target_phones_score_type_user")
    private final String targetPhonesScoreTypeUser;

    // Score type for intonation
    @SerializedName("intonation_score_type")
    private final String intonationScoretype;

    // Score type for fluency
    @SerializedName("fluency_score_type")
    private final String fluencyScoretype;

    /**
     * Boxed percentage returned unchanged by getEpsScorePercentage; null when the key is absent.
     */
    @SerializedName("eps_score_percentage")
    private final Float epsScorePercentage;

    /**
     * Kept as a raw string; getEpsScoreType does not convert it to a ScoreType, unlike the
     * linkage, prominence, phones and stress type getters.
     */
    @SerializedName("eps_score_type")
    private final String epsScoreType;

    /**
     * Raw string returned by getAttemptType with no conversion or validation.
     */
    @SerializedName("attempt_type")
    private final String attemptType;

    /**
     * Feedback list for the whole result, separate from the per-word feedback lists held inside
     * wordFeedbackResults.
     */
    @SerializedName("feedback")
    private final List<Feedback> conversationFeedbackResult;

    /**
     * Returned unchanged by getSentenceIpa.
     */
    @SerializedName("sentence_ipa")
    private final String sentenceIpa;

    /**
     * Boxed Float read through getTargetLinkageScorePercentageUser; null when absent.
     */
    @SerializedName("target_linkage_score_percentage_user")
    private final Float targetLinkageScorePercentageUser;

    /**
     * The field name drops the "User" part, but the JSON key is target_linkage_score_type_user.
     * getLinkageScoreType is the only getter that reads it.
     */
    @SerializedName("target_linkage_score_type_user")
    private final String targetLinkageScoretype;

    /**
     * Boxed Float returned unchanged by getFluencyScoreConfidence.
     */
    @SerializedName("fluency_score_confidence")
    private final Float fluencyScoreConfidence;

    /**
     * Primitive int, so a missing key reads as 0. getTargetLinkageScoreCount turns that, or any
     * negative value, into 1.
     */
    @SerializedName("target_linkage_score_count")
    private final int targetLinkageScoreCount;

    private String asrResultSentence;

    /**
     * Non-final so that setLastPacketIndexProcessed can overwrite the value given to the
     * constructor or read from JSON.
     */
    @SerializedName("last_packet_index_processed")
    private int lastPacketIndexProcessed;

    /**
     * Parameter order does not follow field order. For example, lastPacketIndexProcessed comes
     * first, and targetPhonesScorePercentageUser comes after wordStressScoreCount rather than next
     * to targetPhonesScorePercentage. Positional callers must match this list exactly, since many
     * neighbouring parameters share a type.
     */
    public SpeechRecorderResult(int lastPacketIndexProcessed,
                                int recognizedIndex,
                                int missingPacket,
                                int lostPackets,
                                List<Phoneme> phonemes,
                                List<WordStressMarker> wordStressMarkers,
                                boolean streamFinished,
                                boolean streamRestarted,
                                String streamScoreType,
                                String streamScoreTypeUser,
                                float nativenessScorePercentage,
                                float nativenessScorePercentageUser,
                                boolean success,
                                List<WordFeedbackResult> wordFeedbackResults,
                                double snr,
                                boolean hasSpeech,
                                boolean initialSilence,
                                boolean sentenceDecoded,
                                double totalTime,
                                List<WordProminenceMarker> wordProminenceMarkers,
                                Float sentenceProminenceScore,
                                Integer sentenceProminenceScoreCount,
                                String sentenceProminenceScoreType,
                                Float targetPhonesScorePercentage,
                                Integer targetPhonesScoreCount,
                                Float wordStressScorePercentage,
                                Integer wordStressScoreCount,
                                Float targetPhonesScorePercentageUser,
                                Float targetStressScorePercentage,
                                Integer targetStressScoreCount,
                                Float sentenceFluencyScorePercentage,
                                Float intonationScorePercentage,
                                String targetStressScoreType,
                                String targetPhonesScoreTypeUser,
                                String intonationScoretype,
                                String fluencyScoretype,
                                Float epsScorePercentage,
                                String epsScoreType,
                                String attemptType,
                                List<Feedback> conversationFeedbackResult,
                                String sentenceIpa,
                                Float targetLinkageScorePercentageUser,
                                String targetLinkageScoretype,
                                Float fluencyScoreConfidence,
                                int targetLinkageScoreCount) {
        // The one non-final field the constructor assigns; asrResultSentence is left out and stays
        // null.
        this.lastPacketIndexProcessed = lastPacketIndexProcessed;
        this.recognizedIndex = recognizedIndex;
        this.missingPacket = missingPacket;
        this.lostPackets = lostPackets;
        // Lists are stored by reference, not copied, so later changes to the caller's list show
        // through the getters.
        this.phonemes = phonemes;
        this.wordStressMarkers = wordStressMarkers;
        this.streamFinished = streamFinished;
        this.streamRestarted = streamRestarted;
        this.streamScoreType = streamScoreType;
        this.streamScoreTypeUser = streamScoreTypeUser;
        this.nativenessScorePercentage = nativenessScorePercentage;
        this.nativenessScorePercentageUser = nativenessScorePercentageUser;
        this.success = success;
        this.wordFeedbackResults = wordFeedbackResults;
        this.snr = snr;
        this.hasSpeech = hasSpeech;
        this.initialSilence = initialSilence;
        this.sentenceDecoded = sentenceDecoded;
        this.totalTime = totalTime;
        this.wordProminenceMarkers = wordProminenceMarkers;
        this.sentenceProminenceScore = sentenceProminenceScore;
        this.sentenceProminenceScoreCount = sentenceProminenceScoreCount;
        this.sentenceProminenceScoreType = sentenceProminenceScoreType;
        // Taken from the twenty-eighth parameter, not the one beside targetPhonesScorePercentage.
        this.targetPhonesScorePercentageUser = targetPhonesScorePercentageUser;
        this.targetPhonesScorePercentage = targetPhonesScorePercentage;
        this.targetPhonesScoreCount = targetPhonesScoreCount;
        this.wordStressScorePercentage = wordStressScorePercentage;
        this.wordStressScoreCount = wordStressScoreCount;
        this.targetStressScorePercentage = targetStressScorePercentage;
        this.targetStressScoreCount = targetStressScoreCount;
        this.sentenceFluencyScorePercentage = sentenceFluencyScorePercentage;
        this.intonationScorePercentage = intonationScorePercentage;
        this.targetStressScoreType = targetStressScoreType;
        this.targetPhonesScoreTypeUser = targetPhonesScoreTypeUser;
        this.intonationScoretype = intonationScoretype;
        this.fluencyScoretype = fluencyScoretype;
        this.epsScorePercentage = epsScorePercentage;
        this.epsScoreType = epsScoreType;
        this.attemptType = attemptType;
        // Stored by reference, like the other list fields.
        this.conversationFeedbackResult = conversationFeedbackResult;
        this.sentenceIpa = sentenceIpa;
        this.targetLinkageScorePercentageUser = targetLinkageScorePercentageUser;
        this.targetLinkageScoretype = targetLinkageScoretype;
        this.fluencyScoreConfidence = fluencyScoreConfidence;
        // A zero or negative value is kept as given; the floor of 1 is applied only when the
        // getter reads it.
        this.targetLinkageScoreCount = targetLinkageScoreCount;
    }

    /**
     * Null unless setAsrResultSentence has been called or Gson matched the field by its own name.
     */
    public String getAsrResultSentence() {
        return asrResultSentence;
    }

    public String getAttemptType() {
        return attemptType;
    }

    public List<Feedback> getConversationFeedbackResult() {
        return conversationFeedbackResult;
    }

    /**
     * May return null; unboxing it without a check throws NullPointerException.
     */
    public Float getEpsScorePercentage() {
        return epsScorePercentage;
    }

    public String getEpsScoreType() {
        return epsScoreType;
    }

    public Float getFluencyScoreConfidence() { return fluencyScoreConfidence; }

    public String getFluencyScoretype() {
        return fluencyScoretype;
    }

    public Float getIntonationScorePercentage() {
        return intonationScorePercentage;
    }

    public String getIntonationScoretype() {
        return intonationScoretype;
    }

    /**
     * Returns the most recent setLastPacketIndexProcessed value if one was set, otherwise the
     * value from the constructor or JSON.
     */
    public int getLastPacketIndexProcessed() {
        return lastPacketIndexProcessed;
    }

    /**
     * Any string that ScoreType.fromScoreType does not map, leaving it null, becomes INCORRECT. So
     * callers never receive null here, and an unknown type counts the same as a wrong attempt.
     */
    public ScoreType getLinkageScoreType() {
        ScoreType st = ScoreType.fromScoreType(targetLinkageScoretype);
        if (st == null) {
            st = ScoreType.INCORRECT;
        }
        return st;
    }

    /**
     * Raw count from num_lost_packets, separate from the missing_packet count.
     */
    public int getLostPackets() {
        return lostPackets;
    }

    public int getMissingPacket() {
        return missingPacket;
    }

    /**
     * The getter name says "Native" while the field is nativenessScorePercentage. As a primitive
     * float it reads 0 when the JSON lacks the key.
     */
    public float getNativeScorePercentage() {
        return nativenessScorePercentage;
    }

    public float getNativenessScorePercentageUser() {
        return nativenessScorePercentageUser;
    }

    public List<Phoneme> getPhonemes() {
        return phonemes;
    }

    public int getRecognizedIndex() {
        return recognizedIndex;
    }

    /**
     * Converts the same field that getStreamScoreTypeUser returns raw, falling back to INCORRECT
     * when fromScoreType returns null. The non-user streamScoreType has no such converting getter.
     */
    public ScoreType getScoreTypeUser() {
        ScoreType st = ScoreType.fromScoreType(streamScoreTypeUser);
        if (st == null) {
            st = ScoreType.INCORRECT;
        }
        return st;
    }

    public Float getSentenceFluencyScorePercentage() {
        return sentenceFluencyScorePercentage;
    }

    public String getSentenceIpa() {
        return sentenceIpa;
    }

    /**
     * Boxed and possibly null, as for the other prominence values.
     */
    public Float getSentenceProminenceScore() {
        return sentenceProminenceScore;
    }

    /**
     * Boxed Integer; unboxing a null count into an int throws NullPointerException.
     */
    public Integer getSentenceProminenceScoreCount() {
        return sentenceProminenceScoreCount;
    }

    /**
     * Same INCORRECT fallback as the other ScoreType getters, so a missing prominence type is
     * treated as incorrect.
     */
    public ScoreType getSentenceProminenceScoreType() {
        ScoreType st = ScoreType.fromScoreType(sentenceProminenceScoreType);
        if (st == null) {
            st = ScoreType.INCORRECT;
        }
        return st;
    }

    public double getSnr() {
        return snr;
    }

    /**
     * Returned as a raw string; converting it is left to the caller, for example with
     * StreamScoreType.isIncorrect.
     */
    public String getStreamScoreType() {
        return streamScoreType;
    }

    public String getStreamScoreTypeUser() {
        return streamScoreTypeUser;
    }

    // Falls back to 1 when no positive count was given.
    public int getTargetLinkageScoreCount() {
        // A stored 0, which is also what a missing key leaves, or a stored -2 gives 1; a stored 3
        // gives 3.
        return targetLinkageScoreCount <= 0 ? 1 : targetLinkageScoreCount;
    }

    public Float getTargetLinkageScorePercentageUser() {
        return targetLinkageScorePercentageUser;
    }

    /**
     * Boxed Integer that can be null, unlike the int returned by getTargetLinkageScoreCount.
     */
    public Integer getTargetPhonesScoreCount() {
        return targetPhonesScoreCount;
    }

    public Float getTargetPhonesScorePercentage() {
        return targetPhonesScorePercentage;
    }

    public Float getTargetPhonesScorePercentageUser() {
        return targetPhonesScorePercentageUser;
    }

    /**
     * The user-side phones type string becomes a ScoreType, with INCORRECT whenever fromScoreType
     * returns null.
     */
    public ScoreType getTargetPhonesScoreTypeUser() {
        ScoreType st = ScoreType.fromScoreType(targetPhonesScoreTypeUser);
        if (st == null) {
            st = ScoreType.INCORRECT;
        }
        return st;
    }

    public Integer getTargetStressScoreCount() {
        return targetStressScoreCount;
    }

    public Float getTargetStressScorePercentage() {
        return targetStressScorePercentage;
    }

    /**
     * Same conversion and INCORRECT fallback, applied to target_stress_score_type.
     */
    public ScoreType getTargetStressScoreType() {
        ScoreType st = ScoreType.fromScoreType(targetStressScoreType);
        if (st == null) {
            st = ScoreType.INCORRECT;
        }
        return st;
    }

    public double getTotalTime() {
        return totalTime;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this result.
     */
    public List<WordFeedbackResult> getWordFeedbackResults() {
        return wordFeedbackResults;
    }

    public List<WordProminenceMarker> getWordProminenceMarkers() {
        return wordProminenceMarkers;
    }

    public List<WordStressMarker> getWordStressMarkers() {
        return wordStressMarkers;
    }

    public Integer getWordStressScoreCount() {
        return wordStressScoreCount;
    }

    public Float getWordStressScorePercentage() {
        return wordStressScorePercentage;
    }

    /**
     * The "isHas" prefix comes from the field name hasSpeech.
     */
    public boolean isHasSpeech() {
        return hasSpeech;
    }

    public boolean isInitialSilence() {
        return initialSilence;
    }

    public boolean isSentenceDecoded() {
        return sentenceDecoded;
    }

    public boolean isStreamFinished() {
        return streamFinished;
    }

    public boolean isStreamRestarted() {
        return streamRestarted;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * The only code here that fills asrResultSentence.
     */
    public void setAsrResultSentence(String asrResultSentence) {
        this.asrResultSentence = asrResultSentence;
    }

    /**
     * Overwrites the stored index, so later getLastPacketIndexProcessed calls return this value.
     */
    public void setLastPacketIndexProcessed(int lastPacketIndexProcessed) {
        this.lastPacketIndexProcessed = lastPacketIndexProcessed;
    }
}
