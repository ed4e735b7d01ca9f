/*
 * Carries one exercise attempt to the word bank as the JSON body of a request, with each field
 * written under the key named in its @SerializedName. The caller fills every value through the
 * single constructor and there are no setters, so an entry is built once and sent as is. targets
 * lists the scored spans as WordBankEntryTarget objects, the same type the server sends back
 * inside BucketScore.
 */
package us.brinonex.elsa.api.user.server.model.post;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One practised exercise sent to the word bank (POST v1/bucket); the bucket is MASTERED or NEEDWORK.
 */
public class WordBankEntry {

    /**
     * Some Java names differ from their keys: bucket goes out as bucket_id and tries as
     * number_of_tries, so match server fields by key, not by field name.
     */
    @SerializedName("bucket_id")
    private final String bucket;
    @SerializedName("word")
    private final String word;
    @SerializedName("sentence")
    private final String sentence;
    @SerializedName("game_type")
    private final String gameType;
    @SerializedName("exercise_id")
    private final String exerciseId;
    @SerializedName("lesson_id")
    private final String lessonId;
    @SerializedName("module_id")
    private final String moduleId;
    @SerializedName("targets")
    private final List<WordBankEntryTarget> targets;
    /**
     * score is a boxed Float and can be null; by default Gson leaves null fields out of the JSON
     * it writes, so an entry with no score omits the key entirely.
     */
    @SerializedName("score")
    private final Float score;
    @SerializedName("audio")
    private final String audio;
    @SerializedName("translation")
    private final String translation;
    @SerializedName("number_of_tries")
    private final int tries;

    public WordBankEntry(String bucket, String word, String sentence, String gameType, String exerciseId,
                         String lessonId, String moduleId, List<WordBankEntryTarget> targets, Float score,
                         String audio, String translation, int tries) {
        this.bucket = bucket;
        this.word = word;
        this.sentence = sentence;
        this.gameType = gameType;
        this.exerciseId = exerciseId;
        this.lessonId = lessonId;
        this.moduleId = moduleId;
        this.targets = targets;
        this.score = score;
        this.audio = audio;
        this.translation = translation;
        this.tries = tries;
    }

    public String getBucket() {
        return bucket;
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

    public String getExerciseId() {
        return exerciseId;
    }

    public String getLessonId() {
        return lessonId;
    }

    public String getModuleId() {
        return moduleId;
    }

    public List<WordBankEntryTarget> getTargets() {
        return targets;
    }

    public Float getScore() {
        return score;
    }

    public String getAudio() {
        return audio;
    }

    public String getTranslation() {
        return translation;
    }

    public int getTries() {
        return tries;
    }
}
