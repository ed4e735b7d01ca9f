/*
 * Holds one boolean per hand pointer hint, each read and written through its own accessors and
 * serialized by Gson under the keys in the annotations. Apart from Gson, instances are made only
 * through the two factories, which set all ten flags alike; after that each flag changes on its
 * own as its hint is marked seen.
 */
package us.brinonex.elsa.prefs.model;

import com.google.gson.annotations.SerializedName;

/**
 * Which hand pointer hints the user has already seen. A pointer is shown only while its flag is
 * false, so the enabled mode (every flag false) shows all of them once, and the default (every
 * flag true) shows none.
 */
public class HandPointerTracker {

    @SerializedName("pointer_practice_screen_shown")
    private boolean pointerPracticeScreenShown;
    @SerializedName("pointer_level_screen_shown")
    private boolean pointerLevelScreenShown;
    @SerializedName("pointer_game_screen_ear_shown")
    private boolean pointerGameScreenEarShown;
    @SerializedName("pointer_game_screen_hint_shown")
    private boolean pointerGameScreenHintShown;
    @SerializedName("pointer_game_screen_mic1_shown")
    private boolean pointerGameScreenMic1Shown;
    @SerializedName("pointer_game_screen_mic2_shown")
    private boolean pointerGameScreenMic2Shown;
    @SerializedName("pointer_game_screen_skip_shown")
    private boolean pointerGameScreenSkipShown;
    @SerializedName("pointer_game_screen_speak_origin_shown")
    private boolean pointerGameScreenSpeakOriginShown;
    @SerializedName("pointer_switch_mode_shown")
    private boolean pointerSwitchModeShown;
    @SerializedName("pointer_skip_conversation_game_shown")
    private boolean pointerSkipConversationGameShown;

    /**
     * Private, so that code can start a tracker only with every flag equal, through getDefault or
     * getEnabledMode. Gson finds no no-argument constructor and creates instances without running
     * this one, so a key missing from stored JSON leaves its flag false and that pointer counts as
     * not yet shown.
     */
    private HandPointerTracker(boolean allShown) {
        this.pointerPracticeScreenShown = allShown;
        this.pointerLevelScreenShown = allShown;
        this.pointerGameScreenEarShown = allShown;
        this.pointerGameScreenHintShown = allShown;
        this.pointerGameScreenMic1Shown = allShown;
        this.pointerGameScreenMic2Shown = allShown;
        this.pointerGameScreenSkipShown = allShown;
        this.pointerGameScreenSpeakOriginShown = allShown;
        this.pointerSwitchModeShown = allShown;
        this.pointerSkipConversationGameShown = allShown;
    }

    /**
     * Every pointer marked as shown, so none appears. Used when nothing was stored, which is only
     * the case for installs that predate the hand pointers.
     */
    public static HandPointerTracker getDefault() {
        // Each call returns a new instance, so changing its flags does not affect any other
        // default.
        return new HandPointerTracker(true);
    }

    /**
     * No pointer shown yet, so each appears once. Stored on a fresh install.
     */
    public static HandPointerTracker getEnabledMode() {
        // Also a new instance on each call; setting one flag to true afterwards hides only that
        // pointer.
        return new HandPointerTracker(false);
    }

    public boolean isPointerPracticeScreenShown() {
        return pointerPracticeScreenShown;
    }

    /**
     * Each setter changes only its own flag and leaves the others as they are.
     */
    public void setPointerPracticeScreenShown(boolean pointerPracticeScreenShown) {
        this.pointerPracticeScreenShown = pointerPracticeScreenShown;
    }

    public void setPointerLevelScreenShown(boolean pointerLevelScreenShown) {
        this.pointerLevelScreenShown = pointerLevelScreenShown;
    }

    public boolean isPointerGameScreenEarShown() {
        return pointerGameScreenEarShown;
    }

    public void setPointerGameScreenEarShown(boolean pointerGameScreenEarShown) {
        this.pointerGameScreenEarShown = pointerGameScreenEarShown;
    }

    public boolean isPointerGameScreenHintShown() {
        return pointerGameScreenHintShown;
    }

    public void setPointerGameScreenHintShown(boolean pointerGameScreenHintShown) {
        this.pointerGameScreenHintShown = pointerGameScreenHintShown;
    }

    /**
     * The two microphone pointers have separate flags, so marking Mic1 as shown still lets Mic2
     * appear.
     */
    public boolean isPointerGameScreenMic1Shown() {
        return pointerGameScreenMic1Shown;
    }

    public void setPointerGameScreenMic1Shown(boolean pointerGameScreenMic1Shown) {
        this.pointerGameScreenMic1Shown = pointerGameScreenMic1Shown;
    }

    public boolean isPointerGameScreenMic2Shown() {
        return pointerGameScreenMic2Shown;
    }

    public void setPointerGameScreenMic2Shown(boolean pointerGameScreenMic2Shown) {
        this.pointerGameScreenMic2Shown = pointerGameScreenMic2Shown;
    }

    public boolean isPointerGameScreenSkipShown() {
        return pointerGameScreenSkipShown;
    }

    public void setPointerGameScreenSkipShown(boolean pointerGameScreenSkipShown) {
        this.pointerGameScreenSkipShown = pointerGameScreenSkipShown;
    }

    public boolean isPointerGameScreenSpeakOriginShown() {
        return pointerGameScreenSpeakOriginShown;
    }

    public void setPointerGameScreenSpeakOriginShown(boolean pointerGameScreenSpeakOriginShown) {
        this.pointerGameScreenSpeakOriginShown = pointerGameScreenSpeakOriginShown;
    }

    public void setPointerSwitchModeShown(boolean pointerSwitchModeShown) {
        this.pointerSwitchModeShown = pointerSwitchModeShown;
    }

    public boolean isPointerSkipConversationGameShown() {
        return pointerSkipConversationGameShown;
    }

    /**
     * This is the last of the ten flags. Adding a pointer means a new field here, a line in the
     * private constructor so that both factories set it, and its own accessors.
     */
    public void setPointerSkipConversationGameShown(boolean pointerSkipConversationGameShown) {
        this.pointerSkipConversationGameShown = pointerSkipConversationGameShown;
    }
}
