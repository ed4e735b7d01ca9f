package us.brinonex.elsa.prefs.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;

/**
 * One scored word of a word list practice: the stream it was scored in, the exercise, the sentence, its
 * phoneme feedback and the native speaker score.
 */
public class WordListExerciseEntry {

    @SerializedName("stream_id")
    private final String streamId;
    @SerializedName("exercise_id")
    private final int exerciseId;
    @SerializedName("sentence")
    private final String sentence;
    @SerializedName("phonemes")
    private final List<Phoneme> phonemes;
    @SerializedName("ons_score")
    private final float onsScore;

    public WordListExerciseEntry(String streamId, int exerciseId, String sentence, List<Phoneme> phonemes,
                                 float onsScore) {
        this.streamId = streamId;
        this.exerciseId = exerciseId;
        this.sentence = sentence;
        this.phonemes = phonemes;
        this.onsScore = onsScore;
    }

    public String getStreamId() {
        return streamId;
    }

    public int getExerciseId() {
        return exerciseId;
    }

    public String getSentence() {
        return sentence;
    }

    public List<Phoneme> getPhonemes() {
        return phonemes;
    }

    public float getOnsScore() {
        return onsScore;
    }
}
