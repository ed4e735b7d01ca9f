package us.brinonex.elsa.prefs.model;

import com.google.gson.annotations.SerializedName;

/**
 * Progress through the onboarding games: the order id of the next game, the native language
 * chosen, the native speaker percentage so far (-1 before any game), the self-declared
 * proficiency (-1 when not given), whether the three games were played (set with the third game's
 * score; the next game step then congratulates), and whether onboarding was finished (set by nothing
 * in this program; a stored status may carry it) or skipped.
 */
public class OnBoardingUserStatus {

    @SerializedName("current_order_id")
    private final int currentOrderId;
    @SerializedName("native_language")
    private String nativeLanguage;
    @SerializedName("native_speaker_percentage")
    private final float nativeSpeakerPercentage;
    @SerializedName("games_played")
    private final boolean gamesPlayed;
    @SerializedName("finished")
    private boolean finished;
    @SerializedName("skipped")
    private boolean skipped;
    @SerializedName("proficiency")
    private int proficiency = -1;

    public OnBoardingUserStatus(int currentOrderId, String nativeLanguage, float nativeSpeakerPercentage,
                                boolean gamesPlayed, boolean skipped) {
        this.currentOrderId = currentOrderId;
        this.nativeLanguage = nativeLanguage;
        this.nativeSpeakerPercentage = nativeSpeakerPercentage;
        this.gamesPlayed = gamesPlayed;
        this.skipped = skipped;
    }

    /**
     * Before onboarding: the first game next, no language, no score.
     */
    public static OnBoardingUserStatus getDefault() {
        return new OnBoardingUserStatus(1, "", -1f, false, false);
    }

    public int getCurrentOrderId() {
        return currentOrderId;
    }

    public String getNativeLanguage() {
        return nativeLanguage;
    }

    public void setNativeLanguage(String nativeLanguage) {
        this.nativeLanguage = nativeLanguage;
    }

    public float getNativeSpeakerPercentage() {
        return nativeSpeakerPercentage;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isSkipped() {
        return skipped;
    }

    public void setProficiency(int proficiency) {
        this.proficiency = proficiency;
    }

    /**
     * The user left the onboarding games; the order id and the score so far are kept.
     */
    public void onSkip() {
        this.skipped = true;
    }
}
