/*
 * Turns the touch events of a view into four-direction swipe callbacks. onTouch passes each event
 * to a GestureDetector, whose inner listener sorts each fling by its dominant axis and reports it
 * to the OnSwipeListener. The listener can be set at any time after construction; while it is
 * null, flings are not consumed.
 */
package us.brinonex.elsa.screens.game.curriculum.helper;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeDetector implements View.OnTouchListener {
    private final GestureDetector gestureDetector;
    private OnSwipeListener swipeListener;

    public SwipeDetector(Context context) {
        this.gestureDetector = new GestureDetector(context, new SwipeGestureListener());
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // performClick is called on every forwarded event, not only on taps; whether the event
        // counts as consumed comes only from the detector's return value.
        view.performClick();
        return gestureDetector.onTouchEvent(event);
    }

    public void setSwipeListener(OnSwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    public interface OnSwipeListener {
        void onSwipeTop();

        void onSwipeLeft();

        void onSwipeRight();

        void onSwipeBottom();
    }

    private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Both limits must be strictly exceeded: distance is in the events' pixel coordinates and
         * velocity is in pixels per second, as GestureDetector reports it.
         */
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown makes GestureDetector keep tracking the gesture, and
            // without that onFling would not be delivered.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            if (swipeListener == null) return false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // The larger absolute displacement picks the axis, and a tie goes to the vertical
                // branch; for example dx = -150, dy = 40 and velocityX = -800 give onSwipeLeft.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            swipeListener.onSwipeRight();
                        } else {
                            swipeListener.onSwipeLeft();
                        }
                    }
                } else {
                    if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffY > 0) {
                            swipeListener.onSwipeBottom();
                        } else {
                            swipeListener.onSwipeTop();
                        }
                    }
                }
                // True even when the movement was too short or slow to fire a callback; false only
                // with no listener or when an exception was caught.
                result = true;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return result;
        }
    }
}
