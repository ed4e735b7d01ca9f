/*
 * Maps the strings "empty", "low" and "high" to constants. fromScore compares each constant's
 * string by exact, case-sensitive equals and returns null when none matches, including for a null
 * argument.
 */
package us.brinonex.elsa.api.speech.server.model.receiver;

public enum StressMarkerScoreType {
    EMPTY("empty"),
    LOW("low"),
    HIGH("high");

    private final String score;

    StressMarkerScoreType(String score) {
        this.score = score;
    }

    public static StressMarkerScoreType fromScore(String score) {
        for (StressMarkerScoreType decisionScoreType : StressMarkerScoreType.values()) {
            if (decisionScoreType.getScore().equals(score)) {
                return decisionScoreType;
            }
        }
        return null;
    }

    public String getScore() {
        return score;
    }

    public String toString() {
        return score;
    }
}
