/*
 * Links the three stream score strings "correct", "almost_correct" and "incorrect" to constants.
 * fromScore scans them for an exact, case-sensitive match and returns null when none matches.
 * isIncorrect builds on it, so null, empty and unknown strings all answer false.
 */
package us.brinonex.elsa.api.speech.server.model.receiver;

import us.brinonex.elsa.utils.StringUtils;

public enum StreamScoreType {
    CORRECT("correct"), ALMOST_CORRECT("almost_correct"), INCORRECT("incorrect");

    private final String score;

    StreamScoreType(String score) {
        this.score = score;
    }

    public static StreamScoreType fromScore(String score) {
        for (StreamScoreType streamScoreType : StreamScoreType.values()) {
            // Calls equals on the constant's string, so a null argument simply fails to match
            // instead of throwing.
            if (streamScoreType.getScore().equals(score)) {
                return streamScoreType;
            }
        }
        return null;
    }

    private String getScore() {
        return score;
    }

    public static boolean isIncorrect(String scoreType) {
        // Null or empty input skips the lookup entirely.
        StreamScoreType st = StringUtils.isNullOrEmpty(scoreType) ? null
                : StreamScoreType.fromScore(scoreType);
        return st != null && st == StreamScoreType.INCORRECT;
    }

    public String toString() {
        return score;
    }

}
