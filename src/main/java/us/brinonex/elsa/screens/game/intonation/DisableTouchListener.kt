package us.brinonex.elsa.screens.game.intonation

import android.view.MotionEvent
import android.view.View

// Disables touch by consuming all touch events
internal object DisableTouchListener : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // Returning true swallows every touch, so the view never reacts.
        return true
    }
}
