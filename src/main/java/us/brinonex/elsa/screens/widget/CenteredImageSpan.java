/*
 * An image span that lines up the drawable's vertical centre with the middle of the text. getSize
 * widens the line's font metrics so the image fits, and draw shifts the image to that same centre,
 * halfway between ascent and descent.
 */
package us.brinonex.elsa.screens.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;

/**
 * An image span drawn centred on the text line instead of sitting on the baseline.
 */
public class CenteredImageSpan extends ImageSpan {

    public CenteredImageSpan(Context context, int resourceId) {
        super(context, resourceId);
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable drawable = getDrawable();
        int height = drawable.getBounds().height();
        if (fm != null) {
            Paint.FontMetricsInt paintMetrics = paint.getFontMetricsInt();
            int textHeight = paintMetrics.descent - paintMetrics.ascent;
            // Offsets are measured from the baseline: ascent -30 and descent 10 give a centre of
            // -10, and a 60px image then sets ascent to -40 and descent to 20.
            int centre = paintMetrics.ascent + textHeight / 2;
            fm.ascent = Math.min(paintMetrics.ascent, centre - height / 2);
            fm.descent = Math.max(paintMetrics.descent, centre + height / 2);
            fm.top = fm.ascent;
            fm.bottom = fm.descent;
        }
        // The advance is bounds.right, so the image is placed as if its bounds start at x 0.
        return drawable.getBounds().right;
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, @NonNull Paint paint) {
        Drawable drawable = getDrawable();
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        int centre = y + (metrics.descent + metrics.ascent) / 2;
        int translateY = centre - drawable.getBounds().height() / 2;
        canvas.save();
        canvas.translate(x, translateY);
        drawable.draw(canvas);
        canvas.restore();
    }
}
