/*
 * Fills the progress tab in populateData, which onViewCreated calls after binding the text views
 * and the week container. Each call builds a new DayStatsHandler and DailyGoalHelper, so calling
 * populateData again re-reads the numbers. trackProgressScreenShownEvent does not touch the views
 * and reports TRAINING_SCREEN_SHOWN with the caller's source and today's lesson count.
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
import us.brinonex.elsa.screens.helper.DailyGoalHelper
import us.brinonex.elsa.screens.helper.DayStatsHandler

/**
 * Progress tab: today's lessons against the daily goal, practiced minutes, the native speaker
 * score and the lessons of the last seven days.
 */
open class ProgressFragment : Fragment() {
    private var lessonsTodayText: TextView? = null
    private var dailyGoalText: TextView? = null
    private var minutesText: TextView? = null
    private var nativeScoreText: TextView? = null
    private var weekLayout: LinearLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_progress, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lessonsTodayText = view.findViewById(R.id.tv_lessons_today)
        dailyGoalText = view.findViewById(R.id.tv_daily_goal)
        minutesText = view.findViewById(R.id.tv_practiced_minutes)
        nativeScoreText = view.findViewById(R.id.tv_native_score)
        weekLayout = view.findViewById(R.id.ll_week_stats)
        populateData()
    }

    /**
     * Needs an attached context for getString and for the week rows; without one it returns having
     * changed nothing.
     */
    fun populateData() {
        val context = context ?: return
        val stats = DayStatsHandler()
        val goal = DailyGoalHelper().getDailyLesson()
        lessonsTodayText?.text = stats.lessonsFinishedToday.toString()
        // A goal of 3 shows the todays_goal text followed by ": 3".
        dailyGoalText?.text = "${getString(R.string.todays_goal)}: $goal"
        minutesText?.text = getString(R.string.minutes_day, stats.practicedMinutes.toString())
        // The native speaker score is rounded to a whole percent, so 84.5 shows "85%".
        nativeScoreText?.text = "${Math.round(stats.nativeSpeaker)}%"
        weekLayout?.let { layout ->
            layout.removeAllViews()
            // Each entry becomes one plain TextView row in the form "day: count", added in the
            // iteration order of lessonCountForLastSevenDays.
            stats.lessonCountForLastSevenDays.forEach { (day, count) ->
                val row = TextView(context)
                row.text = "$day: $count"
                layout.addView(row)
            }
        }
    }

    /**
     * Builds its own DayStatsHandler, so it works whether or not the view exists; when no tracker
     * is registered, nothing is sent.
     */
    fun trackProgressScreenShownEvent(source: String?) {
        val tracker: AnalyticsTracker? = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER)
        val params = HashMap<String, Any?>()
        params["Source"] = source
        params["Lessons Today"] = DayStatsHandler().lessonsFinishedToday
        tracker?.recordEventWithParams(AnalyticsEvent.TRAINING_SCREEN_SHOWN, params)
    }
}
