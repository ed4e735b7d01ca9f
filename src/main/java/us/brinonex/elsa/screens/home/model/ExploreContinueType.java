package us.brinonex.elsa.screens.home.model;

/**
 * What a "continue" item on the explore tab points to: a planet (theme) or a topic.
 */
public enum ExploreContinueType {
    PLANET("planet"),
    TOPIC("topic");

    private final String type;

    ExploreContinueType(String type) {
        this.type = type;
    }

    /**
     * Matches the stored type string ignoring case; null or unknown input gives null.
     */
    public static ExploreContinueType fromContinueType(String type) {
        for (ExploreContinueType continueType : values()) {
            if (continueType.type.equalsIgnoreCase(type)) {
                return continueType;
            }
        }
        return null;
    }

    public String getType() {
        return type;
    }
}
