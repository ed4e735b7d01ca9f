/*
 * A list decoration. getItemOffsets reserves the divider's intrinsic height under each row, and
 * onDraw paints the divider into that gap across the list's padded width. Both use isLast, so the
 * space and the painting agree when the last row is skipped. A null divider gives neither space
 * nor painting.
 */
package us.brinonex.elsa.screens.widget;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the divider drawable below each row of a vertical list. With skipLastItem the last row
 * gets no divider.
 */
public class DividerItemDecorator extends RecyclerView.ItemDecoration {
    private final Drawable divider;
    private final boolean skipLastItem;

    public DividerItemDecorator(Drawable divider, boolean skipLastItem) {
        this.divider = divider;
        this.skipLastItem = skipLastItem;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        if (divider == null || (skipLastItem && isLast(view, parent, state))) {
            // The Rect may hold values from an earlier call, so it is emptied.
            outRect.setEmpty();
            return;
        }
        outRect.set(0, 0, 0, divider.getIntrinsicHeight());
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        // Only attached children are visited, so dividers are drawn just for rows currently laid
        // out.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (skipLastItem && isLast(child, parent, state)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Following the bottom margin and translation keeps the divider under a row while it
            // animates.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }

    private static boolean isLast(View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view with no adapter position is never treated as last.
        return position != RecyclerView.NO_POSITION && position == state.getItemCount() - 1;
    }
}
