/*
 * Adds swipe-to-reveal action buttons to RecyclerView rows: a left swipe slides a row by at most
 * the total width of its buttons and paints the buttons in the uncovered space. The subclass
 * supplies each row's buttons through instantiateUnderlayButton, which onChildDraw calls once per
 * position and caches until the swipe completes. onSwiped records the open row. A touch listener
 * sends taps inside that row to a gesture detector that dispatches button clicks, and closes the
 * row on a touch outside it. Rows are closed by queuing their positions and calling
 * notifyItemChanged.
 */
package us.brinonex.elsa.screens.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public abstract class SwipeHelper extends ItemTouchHelper.SimpleCallback {
    /**
     * Computed once when the class loads, from the system display density.
     */
    public static final int BUTTON_WIDTH = dpToPx(80);
    private RecyclerView recyclerView;
    private List<UnderlayButton> underlayButtons;
    private GestureDetector gestureDetector;
    /**
     * Buttons built during the current swipe, keyed by adapter position. The map is emptied each
     * time a swipe completes, so the next swipe builds them anew.
     */
    private Map<Integer, List<UnderlayButton>> buttonsByPosition;
    private Queue<Integer> pendingNotifyPositions;
    /**
     * Adapter position of the row whose buttons are showing. A negative value means no row is open
     * and makes the touch listener ignore events.
     */
    private int swipedPosition = -1;
    private float swipeThreshold = 0.5f;


    public SwipeHelper(Context context, RecyclerView recyclerView) {
        // Allows no drag directions and left swipes only. The listener fields are already set
        // here, since field initializers run before the constructor body; setting the touch
        // listener replaces any listener the RecyclerView had.
        super(0, ItemTouchHelper.LEFT);
        this.recyclerView = recyclerView;
        underlayButtons = new ArrayList<>();
        gestureDetector = new GestureDetector(context, gestureListener);
        recyclerView.setOnTouchListener(touchListener);
        buttonsByPosition = new HashMap<>();
        // Adding a position that is already queued is ignored, so each row is notified at most
        // once per flush.
        pendingNotifyPositions = new LinkedList<Integer>(){
            @Override
            public boolean add(Integer integer) {
                if(contains(integer))
                    return false;
                return super.add(integer);
            }
        };
        attachSwipe();
    }

    private void notifyPendingItems() {
        synchronized (this) {
            while (!pendingNotifyPositions.isEmpty()){
                int position = pendingNotifyPositions.poll();
                // Negative entries, such as the -1 queued when no row was open before a swipe, are
                // skipped.
                if(position > -1)
                    recyclerView.getAdapter().notifyItemChanged(position);
            }
        }
    }

    public abstract void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> buttons);

    private void drawButtons(Canvas c, View itemView, List<UnderlayButton> buttons, int position, float dX){
        float width = itemView.getRight();
        // Each button gets an equal share of the uncovered width, laid out from the right edge
        // leftwards, so the first button in the list sits rightmost. With dX of -480, two buttons
        // and a right edge of 1080, the first spans 840 to 1080 and the second 600 to 840.
        float dButtonWidth = dX * -1 / buttons.size();
        float left = width;

        for(UnderlayButton button : buttons) {
            left = width - dButtonWidth;
            button.onDraw(
                    c,
                    new RectF(
                            left,
                            itemView.getTop(),
                            width,
                            itemView.getBottom()),
                    position
            );
            width = left;
        }
    }

    public static int dpToPx(int dp){
        // Truncates toward zero: 80 dp at density 2.75 gives 220 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        // The previously open row, if different, is queued so it is redrawn at rest.
        if(swipedPosition != position)
            pendingNotifyPositions.add(swipedPosition);
        swipedPosition = position;

        // Takes the buttons cached for this position during drawing, so later taps reach them.
        if(buttonsByPosition.containsKey(swipedPosition))
            underlayButtons = buttonsByPosition.get(swipedPosition);
        else
            underlayButtons.clear();
        buttonsByPosition.clear();
        // Recomputed from the open row's button count; for two buttons of 240 px this gives 0.5 *
        // 2 * 240 = 240. The value is returned by getSwipeThreshold from then on.
        swipeThreshold = 0.5f * underlayButtons.size() * BUTTON_WIDTH;
        notifyPendingItems();
    }

    @Override
    public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
        return swipeThreshold;
    }

    @Override
    public float getSwipeEscapeVelocity(float defaultValue) {
        // Lowers the fling speed needed to count a fling as a swipe to a tenth of the default.
        return 0.1f * defaultValue;
    }

    @Override
    public float getSwipeVelocityThreshold(float defaultValue) {
        return 5.0f * defaultValue;
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        int position = viewHolder.getAdapterPosition();
        float translationX = dX;
        View itemView = viewHolder.itemView;

        // A row with a negative adapter position is stored as the open position, which disables
        // the touch listener, and it gets no translation or buttons.
        if(position < 0){
            swipedPosition = position;
            return;
        }

        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            if (dX < 0) {
                List<UnderlayButton> buffer = new ArrayList<>();
                if(!buttonsByPosition.containsKey(position)) {
                    instantiateUnderlayButton(viewHolder, buffer);
                    buttonsByPosition.put(position, buffer);
                }
                else{
                    buffer = buttonsByPosition.get(position);
                }
                // Scales the finger movement so a full-width swipe moves the row by exactly the
                // buttons' total width. With a 1080 px row, dX of -1080, two buttons and a
                // BUTTON_WIDTH of 240 px, the row moves -480.
                translationX = dX * buffer.size() * BUTTON_WIDTH / itemView.getWidth();
                drawButtons(c, itemView, buffer, position, translationX);
            }
        }
        super.onChildDraw(c, recyclerView, viewHolder, translationX, dY, actionState, isCurrentlyActive);
    }

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Tap coordinates are checked against each button's last drawn bounds; the first
            // button that claims the tap stops the loop.
            for(UnderlayButton button : underlayButtons) {
                if (button.onClick(e.getX(), e.getY()))
                    break;

            }
            return true;
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(swipedPosition < 0) return false;
            Point point = new Point((int) event.getRawX(), (int) event.getRawY());

            if(recyclerView != null && recyclerView.findViewHolderForAdapterPosition(swipedPosition) != null) {
                RecyclerView.ViewHolder swipedViewHolder = recyclerView.findViewHolderForAdapterPosition(swipedPosition);
                View swipedItem = swipedViewHolder.itemView;
                Rect rect = new Rect();
                swipedItem.getGlobalVisibleRect(rect);

                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) {
                    // A down, move or up event inside the open row's vertical band goes to the
                    // gesture detector. One outside it closes the row and clears the open
                    // position.
                    if (rect.top < point.y && rect.bottom > point.y)
                        gestureDetector.onTouchEvent(event);
                    else {
                        pendingNotifyPositions.add(swipedPosition);
                        swipedPosition = -1;
                        notifyPendingItems();
                    }
                }
            }
            // Returns false so the RecyclerView and ItemTouchHelper still receive every event.
            return false;
        }
    };

    public void attachSwipe() {
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(this);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    public static class UnderlayButton {
        private Drawable icon;
        private int backgroundColor;
        private int position;
        private RectF bounds;
        private UnderlayButtonClickListener clickListener;

        public UnderlayButton(String contentDescription, Drawable icon, int backgroundColor, UnderlayButtonClickListener clickListener) {
            this.icon = icon;
            this.backgroundColor = backgroundColor;
            this.clickListener = clickListener;
        }

        /**
         * Returns false until the button has been drawn once, since bounds are only set in onDraw.
         * The listener gets the position recorded at that draw.
         */
        public boolean onClick(float x, float y) {
            if (bounds != null && bounds.contains(x, y)) {
                clickListener.onClick(position);
                return true;
            }

            return false;
        }

        public void onDraw(Canvas c, RectF bounds, int position) {

            Paint p = new Paint();

            // Draw background
            p.setColor(backgroundColor);
            c.drawRect(bounds, p);

            // Draw icon
            p.setColor(Color.WHITE);
            icon.draw(c);

            Rect r = new Rect();
            float cHeight = bounds.height();
            float cWidth = bounds.width();
            float x = cWidth / 2f - r.width() / 2f - r.left;
            float y = cHeight / 2f + r.height() / 2f - r.bottom;

            // The icon must be a BitmapDrawable, or this cast throws ClassCastException.
            c.drawBitmap(((BitmapDrawable) icon).getBitmap(), bounds.left + (x / 2f), bounds.top + (y / 2f), p);

            // Stored after painting so that onClick can hit-test against where the button was last
            // drawn.
            this.bounds = bounds;
            this.position = position;
        }
    }

    public interface UnderlayButtonClickListener {
        void onClick(int pos);
    }
}
