/*
 * Maps prominence strings to HIGH or LOW, with LOW as the default.
 */
package us.brinonex.elsa.api.speech.server.model.receiver;

import us.brinonex.elsa.utils.StringUtils;

public enum ProminenceType {
    HIGH("high"),
    LOW("low");

    private final String type;

    ProminenceType(String type) {
        this.type = type;
    }

    public static ProminenceType getDefault() {
        return LOW;
    }

    /**
     * Null, empty and unmatched strings all return LOW. Only a case-insensitive "high" gives HIGH,
     * so "HIGH" does but "higher" does not.
     */
    public static ProminenceType getType(String value) {
        if (StringUtils.isNullOrEmpty(value)) {
            return getDefault();
        }

        for (ProminenceType type : ProminenceType.values()) {
            if (type.type.equalsIgnoreCase(value)) {
                return type;
            }
        }

        return ProminenceType.getDefault();
    }

    public static boolean isProminenceHigh(String value) {
        return getType(value) == HIGH;
    }
}
