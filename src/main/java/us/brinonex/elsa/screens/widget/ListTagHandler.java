/*
 * A tag handler that keeps two stacks. One holds a counter per open list: 0 for bulleted, and the
 * next number for numbered. The other holds the output offset where each open item's text begins.
 * Opening an item in a numbered list writes its number and bumps the counter. Closing an item in a
 * bulleted list spans its text with a bullet.
 */
package us.brinonex.elsa.screens.widget;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.BulletSpan;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Renders <ul>/<li> (and <ol> with numbers) for Html.fromHtml on versions that ignore them: each
 * item starts on its own line, with a bullet (indented per nesting level) or its number.
 */
public class ListTagHandler implements Html.TagHandler {
    private static final int INDENT_PX = 20;

    private final Deque<Integer> lists = new ArrayDeque<>();
    private final Deque<Integer> itemStarts = new ArrayDeque<>();

    public ListTagHandler() {
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        // Tags match in any case, so <UL> counts too.
        String name = tag.toLowerCase();
        if (name.equals("ul") || name.equals("ol")) {
            if (opening) {
                // 0 marks a bulleted list; numbered lists count their items from 1.
                lists.push(name.equals("ol") ? 1 : 0);
            } else if (!lists.isEmpty()) {
                lists.pop();
            }
            ensureLineBreak(output);
        } else if (name.equals("li")) {
            if (opening) {
                ensureLineBreak(output);
                int number = lists.isEmpty() ? 0 : lists.peek();
                if (number > 0) {
                    output.append(String.valueOf(number)).append(". ");
                    // Replaces the top counter: the first item of an <ol> writes "1. " and leaves
                    // 2.
                    lists.pop();
                    lists.push(number + 1);
                }
                itemStarts.push(output.length());
            } else {
                ensureLineBreak(output);
                if (!itemStarts.isEmpty()) {
                    int start = itemStarts.pop();
                    // Depth of open lists, at least 1. INDENT_PX is in pixels, so a second-level
                    // item is indented 40px.
                    int level = Math.max(1, lists.size());
                    boolean bulleted = lists.isEmpty() || lists.peek() == 0;
                    // An empty item gets no span.
                    if (bulleted && start < output.length()) {
                        output.setSpan(new BulletSpan(INDENT_PX * level), start, output.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
    }

    private static void ensureLineBreak(Editable output) {
        int length = output.length();
        // Empty output gets no leading line break.
        if (length > 0 && output.charAt(length - 1) != '\n') {
            output.append('\n');
        }
    }
}
