/*
 * Routes touches from any view to DictionaryScreen.consumeTouch through one shared, stateless
 * instance.
 */
package us.brinonex.elsa.screens.home;

import android.view.MotionEvent;
import android.view.View;

/**
 * Forwards each onTouch event to HomeScreenActivity.
 */
public final class HomeScreenTouchListener implements View.OnTouchListener {

    /**
     * No fields, so this single instance can be attached to any number of views.
     */
    public static final HomeScreenTouchListener INSTANCE = new HomeScreenTouchListener();

    private HomeScreenTouchListener() {
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // Returning true tells Android the touch was consumed.
        return DictionaryScreen.consumeTouch(view, event);
    }
}
