/*
 * One exercise stored in a word bank bucket, as read from the server: what was practised, its
 * module and lesson ids, how often it was tried, and its first and latest scores in a nested
 * BucketScores. It mirrors the fields WordBankEntry sends out, except that score and targets are
 * grouped under scores here.
 */
package us.brinonex.elsa.api.user.server.model.receive.bucket;

import com.google.gson.annotations.SerializedName;

public class BucketExercise {

    @SerializedName("exercise_id")
    private final String exerciseId;
    @SerializedName("word")
    private final String word;
    @SerializedName("sentence")
    private final String sentence;
    @SerializedName("game_type")
    private final String gameType;
    @SerializedName("module_id")
    private final String moduleId;
    @SerializedName("lesson_id")
    private final String lessonId;
    /**
     * The JSON key audio is held as elsaSound, so getElsaSound is the accessor for the audio
     * value.
     */
    @SerializedName("audio")
    private final String elsaSound;
    /**
     * numberOfTries is an int and reads 0 when number_of_tries is absent.
     */
    @SerializedName("number_of_tries")
    private final int numberOfTries;
    @SerializedName("translation")
    private final String translation;
    /**
     * scores is null when its key is absent, so check it before reading first or last.
     */
    @SerializedName("scores")
    private final BucketScores scores;

    public BucketExercise(String exerciseId, String word, String sentence, String gameType, String moduleId,
                          String lessonId, String elsaSound, int numberOfTries, String translation,
                          BucketScores scores) {
        this.exerciseId = exerciseId;
        this.word = word;
        this.sentence = sentence;
        this.gameType = gameType;
        this.moduleId = moduleId;
        this.lessonId = lessonId;
        this.elsaSound = elsaSound;
        this.numberOfTries = numberOfTries;
        this.translation = translation;
        this.scores = scores;
    }

    public String getExerciseId() {
        return exerciseId;
    }

    public String getWord() {
        return word;
    }

    public String getSentence() {
        return sentence;
    }

    public String getGameType() {
        return gameType;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getLessonId() {
        return lessonId;
    }

    public String getElsaSound() {
        return elsaSound;
    }

    public int getNumberOfTries() {
        return numberOfTries;
    }

    public String getTranslation() {
        return translation;
    }

    public BucketScores getScores() {
        return scores;
    }
}
