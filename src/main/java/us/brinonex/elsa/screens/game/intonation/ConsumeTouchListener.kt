package us.brinonex.elsa.screens.game.intonation

import android.view.MotionEvent
import android.view.View

// A listener to consume touch events on views
internal object ConsumeTouchListener : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // Returning true consumes every event before the view's own touch handling.
        return true
    }
}
