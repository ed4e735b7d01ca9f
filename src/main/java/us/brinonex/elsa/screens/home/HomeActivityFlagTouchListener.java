/*
 * Routes touches on its view to HomeScreenActivity.onChallengePopupTouch together with the boolean
 * fixed at construction, and returns that handler's result, so the activity decides whether the
 * touch is consumed.
 */
package us.brinonex.elsa.screens.home;

import android.view.MotionEvent;
import android.view.View;

public final class HomeActivityFlagTouchListener implements View.OnTouchListener {
    private final HomeScreenActivity activity;
    /**
     * Set once per listener instance and passed unchanged with every touch.
     */
    private final boolean enabled;

    public HomeActivityFlagTouchListener(HomeScreenActivity homeScreenActivity,
                                         boolean flag) {
        activity = homeScreenActivity;
        enabled = flag;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        return activity.onChallengePopupTouch(enabled, view, motionEvent);
    }
}
