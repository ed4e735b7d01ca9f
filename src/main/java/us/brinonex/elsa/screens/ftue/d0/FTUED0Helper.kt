/*
 * Runs a new user's first eight days of guided lessons, from day 0 to day 7, and keeps all of its
 * progress in the stored FTUED0D7Status. Construction parses the remote flag, matches a module to
 * the user's learning purpose and proficiency, and clears a stale completion flag.
 * moveToFTUED0Screen fetches network time, works out the day number, and picks that day's lessons
 * through loadDayLessons before launchD0Screen opens the coach, chat or list screen. The flag
 * checks feed the home button, popup and HUD, and the tracking methods send analytics tagged with
 * a "D<n>" day label.
 */
package us.brinonex.elsa.screens.ftue.d0

import android.app.Activity
import android.content.Intent

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsEvent
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.config.AppDirectoryPath
import us.brinonex.elsa.content.holder.ContentHolder
import us.brinonex.elsa.content.holder.LocalLesson
import us.brinonex.elsa.firebase.model.FTUED0Model
import us.brinonex.elsa.firestore.model.D0D7CustomizedContent
import us.brinonex.elsa.game.GameType
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.gson.GsonFactory
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.prefs.model.FTUED0D7Status
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.ftue.d0.chatbot.ChatActivity
import us.brinonex.elsa.screens.ftue.d0.regular.D0RegularActivity
import us.brinonex.elsa.screens.game.assessment.AssessmentHelper
import us.brinonex.elsa.screens.helper.SuccessFailureCallback
import us.brinonex.elsa.screens.home.HomeScreenActivity
import us.brinonex.elsa.screens.iap.SubscriptionUtils
import us.brinonex.elsa.screens.level.LevelUtils
import us.brinonex.elsa.screens.onboarding.LearningPurpose
import us.brinonex.elsa.screens.onboarding.v2.Proficiency
import us.brinonex.elsa.utils.AlertUtils
import us.brinonex.elsa.utils.DateUtils
import us.brinonex.elsa.utils.NTPClient
import us.brinonex.elsa.utils.StringRWUtils
import us.brinonex.elsa.utils.StringUtils

/**
 * The prefs argument may be null, and then every stored read returns its fallback. isCoachV3 sends
 * launches to the home screen's coach view instead of the D0 activities.
 */
class FTUED0Helper(val prefs: Preference?, val isCoachV3: Boolean = false) {
    companion object {
        /**
         * Days D0 through D7. Both the day-number limits and the days-passed limit are checked
         * against this value.
         */
        const val D0_D7_COUNT = 8
        /**
         * Lessons assigned per day. Day n takes a slice of this many lessons from the matched
         * module.
         */
        const val LESSONS_COUNT = 3
        const val KEY_DEFAULT = "default"

        /**
         * Shared across all instances through the companion. resolveMatchedModuleId overwrites it
         * with the flag's "default" entry, so later fallbacks use that entry.
         */
        var DEFAULT_MODULE_ID = "mdotherin302"

        // Initial status for a new user with the D0-D7 experience enabled
        fun initFUED0Status(): FTUED0D7Status {
            val ftued0D7Status = FTUED0D7Status()
            ftued0D7Status.isD0D7EnabledNewUser = true
            ftued0D7Status.isNewUser = true
            return ftued0D7Status
        }

        // This is use to reset the ftued0D7 status
        fun resetFUED0Status(): FTUED0D7Status {
            return FTUED0D7Status()
        }

        /**
         * Reads the "flag_ftue_d0_d7" remote config value. The embedded JSON is returned only when
         * no remote config object is bound in GlobalContext.
         */
        fun getD0Json(): String {
            val config: FirebaseRemoteConfig? = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG)
            return (config?.getString("flag_ftue_d0_d7")
                    ?: "{\"enabled\":true,\"modules\":{\"job_opportunities_beginner\":\"mdjobsint297\",\"job_opportunities_intermediate\":\"mdjobsint297\",\"job_opportunities_advanced\":\"mdjobsint297\",\"travel_beginner\":\"mdtraveli299\",\"travel_intermediate\":\"mdtraveli299\",\"travel_advanced\":\"mdtraveli299\",\"education_beginner\":\"mdeducati301\",\"education_intermediate\":\"mdeducati301\",\"education_advanced\":\"mdeducati301\",\"live_and_work_abroad_beginner\":\"mdotherin302\",\"live_and_work_abroad_intermediate\":\"mdotherin302\",\"live_and_work_abroad_advanced\":\"mdotherin302\",\"culture_and_entertainment_beginner\":\"mdotherin302\",\"culture_and_entertainment_intermediate\":\"mdotherin302\",\"culture_and_entertainment_advanced\":\"mdotherin302\",\"other_beginner\":\"mdotherin302\",\"other_intermediate\":\"mdotherin302\",\"other_advanced\":\"mdotherin302\",\"default\":\"mdotherin302\"}}")
        }

