/*
 * Per-question result of a speech exercise: stream and exercise ids, the sentence, overall and
 * user-side scores, phoneme, stress-marker and linkage lists, and optional sub-scores, each mapped
 * to a JSON key by @SerializedName. The full constructor sets every field. The shorter one
 * forwards to it with fixed defaults for the intonation span, EPS score, linkage score, fluency
 * confidence and linkage lists. Fields are final and never reassigned. FinishedGameData collects
 * these entries as its result entries, and AssessmentGameResultEntry builds on the shorter
 * constructor.
 */
package us.brinonex.elsa.game;

import android.text.SpannableString;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;
import us.brinonex.elsa.api.speech.server.model.receiver.WordStressMarker;
import us.brinonex.elsa.screens.game.curriculum.model.Linkage;

public class GameResultEntry {

    // The ID of the stream.
    @SerializedName("stream_id")
    private final String streamId;

    // The ID of the exercise.
    @SerializedName("id")
    private final int exerciseId;

    // The index of the question.
    @SerializedName("question_index")
    private final int questionIndex;

    // The stream's sentence.
    @SerializedName("stream_sentence")
    private final String streamSentence;

    /**
     * totalScore through challengeCount are primitives, so they always carry a number, unlike the
     * boxed sub-scores further down, which may be null.
     */
    @SerializedName("total_score")
    private final int totalScore;

    @SerializedName("total_native_score")
    private final float totalNativeScore;

    @SerializedName("overall_native_score_percentage")
    private final float overallNativeScorePercentage;

    @SerializedName("total_native_score_user")
    private final float totalNativeScoreUser;

    @SerializedName("overall_native_score_percentage_user")
    private final float overallNativeScorePercentageUser;

    @SerializedName("challenge_count")
    private final int challengeCount;

    /**
     * answerPhonemes and resultPhonemes are separate lists of the same Phoneme type.
     * AssessmentGameResultEntry passes new empty lists for both and for stressMarkers, and keeps
     * its own phonemes in its own fields.
     */
    @SerializedName("answer_phonemes")
    private final List<Phoneme> answerPhonemes;

    @SerializedName("result_phonemes")
    private final List<Phoneme> resultPhonemes;

    @SerializedName("stress_markers")
    private final List<WordStressMarker> stressMarkers;

    /**
     * From here to sentenceProminenceScoreCount, each measure comes as a boxed Float percentage
     * paired with a boxed Integer count, and either may be null. Callers that unbox them must
     * check for null first.
     */
    @SerializedName("target_phones_score_percentage")
    private final Float targetPhonesScorePercentage;

    @SerializedName("target_phones_score_count")
    private final Integer targetPhonesScoreCount;

    @SerializedName("word_stress_score_percentage")
    private final Float wordStressScorePercentage;

    @SerializedName("word_stress_score_count")
    private final Integer wordStressScoreCount;

    @SerializedName("target_stress_score_percentage")
    private final Float targetStressScorePercentage;

    @SerializedName("target_stress_score_count")
    private final Integer targetStressScoreCount;

    @SerializedName("sentence_prominence_score_percentage")
    private final Float sentenceProminenceScorePercentage;

    @SerializedName("sentence_prominence_score_count")
    private final Integer sentenceProminenceScoreCount;

    /**
     * Sentence fluency has a percentage but no matching count field.
     */
    @SerializedName("sentence_fluency_score_percentage")
    private final Float sentenceFluencyScorePercentage;

    @SerializedName("max_score")
    private final int maxScore;

    /**
     * Android styled text. The shorter constructor always sets it to null, so only entries built
     * through the full constructor can carry one.
     */
    @SerializedName("intonation_result_span")
    private final SpannableString intonationResultSpan;

    /**
     * The shorter constructor sets this to 0f rather than null, so on that path a real zero and an
     * unset value look the same. It is null only if the full constructor is handed null.
     */
    @SerializedName("eps_score_percentage")
    private final Float epsScorePercentage;

    /**
     * Of the six trailing values, this is the only one the shorter constructor takes from its
     * caller rather than filling with a default.
     */
    @SerializedName("target_phones_score_percentage_user")
    private final Float targetPhonesScorePercentageUser;

    /**
     * Null whenever the shorter constructor is used, as is fluencyScoreConfidence.
     */
    @SerializedName("target_linkage_score_percentage_user")
    private final Float targetLinkageScorePercentageUser;

