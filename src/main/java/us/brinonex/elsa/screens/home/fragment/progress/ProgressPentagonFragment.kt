/*
 * Fills the progress screen from the global score model in preferences and from today's lesson
 * count. It shows "-" for every score when no model exists or the model is only a bootstrap.
 * onViewCreated captures the view references and then calls populateData. populateData can be
 * called again later with refresh true, which also starts a daily statistics fetch when
 * preferences hold none. trackProgressScreenShownEvent reads the same score and lesson count for
 * an analytics event.
 */
package us.brinonex.elsa.screens.home.fragment.progress

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsEvent
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.score.model.GlobalScoreModel
import us.brinonex.elsa.screens.helper.DayStatsHandler

/**
 * Progress tab in the pentagon design: the five skill scores (pronunciation, word stress,
 * intonation, fluency, listening), the overall native speaker score and today's lessons.
 */
open class ProgressPentagonFragment : Fragment() {
    /**
     * Null until onViewCreated. populateData writes through ?., so a call made before then leaves
     * the views untouched instead of failing.
     */
    private var overallText: TextView? = null
    private var lessonsTodayText: TextView? = null
    private var skillsLayout: LinearLayout? = null

    /**
     * Open so a subclass can inflate another layout. That layout still needs tv_overall_score,
     * tv_lessons_today and ll_skill_scores, or the matching reference stays null and its part is
     * skipped.
     */
    protected open val layoutId: Int
        get() = R.layout.fragment_progress_pentagon

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(layoutId, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        overallText = view.findViewById(R.id.tv_overall_score)
        lessonsTodayText = view.findViewById(R.id.tv_lessons_today)
        skillsLayout = view.findViewById(R.id.ll_skill_scores)
        populateData(false)
    }

    private fun getScores(): GlobalScoreModel? =
        GlobalContext.get<Preference>(GlobalContext.PREFS)?.globalScoreHolder

    fun populateData(refresh: Boolean) {
        val context = context ?: return
        // The first fill from onViewCreated passes false, so a missing statistics record is only
        // requested on a later refresh call.
        if (refresh && GlobalContext.get<Preference>(GlobalContext.PREFS)?.statisctics == null) {
            DayStatsHandler().fetchDailyStatistics()
        }
        val scores = getScores()
        // A null model and a bootstrap model are treated alike. scores!! is only reached when
        // bootstrap is false, so scores is non-null there. Example: 72.5 rounds to 73 and shows
        // "73%".
        val bootstrap = scores == null || scores.isBootstrap
        overallText?.text = if (bootstrap) "-" else "${Math.round(scores!!.globalNativeSpeakerPercentage)}%"
        lessonsTodayText?.text = DayStatsHandler().lessonsFinishedToday.toString()
        skillsLayout?.let { layout ->
            layout.removeAllViews()
            // This order is the display order. A missing model gives 0 for each skill, but those
            // zeros are never shown because bootstrap is then true and each row shows "-".
            val skills = listOf(
                R.string.pentagon_pronunciation to (scores?.ons ?: 0f),
                R.string.word_stress to (scores?.wss ?: 0f),
                R.string.pentagon_intonation to (scores?.sis ?: 0f),
                R.string.pentagon_fluency to (scores?.fls ?: 0f),
                R.string.game_title_listening to (scores?.lis ?: 0f))
            skills.forEach { (nameId, score) ->
                val row = TextView(context)
                row.text = "${getString(nameId)}: ${if (bootstrap) "-" else "${Math.round(score)}%"}"
                layout.addView(row)
            }
        }
    }

    fun trackProgressScreenShownEvent(source: String?) {
        val tracker: AnalyticsTracker? = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER)
        val scores = getScores()
        val params = HashMap<String, Any?>()
        params["Source"] = source
        // Sends 0 when no model exists, unlike the screen, which shows "-". Bootstrap scores are
        // sent as they are.
        params["Native Speaker Score"] = scores?.globalNativeSpeakerPercentage ?: 0f
        params["Lessons Today"] = DayStatsHandler().lessonsFinishedToday
        tracker?.recordEventWithParams(AnalyticsEvent.TRAINING_SCREEN_SHOWN, params)
    }
}
