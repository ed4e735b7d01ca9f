package us.brinonex.elsa.screens.home.fragment.progress

import us.brinonex.elsa.R

/**
 * The pentagon progress tab with the Pro-tag design.
 */
class NewProgressPentagonFragment : ProgressPentagonFragment() {
    override val layoutId: Int
        get() = R.layout.fragment_new_progress_pentagon
}
