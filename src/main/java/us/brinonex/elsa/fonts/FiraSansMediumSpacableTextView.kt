/*
 * TextView in medium Fira Sans that widens the gaps between letters. The setText override only
 * stores the raw text and calls applySpacing, which rebuilds the displayed string from it, so the
 * stored text stays unspaced. Changing spacing reruns the same rebuild. A color span set
 * beforehand is laid over the whole result.
 */
package us.brinonex.elsa.fonts

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.ScaleXSpan
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView

/**
 * Fonts can be applied using this TextView.
 */

class FiraSansMediumSpacableTextView : AppCompatTextView {
    private lateinit var text: CharSequence
    private var colorSpan: ForegroundColorSpan? = null

    constructor(context: Context) : super(context) {
        applyTypeface(context)
    }

    override fun performClick(): Boolean {
        return super.performClick()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        applyTypeface(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        applyTypeface(context)
    }

    /**
     * Setting this redraws right away from the stored text.
     */
    var spacing: Float = 0f
        set(value) {
            field = value
            applySpacing()
        }

    private fun applySpacing() {
        val builder = StringBuilder()
        for (i in 0 until text.length) {
            builder.append(text[i])
            if (i + 1 < text.length) {
                // add an extra character is the required spacing.
                builder.append("\u00A0")
            }
        }

        val finalText = SpannableString(builder.toString())
        if (builder.toString().length > 1) {
            // The inserted spaces sit at the odd indices, so stepping by 2 from index 1 reaches
            // each one.
            for (i in 1 until builder.toString().length step 2) {
                finalText.setSpan(ScaleXSpan((spacing + 1) / 10), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        colorSpan?.let { finalText.setSpan(it, 0, finalText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        super.setText(finalText, TextView.BufferType.SPANNABLE)
    }

    private fun applyTypeface(context: Context) {
        if (isInEditMode) {
            return
        }

        val typeface = FontUtils.getFiraSansMediumTypeFace(context)
        setTypeface(typeface)
    }

    /**
     * The span is only stored here; it shows after the next setText call or spacing change.
     */
    fun setColorSpan(colorSpan: ForegroundColorSpan) {
        this.colorSpan = colorSpan
    }

    override fun setText(text: CharSequence, type: TextView.BufferType) {
        this.text = text
        applySpacing()
    }
}
