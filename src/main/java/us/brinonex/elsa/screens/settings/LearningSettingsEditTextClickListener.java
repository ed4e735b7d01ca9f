/*
 * Binds one edit text when constructed. On each click it hands that edit text and the clicked view
 * to the activity's focusAndShowKeyboard, so the view that was clicked and the field it targets
 * can differ.
 */
package us.brinonex.elsa.screens.settings;

import android.view.View;
import android.widget.EditText;

public final class LearningSettingsEditTextClickListener implements View.OnClickListener {
    private final LearningAndSoundSettingsScreenActivity activity;
    private final EditText editText;

    public LearningSettingsEditTextClickListener(final LearningAndSoundSettingsScreenActivity activity, final EditText editText) {
        this.activity = activity;
        this.editText = editText;
    }

    @Override
    public final void onClick(final View v) {
        activity.focusAndShowKeyboard(editText, v);
    }
}
