/*
 * Immutable record of one conversation turn: the prompt and its audio id, the expected answer with
 * its phonemes, the path of the user's recorded answer, and the score types, percentages, score
 * calculator and recorder result for that turn. Every value comes in through the one constructor
 * and is only read back through getters. ConvoFinishedGameData keeps a list of these beside its
 * generic result entries.
 */
package us.brinonex.elsa.game;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import us.brinonex.elsa.api.content.server.model.Link;
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;
import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult;
import us.brinonex.elsa.score.GameScoreCalculator;
import us.brinonex.elsa.score.ScoreType;

public class ConvoGameResultEntry {

    @SerializedName("question")
    private final String question;

    @SerializedName("question_audio_res_id")
    private final String questionAudioResId;

    @SerializedName("answer")
    private final String answer;

    @SerializedName("answer_audio_res_id")
    private final String answerAudioResId;

    @SerializedName("answer_phonemes")
    private final List<Phoneme> answerPhonemes;

    private final List<Phoneme> allPhonemes;

    /**
     * Same for links: its JSON key is the field name, links.
     */
    private final List<Link> links;
    @SerializedName("user_answer_audio_res_path")
    private final String userAnswerAudioResPath;

    /**
     * scoreType and streamScoreTypeUser are two independent ScoreType values, each passed
     * separately to the constructor.
     */
    @SerializedName("score_type")
    private final ScoreType scoreType;

    @SerializedName("stream_score_type_user")
    private final ScoreType streamScoreTypeUser;

    /**
     * Primitive double, so unlike the nullable Float scores in GameResultEntry it always holds a
     * number and cannot mark a missing score; the same holds for epsScorePercentage.
     */
    @SerializedName("nativeness_score_percentage_user")
    private final double nativenessScorePercentageUser;

    @SerializedName("questioner_icon_url")
    private final String questionerIconUrl;

    @SerializedName("eps_score_percentage")
    private final double epsScorePercentage;

    @SerializedName("exercise_id")
    private final int exerciseId;

    @SerializedName("translation")
    private final String translation;

    /**
     * The calculator and the recorder result are kept as whole objects, so serializing this entry
     * also writes their fields as nested JSON objects.
     */
    @SerializedName("score_calculator")
    private final GameScoreCalculator scoreCalculator;

    @SerializedName("recorder_result")
    private final SpeechRecorderResult recorderResult;

    /**
     * Assigns each argument to its field as given, with no validation or copying. Null strings and
     * lists are kept as null, and the lists stay shared with the caller.
     */
    public ConvoGameResultEntry(String question, String questionAudioResId, String answer,
                                String answerAudioResId, List<Phoneme> answerPhonemes,
                                List<Phoneme> allPhonemes, List<Link> links, String userAnswerAudioResPath, ScoreType scoreType,
                                ScoreType streamScoreTypeUser, double nativenessScorePercentageUser, String questionerIconUrl,
                                double epsScorePercentage, int exerciseId, String translation,
                                GameScoreCalculator scoreCalculator, SpeechRecorderResult recorderResult) {
        this.question = question;
        this.questionAudioResId = questionAudioResId;
        this.answer = answer;
        this.answerAudioResId = answerAudioResId;
        this.answerPhonemes = answerPhonemes;
        this.allPhonemes = allPhonemes;
        this.links = links;
        this.userAnswerAudioResPath = userAnswerAudioResPath;
        this.scoreType = scoreType;
        this.streamScoreTypeUser = streamScoreTypeUser;
        this.nativenessScorePercentageUser = nativenessScorePercentageUser;
        this.questionerIconUrl = questionerIconUrl;
        this.epsScorePercentage = epsScorePercentage;
        this.exerciseId = exerciseId;
        this.translation = translation;
        this.scoreCalculator = scoreCalculator;
        this.recorderResult = recorderResult;
    }

    /**
     * Each getter returns the stored object itself, so changing a returned list changes this
     * entry.
     */
    public List<Phoneme> getAllPhonemes() {
        return allPhonemes;
    }

    public String getAnswer() {
        return answer;
    }

    public String getAnswerAudioResId() {
        return answerAudioResId;
    }

    public List<Phoneme> getAnswerPhonemes() {
        return answerPhonemes;
    }

    public double getEpsScorePercentage() {
        return epsScorePercentage;
    }

    public int getExerciseId() {
        return exerciseId;
    }

    public List<Link> getLinks() {
        return links;
    }

    public double getNativenessScorePercentageUser() {
        return nativenessScorePercentageUser;
    }

    public String getQuestion() {
        return question;
    }

    public String getQuestionAudioResId() {
        return questionAudioResId;
    }

    public String getQuestionerIconUrl() {
        return questionerIconUrl;
    }

    public SpeechRecorderResult getRecorderResult() {
        return recorderResult;
    }

    public GameScoreCalculator getScoreCalculator() {
        return scoreCalculator;
    }

    public ScoreType getScoreType() {
        return scoreType;
    }

    public ScoreType getStreamScoreTypeUser() {
        return streamScoreTypeUser;
    }

    public String getTranslation() {
        return translation;
    }

    public String getUserAnswerAudioResPath() {
        return userAnswerAudioResPath;
    }
}
