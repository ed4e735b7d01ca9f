/*
 * Holds one lesson's identity and settings as final fields set once in the constructor and read
 * through getters, so a Game never changes after it is made. It carries both string ids and
 * numeric ids for the module and lesson, plus a theme and topic id, with no check here that they
 * agree with each other.
 */
package us.brinonex.elsa.game;

import us.brinonex.elsa.api.content.server.model.LessonData;

/**
 * The lesson being played: where it comes from (module, lesson, theme, topic), its game and
 * question type, and its parsed lesson data when it has one.
 */
public class Game {
    private final String moduleId;
    private final String lessonId;
    private final String themeId;
    private final int orderId;
    private final GameType gameType;
    private final QuestionType questionType;
    private final String lessonDifficultyLevel;
    private final LessonData gameData;
    /**
     * The numeric ids are kept beside the string ids moduleId and lessonId; both forms are stored
     * as given.
     */
    private final int moduleNumericId;
    private final int lessonNumericId;
    private final String topicId;

    /**
     * The constructor takes eleven arguments by position, with Strings and ints next to each
     * other, so swapping moduleId and lessonId, or the two numeric ids, still compiles; check the
     * order at each call.
     */
    public Game(String moduleId, String lessonId, String themeId, int orderId, GameType gameType,
                QuestionType questionType, String lessonDifficultyLevel, LessonData gameData,
                int moduleNumericId, int lessonNumericId, String topicId) {
        this.moduleId = moduleId;
        this.lessonId = lessonId;
        this.themeId = themeId;
        this.orderId = orderId;
        this.gameType = gameType;
        this.questionType = questionType;
        this.lessonDifficultyLevel = lessonDifficultyLevel;
        this.gameData = gameData;
        this.moduleNumericId = moduleNumericId;
        this.lessonNumericId = lessonNumericId;
        this.topicId = topicId;
    }

    public LessonData getGameData() {
        return gameData;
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

    public int getLessonNumericId() {
        return lessonNumericId;
    }

    public String getModuleId() {
        return moduleId;
    }

    public int getModuleNumericId() {
        return moduleNumericId;
    }

    public int getOrderId() {
        return orderId;
    }

    public QuestionType getQuestionType() {
        return questionType;
    }

    public String getThemeId() {
        return themeId;
    }

    public String getTopicId() {
        return topicId;
    }
}
