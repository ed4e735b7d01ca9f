/*
 * Movement method that turns taps on a TextView into ClickableSpan clicks. On press it selects the
 * touched span's range as a highlight, and on release it calls that span's onClick. Touches
 * outside any span clear the selection. One shared instance is attached through install.
 */
package us.brinonex.elsa.screens.game.ielts;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.BaseMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

class PhonemeClickMovementMethod extends BaseMovementMethod {
    /**
     * Created lazily on first install; the class keeps no per-view fields, so one object serves
     * every TextView.
     */
    private static PhonemeClickMovementMethod instance;

    private static PhonemeClickMovementMethod getInstance() {
        if (instance == null) {
            instance = new PhonemeClickMovementMethod();
        }

        return instance;
    }

    public static void install(TextView textView) {
        textView.setMovementMethod(getInstance());
        // The view's own click and long-click handling is switched off, leaving taps to this
        // movement method.
        textView.setClickable(false);
        textView.setLongClickable(false);
    }

    @Override
    public boolean canSelectArbitrarily() {
        return false;
    }

    @Override
    public void initialize(TextView widget, Spannable text) {
        Selection.removeSelection(text);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            // Get pressing coordinates
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Maps the touch from view to layout coordinates: padding is subtracted and scroll
            // added, so scrolled text resolves to the right line and offset.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();

            // Get clicked character
            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int charPosition = layout.getOffsetForHorizontal(line, x);

            // Get ClickableSpans over clicked character
            ClickableSpan[] spans = buffer.getSpans(charPosition, charPosition, ClickableSpan.class);
            if (spans.length > 0) {
                // When spans overlap, only the first one returned is used.
                ClickableSpan span = spans[0];
                if (action == MotionEvent.ACTION_UP) {
                    span.onClick(widget);
                } else {
                    Selection.setSelection(buffer, buffer.getSpanStart(span), buffer.getSpanEnd(span));
                }

                // Returning true consumes the event only when it landed on a span; other touches
                // fall through.
                return true;
            } else {
                Selection.removeSelection(buffer);
            }
        }

        return false;
    }
}
