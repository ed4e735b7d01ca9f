/*
 * Shows the lessons of one coach mode as a list and lets the user start the next unplayed lesson
 * or pick one row. onCreate reads the mode id and optional day from the intent, resolves the mode
 * through CoachHelper, and asks it for the lessons. The fetch callback stores the lessons and
 * their played counts, then setupViews builds the list and the bottom button. The label written on
 * that button later decides what its click does. onRestart asks CoachHelper for a fresh played
 * count and fetches the lessons again when it has grown, so the rows and counts catch up after a
 * lesson is played.
 */
package us.brinonex.elsa.screens.home.coach

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsEvent
import us.brinonex.elsa.content.holder.LocalLesson
import us.brinonex.elsa.firebase.model.CoachV3Mode
import us.brinonex.elsa.game.GameType
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.dialogs.PopupConfirmUnlockPro
import us.brinonex.elsa.screens.ftue.d0.FTUED0Helper
import us.brinonex.elsa.screens.iap.SubscriptionUtils
import us.brinonex.elsa.screens.utils.LevelViewUtils
import us.brinonex.elsa.utils.AlertUtils
import us.brinonex.elsa.utils.LocaleHelper
import us.brinonex.elsa.utils.StringUtils

//screen listing the lessons of a coach v3 mode
class CoachV3LessonListScreen : ScreenBase() {
    private var recyclerView: RecyclerView? = null
    private var coachHelper: CoachHelper? = null
    private var modeIcon: ImageView? = null
    private var lessonListScroll: NestedScrollView? = null
    private var gameTitle: TextView? = null
    private var gameDescription: TextView? = null
    private var startText: TextView? = null
    private var closeIcon: ImageView? = null
    /**
     * Null until onCreate resolves it; the failure path of fetchLessons may replace it with the
     * recommended mode.
     */
    private var coachMode: CoachV3Mode? = null
    private var lessons: List<LocalLesson>? = null
    /**
     * Number of fetched lessons whose isPlayedInCoach is true; it stays 0 until the first fetch
     * succeeds.
     */
    private var completedLessonsCount: Int = 0
    private var totalLessonsCount: Int = 0
    /**
     * Read once in onCreate, after the mode is found to be valid, so a subscription change is not
     * seen while this screen stays open.
     */
    private var proUser = false
    /**
     * Created only when the mode is an FTUE mode; otherwise it stays null and the FTUE flag update
     * in onRestart does nothing.
     */
    private var ftueHelper: FTUED0Helper? = null
    /**
     * Copied from the mode once it is found to be valid; later calls use it to start lessons and
     * count played ones.
     */
    private var coachV3ModeId: String = ""
    /**
     * Optional day sent by the caller; analytics events carry it only when it is not null or
     * empty.
     */
    private var day: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.coach_v3_lesson_list_screen_activity)
        val modeId = intent.getStringExtra("coach.v3.mode")
        day = intent.getStringExtra("coach.v3.day")
        coachHelper = GlobalContext.get(GlobalContext.COACH_HELPER)
        // The start button's click handler below reads this mode and the lesson list, but those
        // lessons only exist after fetchLessons reports back, so an early tap finds no lesson and
        // does nothing.
        coachMode = coachHelper?.getCoachMode(this, modeId)
        lessonListScroll = findViewById(R.id.ns_lesson_list)
        modeIcon = findViewById(R.id.iv_mode)
        gameTitle = findViewById(R.id.tv_game_title)
        gameDescription = findViewById(R.id.tv_game_description)
        startText = findViewById(R.id.tv_start)
        closeIcon = findViewById(R.id.iv_close)
        closeIcon?.setOnClickListener { exitScreen() }
        startText?.setOnClickListener {
            // The action is chosen by the label that setupViews wrote, so the labels there and
            // this comparison must use the same string resource.
            if (StringUtils.equals(startText?.text.toString(), getString(R.string.coach_v3_upgrade_to_pro))) {
                trackButtonPressed("Upgrade To Pro")
                PopupConfirmUnlockPro(this, GlobalContext.get(GlobalContext.ANALYTICS_TRACKER), "Coach V3 Lesson List Screen",
                        PopupConfirmUnlockPro.TYPE.NORMAL).showConfirmUnlockPro()
            } else {
                trackButtonPressed(if (completedLessonsCount == 0)
                    "Start" else "Continue")
                val nextLesson = findNextLesson()
                if (nextLesson != null) {
                    coachHelper?.startLesson(coachV3ModeId, nextLesson.lessonId, nextLesson.moduleId, this)
                }
            }
        }
        gameTitle?.text = coachMode?.i18nTtitle
        gameDescription?.text = coachMode?.i18nDescription
        Glide.with(this).load(coachMode?.largeIcon).into(modeIcon!!)
        // A missing mode or empty mode id ends the screen with a toast before any lesson fetch
        // starts.
        if (coachMode == null || coachMode?.modeId.isNullOrEmpty()) {
            AlertUtils.showToast(getString(R.string.something_went_wrong))
            finish()
            return
        } else {
            proUser = SubscriptionUtils.isElsaPro()
            coachV3ModeId = coachMode?.modeId!!
            if (isFtueMode()) {
                ftueHelper = FTUED0Helper(GlobalContext.get(GlobalContext.PREFS), true)
            }
            fetchLessons()
        }


    }

    //conditions to check if a lesson should display a pop-up if clicked or not
    private fun showPermissionDeniedDialog(pos: Int): Boolean {
        // Returns true when a row may open its lesson directly. Because && binds tighter than ||,
        // a pro user or an FTUE mode always unlocks every row. Otherwise a row is open only when
        // the mode is not pro and its one-based position fits in freeUserLessons. For example,
        // with 3 free lessons, pos 2 gives 3 <= 3, which is open, while pos 3 gives 4, which is
        // locked.
        return proUser || isFtueMode() || coachMode?.isPro == false && (pos + 1) <= (coachMode?.freeUserLessons ?: 0)
    }

    //tracks CoachLessonList screen shown analytics event
    private fun trackScreenShown() {
        val tracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER)
        val map = HashMap<String, Any?>()
        coachMode?.let { map.put("Selected Mode ID", it.modeId) }
        map.put("Engine Lesson Count", totalLessonsCount)
        map.put("Lessons Completed Today", completedLessonsCount)
        // Is true when every lesson is played, and also when the list is empty, since 0 == 0.
        map.put("Training Finished", (completedLessonsCount == totalLessonsCount))
        // Free lesson count is sent only for non-pro users. It is 0 for a pro mode, the whole
        // lesson count when a day is set, and freeUserLessons otherwise.
        if (!proUser) {
            map.put("Free Lesson Count", if (coachMode?.isPro != true) {
                if (!day.isNullOrEmpty()) {
                    totalLessonsCount
                } else {
                    (coachMode?.freeUserLessons ?: 0)
                }
            } else 0)
        }
        if (!day.isNullOrEmpty()) {
            map.put("Day", day)
        }
        tracker.recordEventWithParams(AnalyticsEvent.TRAINING_SCREEN_SHOWN, map)
    }

    //returns true if the current coach mode is FTUE
    private fun isFtueMode(): Boolean {
        return StringUtils.equals(coachMode?.modeType, CoachSuportedMode.FTUE.type)
    }

    //fetches the lessons of the current coach mode
    private fun fetchLessons() {
        // Each call sends a new request. The retry dialog calls this again from its Yes button, so
        // a failed load can repeat until the user picks No.
        coachHelper?.fetchCoachV3Lesson(this, coachMode, true, object : CoachHelper.LessonFetchListener {
            override fun onFailed(error: String) {
                trackLoadingFailed(error)
                //if auto start FTUE flow ----> isFinished = true
                if (isFtueMode()) {
                    val preference: Preference? = GlobalContext.get(GlobalContext.PREFS)
                    val ftued0Status = preference?.getFTUED0Status()
                    if (ftued0Status != null) {
                        ftued0Status.setFinished(true)
                        val updatedPreference: Preference? = GlobalContext.get(GlobalContext.PREFS)
                        updatedPreference?.setFTUED0Status(ftued0Status)
                        coachHelper?.getRecommendedMode()?.let { coachMode = it }
                    }
                }
                AlertUtils.showYesNoDialog(this@CoachV3LessonListScreen, getString(R.string.app_name),
                        getString(R.string.failed_to_load_details_try_again), object : AlertUtils.YesNoCallBack {
                    override fun onNoButtonPress() {
                        finish()
                    }

                    override fun onYesButtonPress() {
                        fetchLessons()
                    }
                })
            }

            // Both counts are derived from the new list before setupViews reads them to choose the
            // button label and padding.
            override fun onFetched(localLessons: List<LocalLesson>, newSet: Boolean) {
                lessons = localLessons
                completedLessonsCount = countPlayedLessons(localLessons)
                totalLessonsCount = localLessons.size
                setupViews()
            }
        })

    }

    //find next lesson not played in coach
    private fun findNextLesson(): LocalLesson? {
        // Returns the first unplayed lesson in list order, or null when all are played or the
        // lessons have not loaded yet.
        for (lesson in lessons ?: listOf()) {
            if (!lesson.isPlayedInCoach) {
                return lesson
            }
        }
        return null
    }

    //returns number of lesson played in coach
    private fun countPlayedLessons(lessons: List<LocalLesson>?): Int {
        var count = 0
        // A null or empty list counts as 0 played lessons.
        if (lessons == null || lessons.isEmpty()) {
            return count
        } else {
            for (lesson in lessons) {
                if (lesson.isPlayedInCoach) {
                    count++
                }
            }
        }
        return count
    }

    //when activity restarts
    override fun onRestart() {
        super.onRestart()
        //check for any new played coach lesson
        val playedLessonsCount = coachHelper?.getLessonsPlayedCount(coachV3ModeId)
        playedLessonsCount?.apply {
            if (playedLessonsCount!! > completedLessonsCount) {
                fetchLessons()
            }
        }
        // This check uses the counts held now, before any refetch above reports back. If the
        // lessons never loaded, both counts are 0 and the flag is still set.
        if (completedLessonsCount == totalLessonsCount) {
            ftueHelper?.updateTodaysLessonsCompletedFlag(true)
        }
    }

    //when close icon or back button is pressed
    private fun exitScreen() {
        trackButtonPressed("Exit")
        finish()
    }

    override fun onBackPressed() {
        exitScreen()
    }

    //when coach lesson list has been fetched successfully shows all content
    private fun setupViews() {
        // Runs after every successful fetch, so the layout manager and adapter are replaced each
        // time with the latest list.
        recyclerView = findViewById(R.id.lessons_list)
        var layoutManager = LinearLayoutManager(this)
        recyclerView?.layoutManager = layoutManager
        recyclerView?.setHasFixedSize(true)
        // An empty or null list leaves the adapter unset, so no rows are shown.
        if (!this.lessons.isNullOrEmpty()) {
            recyclerView?.adapter = LessonsCoachV3Adapter(this.lessons!!)
        }
        // When every lesson is played, the button is hidden and the scroll view loses its bottom
        // padding.
        if (totalLessonsCount == completedLessonsCount) {
            lessonListScroll?.setPadding(0, 0, 0, 0)
            startText?.visibility = View.GONE
        } else {
            // Adds 80dp of bottom padding so the last row can scroll clear of the button. With a
            // density of 2.0 this is 80 * 2 + 0.5 = 160.5, which toInt turns into 160 px.
            val scale: Float = resources.displayMetrics.density
            val dpAsPixels = (80 * scale + 0.5f)
            lessonListScroll?.setPadding(0, 0, 0, dpAsPixels.toInt())
            if (proUser || isFtueMode()) {
                startText?.text = if (completedLessonsCount == 0)
                    getString(R.string.coach_v3_start) else getString(R.string.coach_v3_continue)
            } else {
                // For a free user, the label is upgrade when the mode is pro or the played count
                // equals freeUserLessons. For example, with 3 free lessons and 3 played the label
                // is upgrade; with 0 played it is start, and with 1 it is continue.
                startText?.text = if (coachMode?.isPro == true || completedLessonsCount == coachMode?.freeUserLessons)
                    getString(R.string.coach_v3_upgrade_to_pro)
                else if (completedLessonsCount == 0) getString(R.string.coach_v3_start)
                else getString(R.string.coach_v3_continue)
            }
        }
        trackScreenShown()
    }

    //tracks LessonList screen loading failed event
    private fun trackLoadingFailed(reason: String?) {
        val tracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER)
        val map = HashMap<String, Any?>()
        coachMode?.let { map.put("Selected Mode ID", it.modeId) }
        // The reason is added only when it is not null or empty.
        if (!reason.isNullOrEmpty()) {
            map.put("Reason", reason)
        }
        if (!day.isNullOrEmpty()) {
            map.put("Day", day)
        }
        tracker.recordEventWithParams(AnalyticsEvent.TRAINING_SCREEN_LESSON_LOADING_FAILED, map)
    }

    //tracks CoachLessonList screen button pressed event
    private fun trackButtonPressed(buttonPressed: String) {
        val tracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER)
        val map = HashMap<String, Any?>()
        coachMode?.let { map.put("Selected Mode ID", it.modeId) }
        map.put("Button Pressed", buttonPressed)
        if (!day.isNullOrEmpty()) {
            map.put("Day", day)
        }
        tracker.recordEventWithParams(AnalyticsEvent.TRAINING_SCREEN_ACTION, map)
    }

    /**
     * Also passed as the source name to PopupConfirmUnlockPro in this file.
     */
    override fun getScreenIdentifier(): String {
        return "Coach V3 Lesson List Screen"
    }


    /**
     * Binds each lesson to a row. It works out from the row's position whether the row is open,
     * and that decides both the click action and the trailing icon.
     */
    inner class LessonsCoachV3Adapter(val lessonsList: List<LocalLesson>) :
            RecyclerView.Adapter<LessonsCoachV3Adapter.ViewHolder>() {
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val localLesson = lessonsList[position]
            // Worked out when the row is bound, from proUser, the mode and the position; the click
            // listener below uses this saved value.
            val showPopUp = showPermissionDeniedDialog(position)
            // The connector line uses one colour after a played lesson and another before an
            // unplayed one.
            holder.viewLine.setBackgroundColor(ContextCompat.getColor(this@CoachV3LessonListScreen,
                    if (localLesson.isPlayedInCoach) R.color.coach_v3_lesson_list_view_color
                    else R.color.assessment_detailed_report_card_bg))
            holder.gameIcon.setImageResource(if (localLesson.isPlayedInCoach) R.drawable.convo_v2_green_check_mark
            else getGameIconRes(localLesson.gameType))
            holder.itemView.setOnClickListener {
                if (showPopUp) {
                    trackButtonPressed("درس")
                    coachHelper?.startLesson(coachV3ModeId, localLesson.lessonId, localLesson.moduleId, this@CoachV3LessonListScreen)
                } else {
                    PopupConfirmUnlockPro(this@CoachV3LessonListScreen, GlobalContext.get(GlobalContext.ANALYTICS_TRACKER), "Coach V3 Lesson List Screen",
                            PopupConfirmUnlockPro.TYPE.NORMAL).showConfirmUnlockPro()
                }
            }
            // Row numbers are one-based, so position 0 is shown as number 1.
            holder.lessonTitle.text = TextUtils.concat("درس" + " " + (position + 1))
            holder.lessonDescription.text = localLesson
                    .getTitleI18n(LocaleHelper.getSelectedDisplayLanguage(this@CoachV3LessonListScreen))
            // The last row hides both connector lines, so nothing trails below the final lesson.
            if (position == (lessonsList.size - 1)) {
                holder.viewBottomLine.visibility = View.GONE
                holder.viewLine.visibility = View.GONE
            }
            // An open, played row shows its coach star rating, an open unplayed row shows an
            // arrow, and a locked row shows a lock whether or not it was played.
            holder.ivEnable.setImageResource(if (showPopUp && localLesson.isPlayedInCoach) {
                LevelViewUtils.getStarRatingImageId(localLesson.coachStarCount)
            } else if (showPopUp) {
                R.drawable.ic_coach_v3_next_arrow
            } else {
                R.drawable.coach_v3_lesson_list_lock_ic
            })
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(this@CoachV3LessonListScreen)
                    .inflate(R.layout.coach_v3_lesson_list_item_layout, parent, false))
        }

        override fun getItemCount(): Int = lessonsList.size

        /**
         * Finds the row's views once when the row is inflated, so binding only sets values.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val gameIcon: ImageView = view.findViewById(R.id.iv_game_icon)
            val viewLine: View = view.findViewById(R.id.view_line)
            val viewBottomLine: View = view.findViewById(R.id.view_bottom_line)
            val lessonTitle: TextView = view.findViewById(R.id.lesson_title)
            val lessonDescription: TextView = view.findViewById(R.id.lesson_description)
            val ivEnable: ImageView = view.findViewById(R.id.iv_enable)
        }

        @DrawableRes
        private fun getGameIconRes(gameType: GameType?): Int {
            // The mic icon is the default for a null game type and for any type not listed below.
            var resID = R.drawable.assessment_v2_mic_active
            when (gameType) {
                GameType.PRONUNCIATION_LINKAGE -> resID = R.drawable.linkage_game_icon_v1
                GameType.WORD_STRESS -> resID = R.drawable.stress_game_icon_v2
                GameType.CONVERSATION, GameType.CONVERSATION_LINKAGE -> resID = R.drawable.convo_game_icon_v2
                GameType.SENTENCE_STRESS -> resID = R.drawable.intonation_game_icon_v2
                GameType.LISTEN_AUDIO2TEXT, GameType.LISTEN_TEXT2AUDIO -> resID = R.drawable.listening_game_icon_v2
                GameType.VIDEO_CONVERSATION -> resID = R.drawable.video_convo_ic_v2
                else -> {}
            }
            return resID
        }
    }

}
