package us.brinonex.elsa.screens.home.model;

/**
 * The features the explore tab can show a "new" card for.
 */
public enum NewFeatureReleaseId {
    COACH("coach"),
    CUSTOM_LIST("custom_list"),
    INVITE_FRIEND("invite_friend"),
    VIP_EVENT("vip_event");

    private final String id;

    NewFeatureReleaseId(String id) {
        this.id = id;
    }

    /**
     * True when id (ignoring case) names one of these features.
     */
    public static boolean isFeatureSupported(String id) {
        for (NewFeatureReleaseId featureId : values()) {
            if (featureId.id.equalsIgnoreCase(id)) {
                return true;
            }
        }
        return false;
    }

    public String getId() {
        return id;
    }
}
