/*
 * Binds the score labels and buttons in onViewCreated and fills them from the preferences in
 * fetchData. Subclasses replace the layout by overriding layoutId, and the view ids looked up here
 * must exist in it; tv_take_test in particular gets its listener without a null check. fetchData
 * is public so the host can refresh after a new test, and before the view exists it does nothing.
 */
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
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.screens.game.assessment.AssessmentDetailedReportScreen
import us.brinonex.elsa.screens.game.assessment.AssessmentIntroScreen

/**
 * Assessment tab: the user's English proficiency score (EPS) and IELTS estimate from the last
 * test, a button to take the test and, once taken, one for the detailed report.
 */
open class AssessmentFragment : Fragment() {
    private var epsText: TextView? = null
    private var ieltsText: TextView? = null
    private var reportButton: View? = null

    /**
     * Subclasses override this to inflate their own layout while keeping this fragment's logic.
     */
    protected open val layoutId: Int
        get() = R.layout.fragment_assessment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(layoutId, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        epsText = view.findViewById(R.id.tv_eps_score)
        ieltsText = view.findViewById(R.id.tv_ielts_score)
        reportButton = view.findViewById(R.id.tv_detailed_report)
        view.findViewById<View>(R.id.tv_take_test).setOnClickListener {
            startActivity(Intent(activity, AssessmentIntroScreen::class.java))
        }
        reportButton?.setOnClickListener {
            val intent = Intent(activity, AssessmentDetailedReportScreen::class.java)
            intent.putExtra("is.from.progress.screen", true)
            startActivity(intent)
        }
        fetchData()
    }

    /**
     * A score of zero or less, or no stored scores, shows "-". EPS is rounded to a whole percent,
     * so 72.6 shows "73%", while IELTS is shown as the raw float, so 6.5 shows "6.5". The report
     * button appears only when assessment results are stored.
     */
    fun fetchData() {
        if (view == null) return
        val prefs: Preference? = GlobalContext.get(GlobalContext.PREFS)
        val scores = prefs?.globalScoreHolder
        // The negation applies to the whole expression, so missing preferences count as not
        // tested.
        val tested = !prefs?.assessmentGameResultEntries.isNullOrEmpty()
        val eps = scores?.eps ?: 0f
        val ielts = scores?.ielts ?: 0f
        epsText?.text = if (eps > 0f) "${Math.round(eps)}%" else "-"
        ieltsText?.text = if (ielts > 0f) ielts.toString() else "-"
        reportButton?.visibility = if (tested) View.VISIBLE else View.GONE
    }
}
