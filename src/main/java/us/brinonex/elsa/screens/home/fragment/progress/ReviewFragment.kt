package us.brinonex.elsa.screens.home.fragment.progress

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import us.brinonex.elsa.R
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.learning.LearningEngine
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.home.custom.list.MyCustomListScreenActivity
import us.brinonex.elsa.screens.home.custom.list.WordBankListScreenActivity

/**
 * Word bank tab: how many words are mastered and how many need work, each opening its word list,
 * the user's study sets, and the word bank by game type and list (WordBankFragment, refreshed when
 * the tab is selected).
 */
class ReviewFragment : Fragment() {
    private var masteredCount: TextView? = null
    private var neededWorkCount: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_review, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        masteredCount = view.findViewById(R.id.tv_mastered_count)
        neededWorkCount = view.findViewById(R.id.tv_needed_work_count)
        view.findViewById<View>(R.id.ll_mastered).setOnClickListener { openWordList(true) }
        view.findViewById<View>(R.id.ll_needed_work).setOnClickListener { openWordList(false) }
        view.findViewById<View>(R.id.ll_study_sets).setOnClickListener {
            startActivity(Intent(activity, MyCustomListScreenActivity::class.java))
        }
        updateCounts()
    }

    private fun openWordList(mastered: Boolean) {
        val intent = Intent(activity, WordBankListScreenActivity::class.java)
        intent.putExtra("word.bank.master", mastered)
        startActivity(intent)
    }

    private fun updateCounts() {
        val engine: LearningEngine? = GlobalContext.get(GlobalContext.LEARNING_ENGINE)
        masteredCount?.text = (engine?.getExercises(LearningEngine.LearnedCategory.MASTERED)?.size ?: 0).toString()
        neededWorkCount?.text = (engine?.getExercises(LearningEngine.LearnedCategory.NEEDED_WORK)?.size ?: 0).toString()
    }

    fun onAchievementSelected(screen: ScreenBase?) {
        if (screen == null || screen.isActivityClosed) return
        val engine: LearningEngine? = GlobalContext.get(GlobalContext.LEARNING_ENGINE)
        engine?.loadExercises()
        updateCounts()
        if (isAdded) (childFragmentManager.findFragmentById(R.id.word_bank) as? WordBankFragment)?.onWordBankSelected(screen)
    }
}
