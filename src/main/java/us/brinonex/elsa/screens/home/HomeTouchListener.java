/*
 * Holds no state and can only be reached through instance, because the constructor is private;
 * each touch is passed to the static DictionaryScreen.consumeTouch and that boolean is returned.
 */
package us.brinonex.elsa.screens.home;

import android.view.MotionEvent;
import android.view.View;

public final class HomeTouchListener implements View.OnTouchListener {
    public static final HomeTouchListener instance = new HomeTouchListener();

    private HomeTouchListener() {
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        return DictionaryScreen.consumeTouch(view, motionEvent);
    }
}
