package us.brinonex.elsa.screens.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import us.brinonex.elsa.R
import us.brinonex.elsa.utils.ViewUtils

class AnimatedImageView : AppCompatImageView {
    /**
     * Gates all line drawing; `pulsate` never sets it, so a caller must switch it on first.
     */
    var active: Boolean = false
    private var innerLength: Float = 0f
    private var outerLength: Float = 0f
    private var paint: Paint? = null

    // -1 means the default white color is used
    var lineColor = -1
        set(value) {
            field = value
            paint?.color = ContextCompat.getColor(context, value)
        }

    constructor(context: Context) : super(context) {
        initPaint()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initPaint()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initPaint()
    }

    private fun initPaint() {
        paint = Paint().apply { isAntiAlias = true }
        // Runs from every constructor before a caller can assign `lineColor`, so the initial
        // stroke color is always white.
        paint?.color = ContextCompat.getColor(context, if (lineColor == -1) R.color.white else lineColor)
        paint?.style = Paint.Style.STROKE
        paint?.strokeWidth = ViewUtils.convertDpToPixel(5f, context)
        paint?.strokeCap = Paint.Cap.ROUND
    }

    override fun onDraw(canvas: Canvas?) {
        if (active) {
            paint?.let {
                val centerX = (width / 2).toFloat()
                val centerY = (height / 2).toFloat()
                // Side lines sit this far from the centre and share `innerLength`, while the
                // middle line uses `outerLength`.
                val interval = ViewUtils.convertDpToPixel(15f, context)
                val leftInnerX = centerX - interval
                val rightInnerX = centerX + interval
                canvas?.drawLine(centerX, centerY, centerX, centerY - outerLength, it)
                canvas?.drawLine(leftInnerX, centerY, leftInnerX, centerY - innerLength, it)
                canvas?.drawLine(rightInnerX, centerY, rightInnerX, centerY - innerLength, it)
                canvas?.drawLine(centerX, centerY, centerX, centerY + outerLength, it)
                canvas?.drawLine(leftInnerX, centerY, leftInnerX, centerY + innerLength, it)
                canvas?.drawLine(rightInnerX, centerY, rightInnerX, centerY + innerLength, it)
            }
        }
        // Called after the lines, so the image is painted over them.
        super.onDraw(canvas)
    }

    /**
     * If 25dp and 15dp convert to 50 and 30 pixels, magnitude 8 gives outer 40 and inner 10.
     * Magnitude 20 gives 100, which is capped to 50, leaving inner 20.
     */
    fun pulsate(magnitude: Float) {
        val maxLength = ViewUtils.convertDpToPixel(25.0f, context)
        val interval = ViewUtils.convertDpToPixel(15.0f, context)
        outerLength = magnitude * 5
        if (outerLength > maxLength) {
            outerLength = maxLength
        }
        if (outerLength < 0.0f) {
            // A negative magnitude leaves a 2-pixel stub rather than nothing.
            outerLength = 2.0f
        }
        innerLength = outerLength - interval
        if (innerLength < 0.0f) {
            // When outer is shorter than the 15dp gap, the side lines shrink to 2 pixels instead
            // of going negative.
            innerLength = 2.0f
        }
        invalidate()
    }

    fun stopRecordingAnimation() {
        outerLength = 0.0f
        innerLength = 0.0f
        invalidate()
        // Clearing happens on the calling thread before the next frame, so the pending redraw
        // already sees `active` as false and draws no lines.
        active = false
    }
}