    @SerializedName("fluency_score_confidence")
    private final Float fluencyScoreConfidence;

    /**
     * Both linkage lists are new empty ArrayLists when the shorter constructor is used, so their
     * getters do not return null on that path. Through the full constructor they are whatever the
     * caller passed, null included.
     */
    @SerializedName("regular_linkages")
    private final List<Linkage> regularLinkages;

    @SerializedName("advanced_linkages")
    private final List<Linkage> advancedLinkages;

    /**
     * Assigns all thirty arguments one to one to the fields, without checks or copies, with
     * parameters in field order. Many neighbours share a type, such as the Float and Integer
     * pairs, so swapped arguments still compile. Adding a field means extending this list and the
     * forwarding call in the shorter constructor together.
     */
    public GameResultEntry(String streamId, int exerciseId, int questionIndex,
                           String streamSentence, int totalScore, float totalNativeScore,
                           float overallNativeScorePercentage, float totalNativeScoreUser,
                           float overallNativeScorePercentageUser, int challengeCount,
                           List<Phoneme> answerPhonemes, List<Phoneme> resultPhonemes,
                           List<WordStressMarker> stressMarkers, Float targetPhonesScorePercentage,
                           Integer targetPhonesScoreCount, Float wordStressScorePercentage,
                           Integer wordStressScoreCount, Float targetStressScorePercentage,
                           Integer targetStressScoreCount, Float sentenceProminenceScorePercentage,
                           Integer sentenceProminenceScoreCount, Float sentenceFluencyScorePercentage,
                           int maxScore, SpannableString intonationResultSpan, Float epsScorePercentage,
                           Float targetPhonesScorePercentageUser, Float targetLinkageScorePercentageUser,
                           Float fluencyScoreConfidence,
                           List<Linkage> regularLinkages, List<Linkage> advancedLinkages) {
        this.streamId = streamId;
        this.exerciseId = exerciseId;
        this.questionIndex = questionIndex;
        this.streamSentence = streamSentence;
        this.totalScore = totalScore;
        this.totalNativeScore = totalNativeScore;
        this.overallNativeScorePercentage = overallNativeScorePercentage;
        this.totalNativeScoreUser = totalNativeScoreUser;
        this.overallNativeScorePercentageUser = overallNativeScorePercentageUser;
        this.challengeCount = challengeCount;
        this.answerPhonemes = answerPhonemes;
        this.resultPhonemes = resultPhonemes;
        this.stressMarkers = stressMarkers;
        this.targetPhonesScorePercentage = targetPhonesScorePercentage;
        this.targetPhonesScoreCount = targetPhonesScoreCount;
        this.wordStressScorePercentage = wordStressScorePercentage;
        this.wordStressScoreCount = wordStressScoreCount;
        this.targetStressScorePercentage = targetStressScorePercentage;
        this.targetStressScoreCount = targetStressScoreCount;
        this.sentenceProminenceScorePercentage = sentenceProminenceScorePercentage;
        this.sentenceProminenceScoreCount = sentenceProminenceScoreCount;
        this.sentenceFluencyScorePercentage = sentenceFluencyScorePercentage;
        this.maxScore = maxScore;
        this.intonationResultSpan = intonationResultSpan;
        this.epsScorePercentage = epsScorePercentage;
        this.targetPhonesScorePercentageUser = targetPhonesScorePercentageUser;
        this.targetLinkageScorePercentageUser = targetLinkageScorePercentageUser;
        this.fluencyScoreConfidence = fluencyScoreConfidence;
        this.regularLinkages = regularLinkages;
        this.advancedLinkages = advancedLinkages;
    }

