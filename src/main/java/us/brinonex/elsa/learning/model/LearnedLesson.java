package us.brinonex.elsa.learning.model;

import us.brinonex.elsa.game.GameType;

/**
 * One played lesson as kept in the lessons table: when it was played, its ids, points and the
 * scores of each skill. The linkage and dropping scores are -1 when the lesson has none.
 */
public class LearnedLesson {

    private final String timeStamp;
    private final String moduleId;
    private final String lessonId;
    private final int lessonNumericId;
    private final GameType gameType;
    private final int totalPoints;
    private final int regularScore;
    private final int advancedScore;
    private final int epsScore;
    private final int onsScore;
    private final int nsScore;
    private final int wssScore;
    private final int sisScore;
    private final int lisScore;
    private final int flsScore;
    private final int lnkScore;
    private final int drpScore;

    /**
     * A lessons table row, in column order; timeStamp holds the play time in milliseconds.
     */
    public LearnedLesson(String timeStamp, String moduleId, String lessonId, int lessonNumericId, GameType gameType,
                         int totalPoints, int regularScore, int advancedScore, int epsScore, int onsScore,
                         int nsScore, int wssScore, int sisScore, int lisScore, int flsScore,
                         int lnkScore, int drpScore) {
        this.timeStamp = timeStamp;
        this.moduleId = moduleId;
        this.lessonId = lessonId;
        this.lessonNumericId = lessonNumericId;
        this.gameType = gameType;
        this.totalPoints = totalPoints;
        this.regularScore = regularScore;
        this.advancedScore = advancedScore;
        this.epsScore = epsScore;
        this.onsScore = onsScore;
        this.nsScore = nsScore;
        this.wssScore = wssScore;
        this.sisScore = sisScore;
        this.lisScore = lisScore;
        this.flsScore = flsScore;
        this.lnkScore = lnkScore;
        this.drpScore = drpScore;
    }

    /**
     * The play time in milliseconds, or 0 when the stored value is missing or not a number.
     */
    public long getLastPlayedTimeMillis() {
        if (timeStamp == null) {
            return 0;
        }
        try {
            return Long.parseLong(timeStamp.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getLessonId() {
        return lessonId;
    }

    public int getLessonNumericId() {
        return lessonNumericId;
    }

    public GameType getGameType() {
        return gameType;
    }

    public int getTotalPoints() {
        return totalPoints;
    }

    public int getRegularScore() {
        return regularScore;
    }

    public int getAdvancedScore() {
        return advancedScore;
    }

    public int getEpsScore() {
        return epsScore;
    }

    public int getOnsScore() {
        return onsScore;
    }

    public int getNsScore() {
        return nsScore;
    }

    public int getWssScore() {
        return wssScore;
    }

    public int getSisScore() {
        return sisScore;
    }

    public int getLisScore() {
        return lisScore;
    }

    public int getFlsScore() {
        return flsScore;
    }

    public int getLnkScore() {
        return lnkScore;
    }

    public int getDrpScore() {
        return drpScore;
    }
}