        fun getD0D7Model(): D0D7CustomizedContent? {
            // The cast check turns any parse result that is not a D0D7CustomizedContent, including
            // null, into null. Callers then treat the feature as disabled.
            val model = GsonFactory.fromJson(getD0Json(), D0D7CustomizedContent::class.java)
            return if (model is D0D7CustomizedContent) model else null
        }
    }

    private var customizedContent: D0D7CustomizedContent? = null

    /**
     * Order matters. resolveMatchedModuleId reads customizedContent, so the flag must be parsed
     * first, and the completion flag is reset last.
     */
    init {
        customizedContent = getD0D7Model()
        resolveMatchedModuleId()
        updateTodaysLessonsCompletedFlag()
    }

    /**
     * Turns the stored day count into a zero-based label for analytics. For example, dayCount 3
     * gives "D2", and dayCount 0 also gives "D0". Without a stored status it returns null and the
     * "Day" property is left out.
     */
    private fun getDayLabel(): String? {
        val status = prefs?.ftueD0Status
        if (status != null) {
            return if (status.dayCount > 0) {
                "D${status.dayCount.minus(1)}"
            } else {
                "D0"
            }
        }
        return null
    }

    private fun moveToCoachScreen2(activity: Activity?) {
        if (activity is HomeScreenActivity) {
            activity.moveToCoachScreen()
        }
    }

    /**
     * Counts the day's lessons plus the assessment as one extra item. For example, with 3 lessons,
     * 2 played and the assessment done, completed is 3 and total is 4, which gives 75.
     */
    private fun getLessonsProgressPercent(): Int {
        var total = 0F
        var completed = 0F

        getAllLessons().forEach {
            total++

            if (it.isPlayed) {
                completed++
            }
        }

        if (isAssessmentTestPlayed()) {
            completed++
        }

        total++

        return if (total == 0F) 0 else (completed / total * 100).toInt()
    }

    private fun showCompletedMessage(activity: Activity?) {
        if (isCoachV3) {
            moveToCoachScreen2(activity)
        } else {
            AlertUtils.showToast("You have already completed today's lessons.")
        }
    }

    /**
     * Counts only lessons that can still be found in the matched module. Ids the ContentHolder
     * cannot resolve are neither counted nor reported.
     */
    private fun countCompletedLessons(): Int {
        var completedCount = 0
        val status = prefs?.ftueD0Status
        if (status != null && status.currentLessonIds.isNotEmpty()) {
            val contentHolder: ContentHolder? = GlobalContext.get(GlobalContext.CONTENT_HOLDER)
            status.currentLessonIds.forEach {
                val lesson = contentHolder?.getLessonFromId(status.matchedModuleId, it)
                if (lesson?.isPlayed == true) {
                    completedCount++
                }
            }
        }
        return completedCount
    }

    /**
     * Builds the match key from the purpose id and the proficiency id joined by "_". If the flag's
     * modules map holds that key, its module id is used, otherwise DEFAULT_MODULE_ID. An already
     * stored match is kept, so the module never changes after the first resolution.
     */
    private fun resolveMatchedModuleId() {
        var ftueD0Status = prefs?.ftueD0Status
        if (ftueD0Status?.matchedModuleId.isNullOrEmpty()) {
            val key = LearningPurpose.getId(prefs?.learningPurpose) + "_" + Proficiency.getProficiencyId(prefs?.selfDeclaredProficiencyLevel)
            var moduleId = DEFAULT_MODULE_ID
            val content = customizedContent
            if (content?.modules != null && content.modules.containsKey(key)) {
                moduleId = content.modules[key] ?:  DEFAULT_MODULE_ID
            }
            ftueD0Status?.matchedModuleId = moduleId
            prefs?.ftueD0Status = ftueD0Status
        }
        // Runs after matching, so the flag's "default" entry only affects fallbacks made after
        // this point.
        if (customizedContent?.modules != null && customizedContent?.modules!!.contains(KEY_DEFAULT)) {
            DEFAULT_MODULE_ID = customizedContent?.modules!![KEY_DEFAULT] ?: DEFAULT_MODULE_ID
        }
    }

    /**
     * The popup shows when the feature is enabled, the day count is below 8, and popupShownDay is
     * not today's date in year-month-day form. updatePopupShown writes that date.
     */
    fun checkToShowPopup(): Boolean {
        val status = prefs?.ftueD0Status
        val isPopupShownDay = status?.popupShownDay
        val todayString = DateUtils.getYMDNonSeparatedFormat(System.currentTimeMillis())
        val isPopupShowToday = StringUtils.equals(isPopupShownDay, todayString)
        return (isEnabled() && (status?.dayCount ?: 0) < D0_D7_COUNT && !isPopupShowToday)
    }

    /**
     * This isCoachV3 parameter shadows the constructor property. It only decides whether missing
     * lesson ids get loaded.
     */
    fun getAllLessons(isCoachV3: Boolean? = false): List<LocalLesson> {
        val finalListOfLessons: MutableList<LocalLesson> = arrayListOf()
        val status = prefs?.ftueD0Status
        if (status?.currentLessonIds?.isNotEmpty() == true) {
            val contentHolder: ContentHolder? = GlobalContext.get(GlobalContext.CONTENT_HOLDER)
            status.currentLessonIds.forEach { lid ->
                val lesson = contentHolder?.getLessonFromId(status.matchedModuleId, lid)
                if (lesson != null) {
                    finalListOfLessons.add(lesson)
                }
            }
        } else {
            // Loads today's ids without an activity, so nothing is launched, and then calls itself
            // once with the default false, which cannot recurse again. If loadDayLessons marks the
            // experience finished, the list comes back empty.
            if (isCoachV3 == true) {
                loadDayLessons(prefs?.ftueD0Status)
                return getAllLessons()
            }
        }

        return finalListOfLessons
    }

    fun getHomeButtonTextId(): Int {
        val status = prefs?.ftueD0Status
        val dayCount = status?.dayCount
        // Day counts 0 and 1 both mean the first day. moveToFTUED0Screen stores day numbers
        // starting at 1, and a fresh status starts at 0.
        val isFirstDay = dayCount != null && dayCount in 0..1
        return if (isFirstDay) R.string.continue_first_day_experience else R.string.continue_today_experience
    }

    fun isAssessmentTestPlayed(): Boolean {
        val userState = prefs?.userState
        return userState?.assessmentTests?.isNotEmpty() == true
    }

    /**
     * The overload lets Java callers omit isFromCoach. With isFromCoach true the check ignores
     * today's completion flag, so the coach can still show a finished day. A missing creation
     * timestamp counts as now, which gives 0 days passed. Being finished or having a Pro
     * subscription disables the feature outright.
     */
    @JvmOverloads
    fun isEnabled(isFromCoach: Boolean = false): Boolean {
        val flagD0 = prefs?.ftueD0Status
        return if (flagD0?.isFinished == true || SubscriptionUtils.isElsaPro()) {
            false
        } else {
            val isEnabledNewUser = flagD0?.isD0D7EnabledNewUser ?: false
            val isEnabledFromFirebase = customizedContent?.enabled ?: false
            var userCreationTimestamp = flagD0?.userCreationTimestamp ?: 0L
            userCreationTimestamp =
                    if (userCreationTimestamp == 0L) System.currentTimeMillis() else userCreationTimestamp
            val daysPassed =
                    DateUtils.getDaysPassed(userCreationTimestamp, System.currentTimeMillis())
            val isLessonsCompleted = flagD0?.isTodaysLessonsCompleted ?: false
            isEnabledFromFirebase && isEnabledNewUser && (isFromCoach || !isLessonsCompleted) && daysPassed < D0_D7_COUNT
        }
    }

    /**
     * Stays true until updatePopupShown clears isNewUser on the status.
     */
    fun isFirstDayPopup(): Boolean {
        return prefs?.ftueD0Status?.isNewUser ?: false
    }

    fun isHudEnabled(): Boolean {
        val status = prefs?.ftueD0Status
        // Allows a day count of up to 8 inclusive, while the popup stops below 8. Both still
        // require isEnabled.
        return isEnabled() && (status?.dayCount ?: 0) <= D0_D7_COUNT
    }

    /**
     * The `true` passed to fetchNTPTime configures the client. Day counting uses the fetched
     * network time, not the device clock. The day number is one-based, so a user created today
     * gets 1 and the last allowed day is 8.
     */
    fun moveToFTUED0Screen(activity: Activity?) {
        NTPClient(activity).fetchNTPTime(object : NTPClient.OnNTPTimeFetchListener {
            override fun fetchSuccess(currentTimeMillis: Long) {
                val ftueD0Status = prefs?.ftueD0Status
                // A status without a creation time is stamped with the first fetched network time.
                // Day counting then starts from that time.
                if (ftueD0Status?.userCreationTimestamp == 0L) {
                    ftueD0Status.userCreationTimestamp = currentTimeMillis
                }
                if (ftueD0Status != null && ftueD0Status.userCreationTimestamp != 0L) {
                    val daysPassed = DateUtils.getDaysPassed(
                        ftueD0Status.userCreationTimestamp,
                        currentTimeMillis
                    ) + 1
                    if (daysPassed <= D0_D7_COUNT) {
                        // When the day is unchanged, the lesson ids are already stored, so the
                        // screen opens directly. A new day updates dayCount and lessonsDay, and
                        // loadDayLessons saves them and launches the screen.
                        if (daysPassed == ftueD0Status.lessonsDay) {
                            launchD0Screen(activity)
                        } else {
                            ftueD0Status.dayCount = daysPassed
                            ftueD0Status.lessonsDay = daysPassed
                            loadDayLessons(ftueD0Status, activity)
                        }
                    } else {
                        // After day 8 the experience is closed for good. Being finished makes
                        // isEnabled return false from then on.
                        ftueD0Status.isFinished = true
                        ftueD0Status.isD0D7EnabledNewUser = false
                        prefs?.apply {
                            setFTUED0Status(ftueD0Status)
                        }
                        if (activity is HomeScreenActivity) {
                            activity.hideD0Button()
                        }
                        showCompletedMessage(activity)
                    }
                }
            }
        }, true)
    }

    /**
     * When the feature is no longer enabled, for example because today's lessons are done, the
     * button is hidden and the completed message shown instead.
     */
    private fun launchD0Screen(activity: Activity?) {
        if (isCoachV3) {
            moveToCoachScreen2(activity)
        } else {
            // The flag's version picks the screen: the chat for version_c, the regular list otherwise.
            if (isEnabled() && activity is ScreenBase && FTUED0Version.fromVersion((GsonFactory.fromJson(getD0Json(), FTUED0Model::class.java) as? FTUED0Model)?.version) == FTUED0Version.CHAT) {
                launchChat(activity)
            } else if (isEnabled()) {
                activity?.startActivity(Intent(activity.applicationContext, D0RegularActivity::class.java))
            } else {
                if (activity is HomeScreenActivity) {
                    activity.hideD0Button()
                }
                showCompletedMessage(activity)
            }
        }
    }

    /**
     * The chat plays the day's first lesson: downloaded when needed, then handed to ChatActivity as
     * LevelUtils hands a lesson to its game screen.
     */
    private fun launchChat(activity: ScreenBase) {
        // With no lesson for today the method returns without any message.
        val lesson = getAllLessons().firstOrNull() ?: return
        // The lesson JSON must be bound to LESSON_DATA_HOLDER before ChatActivity starts, because
        // the JSON is passed that way and not as an extra.
        val open = {
            GlobalContext.bind(GlobalContext.LESSON_DATA_HOLDER, StringRWUtils.readJsonString(AppDirectoryPath.APP_MODULES_DIRECTORY_PATH + "/" + lesson.resourcePath + "/lesson.json"))
            activity.startActivity(Intent(activity, ChatActivity::class.java).putExtra("module.id.key", lesson.moduleId)
                    .putExtra("lesson.id.key", lesson.lessonId).putExtra("resource.path", lesson.resourcePath)
                    .putExtra("theme.id.key", GlobalContext.get<ContentHolder>(GlobalContext.CONTENT_HOLDER)?.getThemeIdFromModuleId(lesson.moduleId))
                    .putExtra("is.from.d0.initiative", true))
        }
        // Lessons that are not fully downloaded are fetched first. On failure a toast is shown and
        // the chat is not opened.
        if (LevelUtils.isLessonDownloadedFully(lesson)) open() else LevelUtils.downloadLesson(activity, lesson.lessonId, lesson.moduleId, true, object : SuccessFailureCallback {
            override fun onSuccess() = open()
            override fun onFailure() = AlertUtils.showToast(activity.getString(R.string.failed_to_load_details_try_again))
        })
    }

    /**
     * Day n takes lessons (n-1)*3 up to n*3-1 of the module's full list. For example, dayCount 2
     * gives indices 3, 4 and 5, and needs at least 6 lessons. Without an activity the lessons are
     * stored but nothing is launched.
     */
    private fun loadDayLessons(ftueD0Status: FTUED0D7Status?, activity: Activity? = null) {
        var localLessonList: List<LocalLesson>? = null
        if (ftueD0Status != null) {
            val contentHolder: ContentHolder? = GlobalContext.get(GlobalContext.CONTENT_HOLDER)
            localLessonList = contentHolder?.getAllLessons(ftueD0Status.matchedModuleId)
            val currentLessonIds: MutableList<String> = arrayListOf()
            val toIndex = ftueD0Status.dayCount * LESSONS_COUNT
            val fromIndex = toIndex - LESSONS_COUNT
            var isLessonsCompleted = true

            // Day count 0, or a module too short for the day's slice, ends the experience and does
            // not pick lessons.
            if (toIndex >= LESSONS_COUNT && (localLessonList?.size ?: 0) >= toIndex) {
                for (i in fromIndex until toIndex) {
                    val lesson = localLessonList?.get(i)
                    // Today counts as completed only if all three lessons in the slice have been
                    // played.
                    if (lesson == null || !lesson.isPlayed) {
                        isLessonsCompleted = false
                    }
                    if (lesson != null) {
                        currentLessonIds.add(lesson.lessonId)
                    }
                }

                ftueD0Status.currentLessonIds = currentLessonIds
                ftueD0Status.isTodaysLessonsCompleted = isLessonsCompleted
                prefs?.apply {
                    setFTUED0Status(ftueD0Status)
                }
                if (activity != null) {
                    launchD0Screen(activity)
                }
            } else {
                ftueD0Status.isFinished = true
                ftueD0Status.isD0D7EnabledNewUser = false
                prefs?.apply {
                    setFTUED0Status(ftueD0Status)
                }

                if (activity != null) {
                    if (activity is HomeScreenActivity) {
                        activity.hideD0Button()
                    }
                    showCompletedMessage(activity)
                }
            }
        }
    }

    /**
     * A null game type, a lesson missing from the ContentHolder, or a failed download all end in
     * the same retry toast.
     */
    fun startLesson(gameType: GameType?, lessonId: String, moduleId: String, activity: ScreenBase, lessonOrder: Int) {
        if (gameType == null) {
            AlertUtils.showToast(activity.getString(R.string.failed_to_load_details_try_again))
            return
        }

        // The assessment runs through AssessmentHelper with the "D0D7" source label, and lessonId
        // and moduleId are not used for it.
        if (gameType === GameType.ASSESSMENT) {
            trackUserExpAction("Start Lesson", gameType, lessonOrder)
            val assessmentHelper = AssessmentHelper(activity, true, false, "D0D7")
            assessmentHelper.startAssessmentGame(null)
        } else {
            val contentHolder: ContentHolder? = GlobalContext.get(GlobalContext.CONTENT_HOLDER)
            val lesson = contentHolder?.getLessonFromId(moduleId, lessonId)

            if (lesson != null) {
                // The theme is looked up from the lesson's own module id, not the moduleId
                // argument.
                val contentHolder: ContentHolder? = GlobalContext.get(GlobalContext.CONTENT_HOLDER)
                val themeId = contentHolder?.getThemeIdFromModuleId(lesson.moduleId)

                if (LevelUtils.isLessonDownloadedFully(lesson)) {
                    // "Start Lesson" is only tracked once the lesson can really start. For a
                    // lesson that needs downloading, that happens after the download succeeds.
                    trackUserExpAction("Start Lesson", gameType, lessonOrder)
                    LevelUtils.startLesson(activity, lesson, themeId, true)
                } else {
                    LevelUtils.downloadLesson(activity, lesson.lessonId, lesson.moduleId, true, object : SuccessFailureCallback {
                        override fun onSuccess() {
                            trackUserExpAction("Start Lesson", gameType, lessonOrder)
                            LevelUtils.startLesson(activity, lesson, themeId, true)
                        }

                        override fun onFailure() {
                            AlertUtils.showToast(activity.getString(R.string.failed_to_load_details_try_again))
                        }
                    })
                }
            } else {
                AlertUtils.showToast(activity.getString(R.string.failed_to_load_details_try_again))
            }
        }
    }

    /**
     * Each property is added only when its value is non-null. If no analytics tracker is bound,
     * nothing is recorded.
     */
    fun trackUserExpAction(buttonPressed: String?, gameType: GameType?, lessonOrder: Int?) {
        val tracker: AnalyticsTracker? = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER)
        if (tracker != null) {
            val props = HashMap<String, Any>()
            buttonPressed?.let {
                props["Button Pressed"] = it
            }
            gameType?.let {
                props["Game Type"] = it.gameType
            }
            lessonOrder?.let {
                props["Order"] = it
            }
            getDayLabel()?.let {
                props["Day"] = it
            }
            tracker.recordEventWithParams(AnalyticsEvent.D0_NEW_USERS_EXPERIENCE_ACTION, props)
        }
    }

    fun trackUserExpFinishedEvent() {
        val tracker: AnalyticsTracker? = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER)
        if (tracker != null) {
            val props = HashMap<String, Any>()
            // Counts played lessons among today's stored ids, resolved in the matched module.
            props["Lesson Completed Count"] = countCompletedLessons()
            getDayLabel()?.let {
                props["Day"] = it
            }
            tracker.recordEventWithParams(AnalyticsEvent.D0_NEW_USERS_EXPERIENCE_FINISHED, props)
        }
    }

    fun trackUserExpHomeScreenAction() {
        val tracker: AnalyticsTracker? = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER)
        if (tracker != null) {
            val props = HashMap<String, Any>()
            props["Button Pressed"] = "Continue"
            getDayLabel()?.let {
                props["Day"] = it
            }
            tracker.recordEventWithParams(AnalyticsEvent.D0_NEW_USERS_EXPERIENCE_HOME_SCREEN_ACTION, props)
        }
    }

    /**
     * The properties are built even without a tracker, and the safe call then skips recording.
     */
    fun trackUserExpHomeScreenShown() {
        val tracker: AnalyticsTracker? = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER)
        val props = HashMap<String, Any>()
        getDayLabel()?.let {
            props["Day"] = it
        }
        tracker?.recordEventWithParams(AnalyticsEvent.D0_NEW_USERS_EXPERIENCE_HOME_SCREEN_SHOWN, props)
    }

    fun trackUserExpPopupPress() {
        val tracker: AnalyticsTracker? = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER)
        val props = HashMap<String, Any>()
        getDayLabel()?.let {
            props["Day"] = it
        }
        tracker?.recordEventWithParams(AnalyticsEvent.D0_NEW_USERS_EXPERIENCE_POPUP_PRESS, props)
    }

    fun trackUserExpPopupShown() {
        val tracker: AnalyticsTracker? = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER)
        val props = HashMap<String, Any>()
        getDayLabel()?.let {
            props["Day"] = it
        }
        tracker?.recordEventWithParams(AnalyticsEvent.D0_NEW_USERS_EXPERIENCE_POPUP_SHOWN, props)
    }

    fun trackUserExpShown(gameType: GameType?, lessonOrder: Int?) {
        val tracker: AnalyticsTracker? = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER)
        if (tracker != null) {
            val props = HashMap<String, Any>()
            gameType?.let {
                props["Game Type"] = it.gameType
            }
            lessonOrder?.let {
                props["Order"] = it
            }
            getDayLabel()?.let {
                props["Day"] = it
            }

            tracker.recordEventWithParams(AnalyticsEvent.D0_NEW_USERS_EXPERIENCE_SHOWN, props)
        }
    }

    fun trackUserRepliedEvent(buttonPressed: String?, elsaLine: String?) {
        val tracker: AnalyticsTracker? = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER)
        if (tracker != null) {
            val props = HashMap<String, Any>()
            elsaLine?.let { props["Elsa Line"] = it }
            buttonPressed?.let { props["Button Pressed"] = it }
            // The progress sent is the percentage from getLessonsProgressPercent, including the
            // assessment as one item.
            props["Progress"] = getLessonsProgressPercent()

            tracker.recordEventWithParams(AnalyticsEvent.D0_EXPERIENCE_USER_REPLIED, props)
        }
    }

    /**
     * Uses the device clock, unlike moveToFTUED0Screen, and the same one-based numbering. A status
     * with no creation time is left unchanged. A null status passes the check, but nothing is
     * written.
     */
    fun updateDayCount() {
        val status = prefs?.ftueD0Status
        if (status?.userCreationTimestamp != 0L) {
            status?.dayCount =
                    DateUtils.getDaysPassed(status?.userCreationTimestamp ?: 0, System.currentTimeMillis()) + 1
            prefs?.apply {
                if (status != null) {
                    setFTUED0Status(status)
                }
            }
        }
    }

    /**
     * Recording today's date stops checkToShowPopup for the rest of the day. Clearing isNewUser
     * makes isFirstDayPopup false from then on. The status is written back even when it is
     * unchanged.
     */
    fun updatePopupShown() {
        val status = prefs?.ftueD0Status
        status?.apply {
            popupShownDay = DateUtils.getYMDNonSeparatedFormat(System.currentTimeMillis())
        }
        if (status?.isNewUser == true) {
            status.isNewUser = false
        }
        prefs?.ftueD0Status = status
    }

    /**
     * Marks today's lessons as completed, or resets the flag once the popup day is no longer today.
     */
    fun updateTodaysLessonsCompletedFlag(lessonsFinished: Boolean = false) {
        val status = prefs?.ftueD0Status
        // A null or finished status is left untouched.
        if (status?.isFinished == false) {
            if (lessonsFinished) {
                // Once set, isEnabled() without isFromCoach returns false until a later day resets
                // the flag.
                status.isTodaysLessonsCompleted = true
                prefs?.ftueD0Status = status
            } else {
                // The date check runs against popupShownDay, so the flag is only reset on a day
                // when the popup has not yet been recorded.
                if (!StringUtils.equals(status.popupShownDay, DateUtils.getYMDNonSeparatedFormat(System.currentTimeMillis()))) {
                    status.isTodaysLessonsCompleted = false
                    if (isCoachV3) {
                        // Clearing the ids makes getAllLessons(true) load the new day's slice on
                        // its next call.
                        status.currentLessonIds = listOf()
                    }
                    prefs?.ftueD0Status = status
                }
            }
        }
    }
}
