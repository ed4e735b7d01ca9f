/*
 * Summary of a finished lesson: module and lesson ids, the game type, the per-question result
 * entries, and lesson-level scores, stars and ordering values, each written by Gson under its
 * snake_case key. All fields are fixed in the constructor except the game type, which setGameType
 * can replace later. ConvoFinishedGameData extends it to add conversation turn entries.
 */
package us.brinonex.elsa.game;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FinishedGameData {

    @SerializedName("module_id")
    private final String moduleId;

    @SerializedName("lesson_id")
    private final String lessonId;

    /**
     * The only non-final field; setGameType can change it after construction.
     */
    @SerializedName("game_type")
    private GameType gameType;

    /**
     * Declared with element type GameResultEntry, so it can also hold subclasses such as
     * AssessmentGameResultEntry.
     */
    @SerializedName("result_entries")
    private final List<GameResultEntry> resultEntries;

    /**
     * currentScore, the two percentages, orderId and stars are primitives, so they always hold a
     * number and cannot be null.
     */
    @SerializedName("current_score")
    private final int currentScore;

    @SerializedName("native_score_percentage")
    private final float nativeScorePercentage;

    @SerializedName("overall_native_score_percentage")
    private final float overallNativeScorePercentage;

    @SerializedName("lesson_difficulty_level")
    private final String lessonDifficultyLevel;

    @SerializedName("order_id")
    private final int orderId;

    @SerializedName("stars")
    private final int stars;

    /**
     * The seven lesson scores from here down are boxed Floats, so each may be null and the getters
     * hand that null back. Callers that unbox them must check for null first.
     */
    @SerializedName("eps_lesson")
    private final Float epsLesson;

    @SerializedName("ns_lesson")
    private final Float nsLesson;

    @SerializedName("ons_lesson")
    private final Float onsLesson;

    @SerializedName("wss_lesson")
    private final Float wssLesson;

    @SerializedName("sis_lesson")
    private final Float sisLesson;

    @SerializedName("lis_lesson")
    private final Float lisLesson;

    @SerializedName("fls_lesson")
    private final Float flsLesson;

    /**
     * Stores every argument as given, in parameter order, without checks or copies. Null ids, a
     * null list or null lesson scores are kept as they are.
     */
    public FinishedGameData(String moduleId, String lessonId, GameType gameType,
                            List<GameResultEntry> resultEntries, int currentScore,
                            float nativeScorePercentage, float overallNativeScorePercentage,
                            String lessonDifficultyLevel, int orderId, int stars, Float epsLesson, Float nsLesson, Float onsLesson,
                            Float wssLesson, Float sisLesson, Float lisLesson, Float flsLesson) {

        this.moduleId = moduleId;
        this.lessonId = lessonId;
        this.gameType = gameType;
        this.resultEntries = resultEntries;
        this.currentScore = currentScore;
        this.nativeScorePercentage = nativeScorePercentage;
        this.overallNativeScorePercentage = overallNativeScorePercentage;
        this.lessonDifficultyLevel = lessonDifficultyLevel;
        this.orderId = orderId;
        this.stars = stars;
        this.epsLesson = epsLesson;
        this.nsLesson = nsLesson;
        this.onsLesson = onsLesson;
        this.wssLesson = wssLesson;
        this.sisLesson = sisLesson;
        this.lisLesson = lisLesson;
        this.flsLesson = flsLesson;
    }

    public int getCurrentScore() {
        return currentScore;
    }

    public Float getEpsLesson() {
        return epsLesson;
    }

    public Float getFlsLesson() {
        return flsLesson;
    }

    public GameType getGameType() {
        return gameType;
    }

    public String getLessonDifficultyLevel() {
        return lessonDifficultyLevel;
    }

    public String getLessonId() {
        return lessonId;
    }

    public Float getLisLesson() {
        return lisLesson;
    }

    public String getModuleId() {
        return moduleId;
    }

    public float getNativeScorePercentage() {
        return nativeScorePercentage;
    }

    public Float getNsLesson() {
        return nsLesson;
    }

    public Float getOnsLesson() {
        return onsLesson;
    }

    public int getOrderId() {
        return orderId;
    }

    public float getOverallNativeScorePercentage() {
        return overallNativeScorePercentage;
    }

    /**
     * Returns the stored list itself, so callers that change it change this object.
     */
    public List<GameResultEntry> getResultEntries() {
        return resultEntries;
    }

    public Float getSisLesson() {
        return sisLesson;
    }

    public int getStars() {
        return stars;
    }

    public Float getWssLesson() {
        return wssLesson;
    }

    /**
     * Replaces the game type given to the constructor; later reads and later Gson output use the
     * new value.
     */
    public void setGameType(GameType gameType) {
        this.gameType = gameType;
    }
}
