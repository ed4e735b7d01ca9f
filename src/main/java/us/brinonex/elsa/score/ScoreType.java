/*
 * Lists the grading levels for a phoneme, each pairing a wire string with a numeric score (0, 0,
 * 60 and 100). It converts between these levels, their strings and PhonemeScoreType.
 */
package us.brinonex.elsa.score;

import us.brinonex.elsa.api.speech.server.model.receiver.PhonemeScoreType;
import us.brinonex.elsa.utils.StringUtils;

public enum ScoreType {
    NONE("none", 0),
    INCORRECT("incorrect", 0),
    ALMOST_CORRECT("almost_correct", 60),
    CORRECT("correct", 100);

    private final String scoreType;
    private final int score;

    ScoreType(String scoreType, int score) {
        this.scoreType = scoreType;
        this.score = score;
    }

    /**
     * Null maps to null. NONE, and any constant not handled above, falls to NO_SCORE.
     */
    public static PhonemeScoreType fromScoreType(ScoreType scoreType) {
        if (scoreType == null) return null;

        switch (scoreType) {
            case CORRECT:
                return PhonemeScoreType.NORMAL;

            case ALMOST_CORRECT:
                return PhonemeScoreType.WARNING;

            case INCORRECT:
                return PhonemeScoreType.ERROR;

            case NONE:
            default:
                return PhonemeScoreType.NO_SCORE;
        }
    }

    /**
     * Matches the stored string exactly, case included, so "Correct" or an unknown value returns
     * null. Null or empty input also returns null.
     */
    public static ScoreType fromScoreType(String scoreType) {
        if (StringUtils.isNullOrEmpty(scoreType))
            return null;
        ScoreType[] types = ScoreType.values();
        for (ScoreType type : types) {
            if (type.getScoreType().equals(scoreType)) {
                return type;
            }
        }
        return null;
    }

    public int getScore() {
        return score;
    }

    public String getScoreType() {
        return scoreType;
    }

    /**
     * Returns the wire string, so concatenation and logging show values like almost_correct rather
     * than the constant name.
     */
    @Override
    public String toString() {
        return scoreType;
    }
}
