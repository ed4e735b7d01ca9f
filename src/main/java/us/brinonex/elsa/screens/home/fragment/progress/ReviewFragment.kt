/*
 * Wires the three entry rows of the word bank tab to their screens. When the tab is selected, it
 * asks the learning engine to load exercises and then hands the screen to the embedded word bank
 * fragment. Both word-list rows open the same list activity and differ only in the boolean extra.
 */
package us.brinonex.elsa.screens.home.fragment.progress

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import us.brinonex.elsa.R
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.learning.LearningEngine
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.home.custom.list.MyCustomListScreenActivity
import us.brinonex.elsa.screens.home.custom.list.WordBankListScreenActivity

/**
 * Word bank tab: the mastered and needs-work word lists, the user's study sets, and the word bank by
 * game type and list (WordBankFragment, refreshed when the tab is selected).
 */
class ReviewFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_review, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.ll_mastered).setOnClickListener { openWordList(true) }
        view.findViewById<View>(R.id.ll_needed_work).setOnClickListener { openWordList(false) }
        view.findViewById<View>(R.id.ll_study_sets).setOnClickListener {
            startActivity(Intent(activity, MyCustomListScreenActivity::class.java))
        }
    }

    private fun openWordList(mastered: Boolean) {
        val intent = Intent(activity, WordBankListScreenActivity::class.java)
        // This extra is the only difference between the mastered row and the needs-work row.
        intent.putExtra("word.bank.master", mastered)
        startActivity(intent)
    }

    fun onAchievementSelected(screen: ScreenBase?) {
        // Skipped when the host screen is missing or already closed, so nothing is loaded for a
        // screen that can't show it.
        if (screen == null || screen.isActivityClosed) return
        val engine: LearningEngine? = GlobalContext.get(GlobalContext.LEARNING_ENGINE)
        // Requested before the child fragment is notified, so the load has already been asked for
        // when the word bank fragment reacts.
        engine?.loadExercises()
        // childFragmentManager is only touched while the fragment is added. The as? cast yields
        // null when word_bank holds no WordBankFragment, and the call is then skipped.
        if (isAdded) (childFragmentManager.findFragmentById(R.id.word_bank) as? WordBankFragment)?.onWordBankSelected(screen)
    }
}
