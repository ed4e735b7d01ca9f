package us.brinonex.elsa.screens.settings;

/**
 * Volume levels for the app's system sounds, stored by name.
 */
public enum VolumeType {
    MUTE_VOLUME_TYPE("mute", 0f),
    QUARTER_VOLUME_TYPE("quarter", 0.25f),
    HALF_VOLUME_TYPE("half", 0.5f),
    THREE_BY_FOURTH_VOLUME_TYPE("three_by_fourth", 0.75f),
    MAX_V0LUME_TYPE("max", 1f);

    private final String type;
    private final float percentage;

    VolumeType(String type, float percentage) {
        this.type = type;
        this.percentage = percentage;
    }

    public float getPercentage() {
        return percentage;
    }

    /**
     * An unknown or missing value gives the full volume.
     */
    public static VolumeType from(String type) {
        for (VolumeType volumeType : values()) {
            if (volumeType.type.equals(type)) {
                return volumeType;
            }
        }
        return MAX_V0LUME_TYPE;
    }

    @Override
    public String toString() {
        return type;
    }
}
