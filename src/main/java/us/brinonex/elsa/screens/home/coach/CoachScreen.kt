/*
 * Drives the coach tab from the shared CoachHelper instance. initViews must run first to bind the
 * progress label, title and list. updateScreen then refreshes lesson state, writes the
 * played/target counter and installs one of two adapters, chosen by whether coach v3 is active.
 * Both adapters inflate the same row layout into ItemViewHolder, and their click handlers log a
 * training-screen action before handing off to CoachHelper. Analytics calls are skipped when no
 * tracker was passed in.
 */
package us.brinonex.elsa.screens.home.coach

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsEvent
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.content.holder.LocalLesson
import us.brinonex.elsa.firebase.model.CoachV3Mode
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.screens.helper.HomeScreenHelper
import us.brinonex.elsa.screens.home.HomeScreenActivity
import us.brinonex.elsa.utils.LocaleHelper

/**
 * The coach tab: today's progress against the daily goal and either the v3 training modes (each
 * opens its lesson list) or today's coach lessons (each starts the lesson).
 */
class CoachScreen(private val activity: HomeScreenActivity,
                  private val rootView: View,
                  private val analyticsTracker: AnalyticsTracker?,
                  private val preference: Preference?,
                  private val homeScreenHelper: HomeScreenHelper?) {

    /**
     * Taken from CoachHelper.getCoachHelper once per screen; the counts, lists and navigation
     * below all go through this one instance.
     */
    private val coachHelper: CoachHelper = CoachHelper.getCoachHelper()
    private var progressText: TextView? = null
    private var titleText: TextView? = null
    private var itemList: RecyclerView? = null

    /**
     * Must run before updateScreen: until then the view fields are null, and the safe calls in
     * updateScreen leave the screen unchanged. The layout manager is set once here, so every
     * adapter swapped in later already has one.
     */
    fun initViews() {
        progressText = rootView.findViewById(R.id.tv_coach_progress)
        titleText = rootView.findViewById(R.id.tv_coach_title)
        itemList = rootView.findViewById(R.id.rv_coach_items)
        itemList?.layoutManager = LinearLayoutManager(activity)
    }

    /**
     * Calls checkLessons before reading the counts and lists. A new adapter is built on each call,
     * so every refresh rebinds the whole list. For example, 2 played against a target of 3 shows
     * "2/3" and, when tracking, reports Training Finished as false, while 3/3 reports true. A null
     * trackScreenShown counts as false.
     */
    fun updateScreen(trackScreenShown: Boolean?) {
        coachHelper.checkLessons()
        val played = coachHelper.getDailyLessonsCount()
        val target = coachHelper.getDailyLessonTarget()
        progressText?.text = "$played/$target"
        if (coachHelper.isCoachV3()) {
            titleText?.setText(R.string.explore_improve_faster_with_coach)
            itemList?.adapter = ModeAdapter(coachHelper.getCoachModes(activity))
        } else {
            titleText?.setText(R.string.todays_goal)
            itemList?.adapter = LessonAdapter(coachHelper.getDailyLessons())
        }
        if (trackScreenShown == true && analyticsTracker != null) {
            val params = HashMap<String, Any?>()
            params["Lessons Completed Today"] = played
            params["Engine Lesson Count"] = target
            params["Training Finished"] = played >= target
            analyticsTracker.recordEventWithParams(AnalyticsEvent.TRAINING_SCREEN_SHOWN, params)
        }
    }

    /**
     * Sends TRAINING_SCREEN_ACTION with the pressed button under "Button Pressed"; nothing is sent
     * when the screen has no tracker.
     */
    private fun trackAction(button: String) {
        val params = HashMap<String, Any?>()
        params["Button Pressed"] = button
        analyticsTracker?.recordEventWithParams(AnalyticsEvent.TRAINING_SCREEN_ACTION, params)
    }

    /**
     * Row views shared by both adapters; the ids come from coach_screen_item, which both adapters
     * inflate.
     */
    private class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.iv_coach_item_icon)
        val title: TextView = itemView.findViewById(R.id.tv_coach_item_title)
        val subtitle: TextView = itemView.findViewById(R.id.tv_coach_item_subtitle)
        val check: ImageView = itemView.findViewById(R.id.iv_coach_item_check)
    }

    /**
     * An inner class so that rows can reach the enclosing screen's activity, coachHelper and
     * trackAction.
     */
    private inner class ModeAdapter(private val modes: List<CoachV3Mode>) : RecyclerView.Adapter<ItemViewHolder>() {
        override fun getItemCount(): Int = modes.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder =
            ItemViewHolder(LayoutInflater.from(activity).inflate(R.layout.coach_screen_item, parent, false))

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            val mode = modes[position]
            holder.title.text = mode.i18nTtitle ?: ""
            holder.subtitle.text = mode.i18nDescription ?: ""
            // Mode rows hide the completion tick; only lesson rows can show it.
            holder.check.visibility = View.GONE
            // Glide loads the large icon only when a URL is set.
            if (!mode.largeIcon.isNullOrEmpty()) {
                Glide.with(activity).load(mode.largeIcon).into(holder.icon)
            }
            holder.itemView.setOnClickListener {
                // A missing modeId is logged as an empty string but passed on to
                // openModeLessonList as null.
                trackAction(mode.modeId ?: "")
                coachHelper.openModeLessonList(activity, mode.modeId)
            }
        }
    }

    private inner class LessonAdapter(private val lessons: List<LocalLesson>) : RecyclerView.Adapter<ItemViewHolder>() {
        /**
         * Read once per adapter, which means once per updateScreen call, and used for the
         * localized name and description of every row.
         */
        private val language = LocaleHelper.getSelectedDisplayLanguageCode(activity)

        override fun getItemCount(): Int = lessons.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder =
            ItemViewHolder(LayoutInflater.from(activity).inflate(R.layout.coach_screen_item, parent, false))

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            val lesson = lessons[position]
            holder.title.text = lesson.getNameI18n(language) ?: ""
            holder.subtitle.text = lesson.getDescriptionI18n(language) ?: ""
            // The tick marks lessons already played in the coach; GONE is set explicitly because
            // row views are recycled between positions.
            holder.check.visibility = if (lesson.isPlayedInCoach) View.VISIBLE else View.GONE
            holder.itemView.setOnClickListener {
                trackAction("Start Lesson")
                // The first argument is passed as null; the lesson and module ids identify what to
                // start.
                coachHelper.startLesson(null, lesson.lessonId, lesson.moduleId, activity)
            }
        }
    }
}
