/*
 * Registered as a global layout listener, it unregisters itself on its first call. It then uses
 * the Layout of the last line to find where the ellipsis began, rebuilds a shorter text ending in
 * a clickable link, and swaps that text into the view.
 */
package us.brinonex.elsa.utils;

import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import us.brinonex.elsa.screens.game.curriculum.GameV3Interface;

/**
 * Runs once after the text view is laid out. When its text is cut off (ellipsized), the visible
 * part ends in a "... More" link that hands the full text to the game screen.
 */
public class TruncationListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private static final String MORE = "... More";

    private final TextView textView;
    private final GameV3Interface gameV3Interface;

    public TruncationListener(TextView textView, GameV3Interface gameV3Interface) {
        this.textView = textView;
        this.gameV3Interface = gameV3Interface;
    }

    @Override
    public void onGlobalLayout() {
        // Removed before setText, which can lay the view out again and would otherwise call this
        // listener on the shortened text.
        ViewTreeObserver observer = textView.getViewTreeObserver();
        if (observer != null && observer.isAlive()) {
            observer.removeOnGlobalLayoutListener(this);
        }

        Layout layout = textView.getLayout();
        if (layout == null || layout.getLineCount() == 0) {
            return;
        }
        int lastLine = layout.getLineCount() - 1;
        if (layout.getEllipsisCount(lastLine) <= 0) {
            return;
        }

        final String fullText = textView.getText().toString();
        // Offset in the full text where the ellipsis starts: the last line's start plus the
        // ellipsis start within that line.
        int visibleEnd = layout.getLineStart(lastLine) + layout.getEllipsisStart(lastLine);
        // Leaves room for a space and the 8 characters of MORE: a visible end of 120 keeps 111
        // characters, and short text clamps to 0.
        int keep = Math.max(0, Math.min(fullText.length(), visibleEnd) - MORE.length() - 1);
        SpannableStringBuilder preview = new SpannableStringBuilder(fullText.substring(0, keep).trim());
        preview.append(' ');
        int linkStart = preview.length();
        preview.append(MORE);
        preview.setSpan(new LookUpMoreSpannable(false) {
            @Override
            public void onClick(View widget) {
                if (gameV3Interface != null) {
                    gameV3Interface.seeMoreButtonClickCallback(fullText);
                }
            }
        }, linkStart, preview.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without a link movement method, taps on the span would not reach its onClick.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(preview, TextView.BufferType.SPANNABLE);
    }
}
