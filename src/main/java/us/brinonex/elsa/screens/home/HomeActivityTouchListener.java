package us.brinonex.elsa.screens.home;

import android.view.MotionEvent;
import android.view.View;

/**
 * Stateless and shared through one instance. The result of DictionaryScreen.consumeTouch decides
 * whether the touch is consumed.
 */
public final class HomeActivityTouchListener implements View.OnTouchListener {
    public static final HomeActivityTouchListener instance = new HomeActivityTouchListener();

    private HomeActivityTouchListener() {
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        return DictionaryScreen.consumeTouch(view, motionEvent);
    }
}
