/*
 * A ViewPager whose swiping can be switched off with setEnableSwipe; swiping is on by default.
 */
package us.brinonex.elsa.screens.onboarding.v2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ViewPagerCustom extends ViewPager {

    private boolean swipeEnabled = true;

    public ViewPagerCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return swipeEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With swiping off, a touch counts as a click, and returning false leaves the rest of that
        // gesture unhandled by the pager.
        if (swipeEnabled) {
            return super.onTouchEvent(event);
        }
        performClick();

        return false;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setEnableSwipe(boolean enableSwipe) {
        this.swipeEnabled = enableSwipe;
    }
}
