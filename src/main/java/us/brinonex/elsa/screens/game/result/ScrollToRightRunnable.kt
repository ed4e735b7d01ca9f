/*
 * Scrolls the wrapped horizontal scroll view fully to its right edge each time it runs.
 */
package us.brinonex.elsa.screens.game.result

import android.view.View
import android.widget.HorizontalScrollView

internal class ScrollToRightRunnable(private val view: HorizontalScrollView) : Runnable {

    override fun run() {
        view.fullScroll(View.FOCUS_RIGHT)
    }
}
