/*
 * Holds no state and can only be reached through instance, since the constructor is private; each
 * touch goes to the static NavPointerLayoutListener.consumeTouch and its result is returned.
 */
package us.brinonex.elsa.screens.home;

import android.view.MotionEvent;
import android.view.View;

public final class HomeScreenTouchListener2 implements View.OnTouchListener {
    public static final HomeScreenTouchListener2 instance = new HomeScreenTouchListener2();

    private HomeScreenTouchListener2() {
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        return NavPointerLayoutListener.consumeTouch(view, motionEvent);
    }
}
