/*
 * A clickable text span whose click does nothing; it only restyles the text, with an optional
 * underline and a fixed colour parsed from a hex string.
 */
package us.brinonex.elsa.utils;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class LookUpMoreSpannable extends ClickableSpan {

    private boolean underlined = true;

    /**
     * Package-private, so spans are created only within this package; the constructor argument
     * always replaces the default of true.
     */
    LookUpMoreSpannable(boolean isUnderlined) {
        underlined = isUnderlined;
    }

    @Override
    public void onClick(View widget) {
    }

    @Override
    public void updateDrawState(TextPaint drawState) {
        drawState.setUnderlineText(underlined);
        // The colour string is parsed again on each redraw.
        drawState.setColor(Color.parseColor("#33B6FF"));
    }
}
