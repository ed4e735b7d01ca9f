/*
 * TextView that shows the light Fira Sans typeface from FontUtils; each constructor calls super
 * first and then applyTypeface, so the font is set however the view is created.
 */
package us.brinonex.elsa.fonts

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Extends TextView and applies custom font.
 */

class FiraSansLightTextView : AppCompatTextView {

    constructor(context: Context) : super(context) {
        applyTypeface(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        applyTypeface(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        applyTypeface(context)
    }

    private fun applyTypeface(context: Context) {
        // In layout previews FontUtils is skipped and the default font is shown.
        if (isInEditMode) {
            return
        }

        val typeface = FontUtils.getFiraSansLightTypeFace(context)
        setTypeface(typeface)
    }
}
