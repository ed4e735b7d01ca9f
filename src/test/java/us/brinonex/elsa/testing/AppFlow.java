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

    /** Taps a view as a user does: it must be shown and have a size on screen. */
    public static void tap(View view) {
        assertNotNull(view);
        String name = view.getId() == View.NO_ID ? view.toString() : view.getResources().getResourceEntryName(view.getId());
        assertTrue(name + " is not shown", view.isShown());
        assertTrue(name + " has no size on screen: " + view.getWidth() + "x" + view.getHeight(), view.getWidth() > 0 && view.getHeight() > 0);
        view.performClick();
        settle();
    }

    /** Taps the first link in a text where the screen shows it, as a finger on the link does. */
    public static void tapLink(android.widget.TextView text) {
        assertTrue(text.isShown() && text.getWidth() > 0 && text.getHeight() > 0);
        android.text.Spanned spanned = (android.text.Spanned) text.getText();
        android.text.style.ClickableSpan[] links = spanned.getSpans(0, spanned.length(), android.text.style.ClickableSpan.class);
        assertTrue("no link in \"" + spanned + "\"", links.length > 0);
        int start = spanned.getSpanStart(links[0]);
        android.text.Layout layout = text.getLayout();
        int line = layout.getLineForOffset(start);
        float x = text.getTotalPaddingLeft() + (layout.getPrimaryHorizontal(start) + layout.getPrimaryHorizontal(start + 1)) / 2;
        float y = text.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            text.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        settle();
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

    /** Taps row {@code position} of a list, as a user's tap does. */
    public static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        settle();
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
