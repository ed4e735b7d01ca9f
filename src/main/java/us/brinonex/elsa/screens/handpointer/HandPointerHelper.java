package us.brinonex.elsa.screens.handpointer;

import android.content.SharedPreferences;

import us.brinonex.elsa.prefs.Preference;

/**
 * Remembers which hand pointers of the advanced curriculum games the user has already acted on:
 * once a button is tapped its pointer is not shown again. Tapping skip retires all three.
 */
public class HandPointerHelper {
    private static final String KEY_MIC = "hand.pointer.advanced.curriculum.mic";
    private static final String KEY_SPEAKER = "hand.pointer.advanced.curriculum.speaker";
    private static final String KEY_SKIP = "hand.pointer.advanced.curriculum.skip";

    private final Preference preference;

    public HandPointerHelper(Preference preference) {
        this.preference = preference;
    }

    public boolean isPointerAdvancedCurriculumMicShown() {
        return isShown(KEY_MIC);
    }

    public boolean isPointerAdvancedCurriculumSpeakerShown() {
        return isShown(KEY_SPEAKER);
    }

    public void onPointerAdvancedCurriculumMicTapped() {
        markShown(KEY_MIC);
    }

    public void onPointerAdvancedCurriculumSpeakerTapped() {
        markShown(KEY_SPEAKER);
    }

    public void onPointerAdvancedCurriculumSkipTapped() {
        markShown(KEY_SKIP, KEY_MIC, KEY_SPEAKER);
    }

    /**
     * Without preferences the pointers count as shown, so none is offered.
     */
    private boolean isShown(String key) {
        SharedPreferences prefs = preference == null ? null : preference.getPrefs();
        return prefs == null || prefs.getBoolean(key, false);
    }

    private void markShown(String... keys) {
        SharedPreferences prefs = preference == null ? null : preference.getPrefs();
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys) {
            editor.putBoolean(key, true);
        }
        editor.apply();
    }
}
