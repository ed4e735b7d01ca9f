/*
 * A text view that sets the SF Pro Display bold face in each of its three constructors, taking it
 * from FontUtils so every instance shares one loaded Typeface.
 */
package us.brinonex.elsa.fonts

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Fonts can be applied using this TextView.
 */

class SFPRODISPLAYTextBoldTextView : AppCompatTextView {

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
        // In the layout editor preview the asset load is skipped and the default face stays.
        if (isInEditMode) {
            return
        }

        val typeface = FontUtils.getSFPRODISPLAYTextBoldTypeFace(context)
        setTypeface(typeface)
    }
}
