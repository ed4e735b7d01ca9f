/*
 * A span that puts a given Typeface object on the text paint for both drawing and measuring,
 * rather than looking up a family by name. When the paint's previous style asks for bold or italic
 * that the new typeface lacks, it simulates them with fake bold and a skew.
 */
package us.brinonex.elsa.screens.widget;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

import org.jetbrains.annotations.NotNull;

public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface typeface;

    public CustomTypefaceSpan(Typeface typeface) {
        // The family name passed on has no effect here, because both update methods apply the
        // stored Typeface directly.
        this("", typeface);
    }

    private CustomTypefaceSpan(String family, Typeface typeface) {
        super(family);
        this.typeface = typeface;
    }

    private void applyTypeface(Paint paint, Typeface typeface) {
        int oldStyle;

        Typeface old = paint.getTypeface();
        if (old == null) {
            oldStyle = 0;
        } else {
            oldStyle = old.getStyle();
        }

        // Keeps the styles the old paint had but the new typeface lacks: an old BOLD|ITALIC style
        // with a bold typeface leaves ITALIC, so only the skew is applied.
        int fakeStyle = oldStyle & ~typeface.getStyle();

        if ((fakeStyle & android.graphics.Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fakeStyle & android.graphics.Typeface.ITALIC) != 0) {
            // A negative horizontal skew slants glyphs to the right to stand in for italic.
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(typeface);
    }

    @Override
    public void updateDrawState(@NotNull TextPaint textPaint) {
        applyTypeface(textPaint, typeface);
    }

    @Override
    public void updateMeasureState(@NotNull TextPaint textPaint) {
        // Measurement uses the same typeface and fake styles as drawing, so measured widths match
        // the drawn text.
        applyTypeface(textPaint, typeface);
    }

}
