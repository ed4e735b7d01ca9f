/*
 * Maps duration strings to NORMAL or SLOW and treats any unmatched input as NORMAL.
 */
package us.brinonex.elsa.api.speech.server.model.receiver;

import us.brinonex.elsa.utils.StringUtils;

public enum DurationType {
    NORMAL("normal"),
    SLOW("slow");

    private final String type;

    DurationType(String type) {
        this.type = type;
    }

    public static DurationType getDefault() {
        return NORMAL;
    }

    /**
     * Null or empty input, as judged by StringUtils.isNullOrEmpty, returns NORMAL. Otherwise
     * matching ignores case, so "Slow" gives SLOW and "fast" falls through to NORMAL.
     */
    public static DurationType getType(String value) {
        if (StringUtils.isNullOrEmpty(value)) {
            return getDefault();
        }

        for (DurationType type : DurationType.values()) {
            if (type.type.equalsIgnoreCase(value)) {
                return type;
            }
        }

        return DurationType.getDefault();
    }

    /**
     * Also true for null or unknown values, since getType defaults them to NORMAL.
     */
    public static boolean isNormal(String value) {
        return getType(value) == NORMAL;
    }

    public static boolean isSlow(String value) {
        return getType(value) == SLOW;
    }
}
