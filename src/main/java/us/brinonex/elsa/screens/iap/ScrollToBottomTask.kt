/*
 * Scrolls the given ScrollView to its bottom when run, so it can be posted with a delay; a null
 * view does nothing.
 */
package us.brinonex.elsa.screens.iap

import android.view.View
import android.widget.ScrollView

class ScrollToBottomTask : Runnable {
    private var scrollView: ScrollView? = null

    constructor(scrollView: ScrollView?) {
        this.scrollView = scrollView
    }

    override fun run() {
        scrollView?.fullScroll(View.FOCUS_DOWN)
    }
}
