package us.brinonex.elsa.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;

import org.robolectric.Robolectric;

import us.brinonex.elsa.screens.launcher.LauncherActivity;

/** Steps shared by the tests: start screens the way the app does, act on them and read what they show. */
public final class AppFlow {

    private AppFlow() {
    }

    /** Starts the launcher with a plain MAIN intent and returns the screen it starts. */
    public static Intent launch() {
        return startedBy(Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get());
    }

    /** The next screen the activity started (fails when none). */
    public static Intent startedBy(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no screen was started by " + activity.getClass().getSimpleName(), next);
        return next;
    }

    public static void assertStarts(Class<?> expected, Intent next) {
        assertEquals(expected.getName(), next.getComponent().getClassName());
    }

    /** Starts the screen an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets animations and posted work finish. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Taps a view as a finger does: scrolled into sight, a touch down and up at the centre of the part
     * of it the screen shows, sent to its window; fails when none of it shows or the touch doesn't reach it.
     */
    public static void tap(View view) {
        tap(view, 0.5f);
    }

    /** As above, the touch {@code across} the width of the part shown from its left (0.5: the centre). */
    public static void tap(View view, float across) {
        assertNotNull(view);
        String name = view.getId() == View.NO_ID ? view.toString() : view.getResources().getResourceEntryName(view.getId());
        assertTrue(name + " is not shown", view.isShown());
        frames(view.getRootView(), 700);
        view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
        frames(view.getRootView(), 50);
        android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue(name + " is not on screen: " + view.getWidth() + "x" + view.getHeight(),
                view.getGlobalVisibleRect(shown) && !shown.isEmpty());
        assertTrue(name + " shows nothing: no text, hint, picture or background", drawsSomething(view));
        View root = view.getRootView();
        float x = shown.left + shown.width() * across;
        touch(root, android.view.MotionEvent.ACTION_DOWN, x, shown.exactCenterY());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(android.view.ViewConfiguration.getTapTimeout() + 10));
        View target = touchTarget(root);
        // A view that takes no touches itself (a touch listener only) gets it when nothing else took it.
        boolean reached = view.isPressed() || target == view || !view.isClickable() && holds(target, view);
        touch(root, reached ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_CANCEL, x, shown.exactCenterY());
        assertTrue("the touch on " + name + " " + shown + " reached " + target + " instead", reached);
        settle();
    }

    /** Whether the view or one of its shown children draws a text, a hint, a picture or a background. */
    private static boolean drawsSomething(View view) {
        android.graphics.drawable.Drawable background = view.getBackground();
        if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0 || view.getHeight() == 0) {
            return false;
        }
        if (background != null && !(background instanceof android.graphics.drawable.ColorDrawable
                && ((android.graphics.drawable.ColorDrawable) background).getAlpha() == 0)) {
            return true;
        }
        if (view instanceof android.widget.TextView) {
            android.widget.TextView text = (android.widget.TextView) view;
            for (android.graphics.drawable.Drawable picture : text.getCompoundDrawables()) {
                if (picture != null) {
                    return true;
                }
            }
            return text.getText().length() > 0 || text.getHint() != null && text.getHint().length() > 0
                    || view instanceof android.widget.CompoundButton && ((android.widget.CompoundButton) view).getButtonDrawable() != null;
        }
        if (view instanceof android.widget.ImageView) {
            return ((android.widget.ImageView) view).getDrawable() != null;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (drawsSomething(((android.view.ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
            return false;
        }
        // A widget of its own (a progress bar, a chart) draws itself; a bare View draws nothing.
        return view.getClass() != View.class;
    }

    /** Lets time pass as the screen draws its frames, so that scrolls and pages in motion come to rest. */
    private static void frames(View root, long millis) {
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    private static void touch(View root, int action, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now, action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    private static boolean holds(View outer, View view) {
        for (android.view.ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
            if (parent == outer) {
                return true;
            }
        }
        return false;
    }

    /** The innermost view that took the touch under way. */
    private static View touchTarget(View view) {
        while (view instanceof android.view.ViewGroup) {
            Object target = org.robolectric.util.ReflectionHelpers.getField(view, "mFirstTouchTarget");
            if (target == null) {
                break;
            }
            view = org.robolectric.util.ReflectionHelpers.getField(target, "child");
        }
        return view;
    }

    /** Taps the first link in a text where the screen shows it, as a finger on the link does. */
    public static void tapLink(android.widget.TextView text) {
        text.requestRectangleOnScreen(new android.graphics.Rect(0, 0, text.getWidth(), text.getHeight()), true);
        settle();
        android.text.Spanned spanned = (android.text.Spanned) text.getText();
        android.text.style.ClickableSpan[] links = spanned.getSpans(0, spanned.length(), android.text.style.ClickableSpan.class);
        assertTrue("no link in \"" + spanned + "\"", links.length > 0);
        int start = spanned.getSpanStart(links[0]);
        android.text.Layout layout = text.getLayout();
        int line = layout.getLineForOffset(start);
        int[] at = new int[2];
        text.getLocationInWindow(at);
        float x = at[0] + text.getTotalPaddingLeft() - text.getScrollX() + (layout.getPrimaryHorizontal(start) + layout.getPrimaryHorizontal(start + 1)) / 2;
        float y = at[1] + text.getTotalPaddingTop() - text.getScrollY() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue("the link in \"" + spanned + "\" is not on screen", text.getGlobalVisibleRect(shown) && shown.contains((int) x, (int) y));
        View root = text.getRootView();
        touch(root, android.view.MotionEvent.ACTION_DOWN, x, y);
        assertEquals("the touch on the link went elsewhere", text, touchTarget(root));
        touch(root, android.view.MotionEvent.ACTION_UP, x, y);
        settle();
    }

    /**
     * Fails unless the text stands out from what its window draws around it (contrast at least 3:1,
     * the colour most seen on its edge taken as what lies behind it). Needs native graphics.
     */
    public static void assertReadable(android.widget.TextView text) {
        text.requestRectangleOnScreen(new android.graphics.Rect(0, 0, text.getWidth(), text.getHeight()), true);
        settle();
        View root = text.getRootView();
        android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(drawn));
        int[] at = new int[2];
        int[] rootAt = new int[2];
        text.getLocationInWindow(at);
        root.getLocationInWindow(rootAt);
        int left = Math.max(0, at[0] - rootAt[0]), top = Math.max(0, at[1] - rootAt[1]);
        int right = Math.min(drawn.getWidth(), left + text.getWidth()) - 1, bottom = Math.min(drawn.getHeight(), top + text.getHeight()) - 1;
        String name = "\"" + text.getText() + "\"";
        assertTrue(name + " is not on screen", left < right && top < bottom);
        java.util.Map<Integer, Integer> seen = new java.util.HashMap<>();
        for (int x = left; x <= right; x++) {
            seen.merge(drawn.getPixel(x, top), 1, Integer::sum);
            seen.merge(drawn.getPixel(x, bottom), 1, Integer::sum);
        }
        for (int y = top; y <= bottom; y++) {
            seen.merge(drawn.getPixel(left, y), 1, Integer::sum);
            seen.merge(drawn.getPixel(right, y), 1, Integer::sum);
        }
        int behind = java.util.Collections.max(seen.entrySet(), java.util.Map.Entry.comparingByValue()).getKey();
        assertTrue(name + " lies on no panel", android.graphics.Color.alpha(behind) == 255);
        int colour = androidx.core.graphics.ColorUtils.compositeColors(text.getCurrentTextColor(), behind);
        double contrast = androidx.core.graphics.ColorUtils.calculateContrast(colour, behind);
        assertTrue(name + String.format(" is %08X on %08X, contrast %.2f", colour, behind, contrast), contrast >= 3);
    }

    /** Fails unless the text fits on one line in the room the field leaves for text. */
    public static void assertShowsWhole(android.widget.TextView field, CharSequence text) {
        float room = field.getWidth() - field.getTotalPaddingLeft() - field.getTotalPaddingRight();
        float needed = field.getPaint().measureText(text.toString());
        assertTrue("\"" + text + "\" needs " + needed + " px, the field has " + room, needed <= room);
    }

    public static void tap(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    /** Row {@code position} of a list as the screen shows it, scrolled into view first. */
    public static View shownRow(androidx.recyclerview.widget.RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        androidx.recyclerview.widget.RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " is not on screen", row);
        return row.itemView;
    }

    /** Row {@code position} of a list as the screen shows it, the list scrolled to it first. */
    public static View shownRow(ListView list, int position) {
        list.setSelection(position);
        settle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The text of a view, which the page, scrolled to it, shows (fails when no part of it is on screen). */
    public static String textOnScreen(View view) {
        view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
        android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue(view.isShown() && view.getGlobalVisibleRect(shown) && !shown.isEmpty());
        return ((android.widget.TextView) view).getText().toString();
    }

    /** The last alert shown and still open, or null. */
    public static androidx.appcompat.app.AlertDialog alert() {
        androidx.appcompat.app.AlertDialog found = null;
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog instanceof androidx.appcompat.app.AlertDialog && dialog.isShowing()) {
                found = (androidx.appcompat.app.AlertDialog) dialog;
            }
        }
        return found;
    }

    /** The description of the open alert, or null when none is open. */
    public static String dialogText() {
        android.app.Dialog dialog = alert();
        if (dialog == null) {
            return null;
        }
        android.widget.TextView description = dialog.findViewById(us.brinonex.elsa.R.id.description);
        return description == null ? "" : description.getText().toString();
    }

    public static String toast() {
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /** Taps row {@code position} of a list where the screen shows it, as a user's tap does. */
    public static void tapRow(ListView list, int position) {
        tap(shownRow(list, position));
    }

    /** The texts the user sees on a screen, each in brackets, in view order. */
    public static String shownText(View view) {
        StringBuilder texts = new StringBuilder();
        if (view instanceof android.widget.TextView && view.isShown()) {
            texts.append('[').append(((android.widget.TextView) view).getText()).append(']');
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts.append(shownText(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
