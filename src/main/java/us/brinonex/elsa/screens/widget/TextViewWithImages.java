/*
 * A text view that turns tags such as [img src=name/] into centred images of the drawable resource
 * with that name. Every setText call goes through buildSpannable, which finds each tag and covers
 * it with a CenteredImageSpan. While doing so it records in the multiline field whether the last
 * tag was replaced. setText reads that flag straight away to choose the minimum line count and the
 * vertical gravity.
 */
package us.brinonex.elsa.screens.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextViewWithImages extends AppCompatTextView {
    private boolean multiline = false;

    public TextViewWithImages(Context context) {
        super(context);
    }

    public TextViewWithImages(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewWithImages(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private Spannable buildSpannable(Context context, CharSequence inputText) {
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(inputText);
        replaceImageTags(context, spannable);
        return spannable;
    }

    private void replaceImageTags(Context context, Spannable text) {
        // The \Q…\E parts are literal. Group 1 is the resource name, limited to letters, digits
        // and underscores, so "[img src=ic_star/]" yields "ic_star" and a name with a dash doesn't
        // match.
        Pattern imgTagRegEx = Pattern.compile("\\Q[img src=\\E([a-zA-Z0-9_]+?)\\Q/]\\E");
        Matcher matcher = imgTagRegEx.matcher(text);
        multiline = false;

        while (matcher.find()) {
            boolean replace = true;
            ImageSpan[] existingSpans;

            // Image spans lying wholly inside the tag are removed so the tag can be replaced
            // again. A span that reaches outside the tag leaves this tag as it is.
            for (ImageSpan span : (existingSpans = text.getSpans(matcher.start(), matcher.end(), ImageSpan.class))) {
                if (text.getSpanStart(span) >= matcher.start()
                        && text.getSpanEnd(span) <= matcher.end()) {
                    // existing span inside the tag, remove it
                    text.removeSpan(span);
                } else {
                    replace = false;
                    break;
                }
            }
            CharSequence resource = text.subSequence(matcher.start(1), matcher.end(1));
            String resourceStr = resource.toString();
            resourceStr = resourceStr.trim();
            // getIdentifier returns 0 when no drawable has that name.
            int resourceID = context.getResources().getIdentifier(resourceStr, "drawable", context.getPackageName());

            // Overwritten on each match, so only the last tag decides the layout; text with no
            // tags stays single-line.
            multiline = replace;
            if (replace) {
                text.setSpan(new CenteredImageSpan(context, resourceID), matcher.start(), matcher.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    @Override
    public void setText(final CharSequence inputText, BufferType type) {
        final Spannable spannable = buildSpannable(this.getContext(), inputText);

        if (multiline) {
            setMinLines(2);
            setGravity(Gravity.TOP);
        } else {
            setMinLines(1);
            setGravity(Gravity.CENTER_VERTICAL);
        }

        // The text is always stored as SPANNABLE, whatever buffer type was requested.
        super.setText(spannable, TextView.BufferType.SPANNABLE);
    }

}
