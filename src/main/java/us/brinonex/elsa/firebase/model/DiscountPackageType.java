package us.brinonex.elsa.firebase.model;

/**
 * The kinds of discount the upgrade screen can show, by their remote config name.
 */
public enum DiscountPackageType {
    PERCENT_OFF("percent_off");

    private final String type;

    DiscountPackageType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Matches ignoring case; null for an unknown or missing name.
     */
    public static DiscountPackageType fromType(String type) {
        if (type == null) {
            return null;
        }
        for (DiscountPackageType value : values()) {
            if (value.type.equalsIgnoreCase(type)) {
                return value;
            }
        }
        return null;
    }
}
