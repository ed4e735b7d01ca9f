package us.brinonex.elsa.screens.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.style.LineBackgroundSpan;
import android.widget.TextView;

/**
 * Paints a rounded background behind the characters start..end (end exclusive) of the text view,
 * line by line, so a range that wraps gets one box per line. The span may cover more text than
 * the range; only the range is painted. The corner radius is in dp.
 */
public class ColoredBackgroundSpan implements LineBackgroundSpan {
    private final TextView textView;
    private final int start;
    private final int end;
    private final int color;
    private final float cornerRadius;
    private final RectF rect = new RectF();

    public ColoredBackgroundSpan(TextView textView, int start, int end, int color, int cornerRadiusDp) {
        this.textView = textView;
        this.start = start;
        this.end = end;
        this.color = color;
        this.cornerRadius = cornerRadiusDp * textView.getResources().getDisplayMetrics().density;
    }

    @Override
    public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline,
                               int bottom, CharSequence text, int lineStart, int lineEnd, int lineNumber) {
        Layout layout = textView.getLayout();
        int from = Math.max(start, lineStart);
        int to = Math.min(end, lineEnd);
        if (layout == null || from >= to) {
            return;
        }
        int line = layout.getLineForOffset(from);
        float x1 = layout.getPrimaryHorizontal(from);
        float x2 = (to >= layout.getLineEnd(line)) ? layout.getLineRight(line) : layout.getPrimaryHorizontal(to);
        int oldColor = paint.getColor();
        Paint.Style oldStyle = paint.getStyle();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        rect.set(Math.min(x1, x2), top, Math.max(x1, x2), bottom);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        paint.setColor(oldColor);
        paint.setStyle(oldStyle);
    }
}
