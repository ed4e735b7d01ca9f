package us.brinonex.elsa.sound;

/**
 * Playback rates for reference audio. value is the rate handed to the player; speed is the label
 * used in tracking.
 */
public enum PlaybackSpeed {
    NORMAL(1.0f, "normal"),
    SLOW(0.75f, "slow");

    private final float value;
    private final String speed;

    PlaybackSpeed(float value, String speed) {
        this.value = value;
        this.speed = speed;
    }

    public float getValue() {
        return value;
    }

    public String getSpeed() {
        return speed;
    }
}
