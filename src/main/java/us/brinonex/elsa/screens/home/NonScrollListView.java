/*
 * A ListView that measures itself to the full height of all its rows, so it can be placed inside a
 * scrolling parent without scrolling on its own.
 */
package us.brinonex.elsa.screens.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

public class NonScrollListView extends ListView {

    public NonScrollListView(Context context) {
        super(context);
    }

    public NonScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // MeasureSpec keeps its mode in the top two bits, so MAX_VALUE >> 2 is the largest size
        // allowed. With AT_MOST this makes ListView measure every row.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST));
        ViewGroup.LayoutParams params = getLayoutParams();
        // Writes the measured height into the layout params, so the parent lays the list out at
        // its full height.
        params.height = getMeasuredHeight();
    }
}
