package us.brinonex.elsa.libraryclass;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A pager that wraps around. With more than one page, the adapter has an extra page at each end:
 * position 0 shows the last page and position count + 1 the first, and when a swipe settles on
 * one of them the pager jumps to the real page. Real page i is at position i + 1. With one page
 * or none there is no wrap and page i is at position i.
 */
public class CircularViewPager extends ViewPager {

    public interface GetFragmentItemListener {
        Fragment getFragment(int position);
    }

    private int pageCount = 0;
    private boolean isContinue = false;
    private boolean swipingDisabled = false;

    public CircularViewPager(@NonNull Context context) {
        super(context);
        init();
    }

    public CircularViewPager(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state != SCROLL_STATE_IDLE || !isCircular()) {
                    return;
                }
                int current = getCurrentItem();
                if (current == 0) {
                    setCurrentItem(pageCount, false);
                } else if (current == pageCount + 1) {
                    setCurrentItem(1, false);
                }
            }
        });
    }

    private boolean isCircular() {
        return pageCount > 1;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = Math.max(0, pageCount);
    }

    /**
     * A continue pager holds the single Continue page, so it cannot be swiped.
     */
    public void setIsContinue(boolean isContinue) {
        this.isContinue = isContinue;
    }

    public void disableSwiping(boolean disable) {
        swipingDisabled = disable;
    }

    /**
     * Sets an adapter that asks the listener for the fragment of each real page, and shows the
     * first page.
     */
    public void setFragmentPagerAdapter(FragmentManager fragmentManager, final GetFragmentItemListener listener) {
        final boolean circular = isCircular();
        final int count = circular ? pageCount + 2 : pageCount;
        setAdapter(new FragmentStatePagerAdapter(fragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                int page = position;
                if (circular) {
                    if (position == 0) {
                        page = pageCount - 1;
                    } else if (position == count - 1) {
                        page = 0;
                    } else {
                        page = position - 1;
                    }
                }
                Fragment fragment = listener.getFragment(page);
                return fragment != null ? fragment : new Fragment();
            }

            @Override
            public int getCount() {
                return count;
            }

            @Override
            public int getItemPosition(@NonNull Object object) {
                return PagerAdapter.POSITION_NONE;
            }
        });
        if (circular) {
            setCurrentItem(1, false);
        }
    }

    private boolean isSwipeBlocked() {
        return swipingDisabled || isContinue;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return !isSwipeBlocked() && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !isSwipeBlocked() && super.onTouchEvent(event);
    }
}
