/*
 * Linearly interpolates between the values given to applyAnimation, which must be set before the
 * animation starts; both default to 0.
 */
package us.brinonex.elsa.screens.game.karaoke

import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ProgressBar

/**
 * Moves a progress bar from one value to another over the animation's duration.
 */
class KaraokeProgressAnimation(private val progressBar: ProgressBar?) : Animation() {

    private var from = 0f
    private var to = 0f

    fun applyAnimation(from: Float, to: Float) {
        this.from = from
        this.to = to
    }

    override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
        super.applyTransformation(interpolatedTime, t)
        // For example, from 20 to 60 at interpolated time 0.5 gives 40; toInt truncates any
        // fraction.
        val value = from + (to - from) * interpolatedTime
        progressBar?.progress = value.toInt()
    }
}
