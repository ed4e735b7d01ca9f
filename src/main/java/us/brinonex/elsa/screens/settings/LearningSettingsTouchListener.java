/*
 * One shared instance forwards every touch to the activity's static consumeTouchEvent and returns
 * its result, which tells Android whether the touch was consumed. The private constructor keeps
 * INSTANCE the only instance.
 */
package us.brinonex.elsa.screens.settings;

import android.view.MotionEvent;
import android.view.View;

public final class LearningSettingsTouchListener implements View.OnTouchListener {
    public static final LearningSettingsTouchListener INSTANCE = new LearningSettingsTouchListener();

    private LearningSettingsTouchListener() {
    }

    @Override
    public final boolean onTouch(final View view, final MotionEvent motionEvent) {
        return LearningAndSoundSettingsScreenActivity.consumeTouchEvent(view, motionEvent);
    }
}