    /**
     * Takes the first 23 values of the full constructor plus the user target-phones score, then
     * forwards them with these trailing values in order: null span, 0f EPS score, the given user
     * score, null linkage score, null fluency confidence and two new empty linkage lists. For
     * example, AssessmentGameResultEntry passes null as the user score. That entry therefore ends
     * with a null targetPhonesScorePercentageUser, a 0f EPS score and empty linkage lists.
     */
    public GameResultEntry(String streamId, int exerciseId, int questionIndex, String streamSentence, int totalScore, float totalNativeScore, float overallNativeScorePercentage, float totalNativeScoreUser, float overallNativeScorePercentageUser, int challengeCount, List<Phoneme> answerPhonemes, List<Phoneme> resultPhonemes, List<WordStressMarker> stressMarkers, Float targetPhonesScorePercentage, Integer targetPhonesScoreCount, Float wordStressScorePercentage, Integer wordStressScoreCount, Float targetStressScorePercentage, Integer targetStressScoreCount, Float sentenceProminenceScorePercentage, Integer sentenceProminenceScoreCount, Float sentenceFluencyScorePercentage, int maxScore, Float targetPhonesScorePercentageUser) {
        this(streamId, exerciseId, questionIndex, streamSentence, totalScore, totalNativeScore, overallNativeScorePercentage, totalNativeScoreUser, overallNativeScorePercentageUser, challengeCount, answerPhonemes, resultPhonemes, stressMarkers, targetPhonesScorePercentage, targetPhonesScoreCount,
                wordStressScorePercentage, wordStressScoreCount, targetStressScorePercentage, targetStressScoreCount, sentenceProminenceScorePercentage, sentenceProminenceScoreCount, sentenceFluencyScorePercentage, maxScore, null, 0f, targetPhonesScorePercentageUser, null, null, new ArrayList<Linkage>(), new ArrayList<Linkage>());
    }

    /**
     * Like every getter here, returns the stored object itself, so changing a returned list
     * changes this entry.
     */
    public List<Linkage> getAdvancedLinkages() {
        return advancedLinkages;
    }

    public List<Phoneme> getAnswerPhonemes() {
        return answerPhonemes;
    }

    public int getChallengeCount() {
        return challengeCount;
    }

    public Float getEpsScorePercentage() {
        return epsScorePercentage;
    }

    public int getExerciseId() {
        return exerciseId;
    }

    public Float getFluencyScoreConfidence() {
        return fluencyScoreConfidence;
    }

    /**
     * Null for every entry made through the shorter constructor, including each
     * AssessmentGameResultEntry.
     */
    public SpannableString getIntonationResultSpan() {
        return intonationResultSpan;
    }

    public int getMaxScore() {
        return maxScore;
    }

    public float getOverallNativeScorePercentage() {
        return overallNativeScorePercentage;
    }

    public float getOverallNativeScorePercentageUser() {
        return overallNativeScorePercentageUser;
    }

    public int getQuestionIndex() {
        return questionIndex;
    }

    public List<Linkage> getRegularLinkages() {
        return regularLinkages;
    }

    public List<Phoneme> getResultPhonemes() {
        return resultPhonemes;
    }

    public Float getSentenceFluencyScorePercentage() {
        return sentenceFluencyScorePercentage;
    }

    public Integer getSentenceProminenceScoreCount() {
        return sentenceProminenceScoreCount;
    }

    public Float getSentenceProminenceScorePercentage() {
        return sentenceProminenceScorePercentage;
    }

    public String getStreamId() {
        return streamId;
    }

    public String getStreamSentence() {
        return streamSentence;
    }

    public List<WordStressMarker> getStressMarkers() {
        return stressMarkers;
    }

    public Float getTargetLinkageScorePercentageUser() {
        return targetLinkageScorePercentageUser;
    }

    public Integer getTargetPhonesScoreCount() {
        return targetPhonesScoreCount;
    }

    public Float getTargetPhonesScorePercentage() {
        return targetPhonesScorePercentage;
    }

    /**
     * Returns targetPhonesScorePercentageUser, which AssessmentGameResultEntry always leaves null.
     */
    public Float getTargetPhonesScorePercetageUser() {
        return targetPhonesScorePercentageUser;
    }

    public Integer getTargetStressScoreCount() {
        return targetStressScoreCount;
    }

    public Float getTargetStressScorePercentage() {
        return targetStressScorePercentage;
    }

    public float getTotalNativeScore() {
        return totalNativeScore;
    }

    public float getTotalNativeScoreUser() {
        return totalNativeScoreUser;
    }

    public int getTotalScore() {
        return totalScore;
    }

    /**
     * Returns wordStressScoreCount, the count paired with wordStressScorePercentage.
     */
    public Integer getWordStresScoreCount() {
        return wordStressScoreCount;
    }

    public Float getWordStressScorePercentage() {
        return wordStressScorePercentage;
    }
}
