/*
 * Holds the coach logic behind one shared instance, which getCoachHelper hands out. The version
 * and modes are parsed again from the remote config JSON on every call, using a built-in default
 * when the config string is empty. Daily progress lives in two preference records: CoachStatus
 * (stars per module/lesson key and the popup flag) and CoachV3Status (lessons per mode and the
 * last recommended mode). A record whose day is not today is replaced by a fresh one. v3 lesson
 * lists come from the server at most once per mode per day, are cached in memory and are mapped
 * onto local lessons; startLesson records the mode, which later onLessonPlayed calls count toward.
 */
package us.brinonex.elsa.screens.home.coach

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import androidx.core.content.ContextCompat
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import retrofit2.Call
import retrofit2.Response
import us.brinonex.elsa.R
import us.brinonex.elsa.api.general.server.client.GenericClientConfig
import us.brinonex.elsa.api.general.server.model.RecommendedLesson
import us.brinonex.elsa.content.holder.ContentHolder
import us.brinonex.elsa.content.holder.LocalLesson
import us.brinonex.elsa.firebase.RemoteConfigKeys
import us.brinonex.elsa.firebase.RemoteConfigValues
import us.brinonex.elsa.firebase.model.CoachV3Mode
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.gson.GsonFactory
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.prefs.model.CoachStatus
import us.brinonex.elsa.prefs.model.CoachV3Status
import us.brinonex.elsa.retrofit.CustomCallback
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.helper.DailyGoalHelper
import us.brinonex.elsa.screens.helper.SuccessFailureCallback
import us.brinonex.elsa.screens.level.LevelUtils
import us.brinonex.elsa.utils.AlertUtils
import us.brinonex.elsa.utils.CustomProgressDialog
import us.brinonex.elsa.utils.DateUtils
import us.brinonex.elsa.utils.LocaleHelper

/**
 * The coach: a daily set of lessons picked for the user. Its version and (for v3) its training
 * modes come from the "android_flag_coach" config; the lessons of a mode come from the
 * recommendation server. What was played today is kept in the coach statuses in preferences.
 */
class CoachHelper {
    /**
     * Read once when the helper is built; if it is null, every status write below is skipped.
     */
    private val preference: Preference? = GlobalContext.get(GlobalContext.PREFS)
    /**
     * Mode of the lesson last started through startLesson, null until then. Drives the per-mode
     * counting, getRecommendedByValue and isFromD0D7.
     */
    private var currentModeId: String? = null
    /**
     * Server lists keyed by mode id, valid only for fetchedDay.
     */
    private val fetchedLessons = HashMap<String, List<RecommendedLesson>>()
    /**
     * Day the cache was filled, in the same format as today().
     */
    private var fetchedDay: String = ""

    interface LessonFetchListener {
        fun onFailed(error: String)
        /**
         * newSet is true for a list just fetched from the server and false for a cached one.
         */
        fun onFetched(localLessons: List<LocalLesson>, newSet: Boolean)
    }

    /**
     * Day key as year, month and day without separators, compared against the day fields of both
     * stored records.
     */
    private fun today(): String = DateUtils.getYMDNonSeparatedFormat(System.currentTimeMillis())

    private fun getConfig(): JsonObject? {
        val json = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG)?.getString(RemoteConfigKeys.ANDROID_FLAG_COACH)
        val text = if (json.isNullOrEmpty()) RemoteConfigValues.DEFAULT_ANDROID_FLAG_COACH else json
        // Anything that does not parse to a JSON object gives null, and each caller then falls
        // back to its own default.
        return GsonFactory.fromJson(RemoteConfigKeys.ANDROID_FLAG_COACH, text, JsonObject::class.java) as? JsonObject
    }

    fun getVersion(): String {
        val version = getConfig()?.get("version")
        // A missing config, a missing version or a non-primitive version all give v2; for example
        // {"version":"v3"} gives v3.
        return if (version != null && version.isJsonPrimitive) version.asString else "v2"
    }

    fun isCoachV3(): Boolean = getVersion() == "v3"

    /**
     * A separate boolean flag from the coach JSON; false when no remote config is bound.
     */
    fun isEnabled(): Boolean =
        GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG)?.getBoolean(RemoteConfigKeys.FLAG_COACH) ?: false

    private fun getStatus(): CoachStatus {
        val status = preference?.coachStatus ?: clearedStatus()
        // On a new day a fresh record is returned without being saved; callers that change a
        // record must write it back.
        if (status.day != today()) {
            return CoachStatus(day = today())
        }
        return status
    }

    private fun getV3Status(): CoachV3Status {
        val status = preference?.coachV3Status ?: clearedV3Status()
        if (status.day != today()) {
            // On a new day the per-mode counts reset, but the recommended mode carries over.
            return CoachV3Status(day = today(), recommendedModeId = status.recommendedModeId)
        }
        return status
    }

    /**
     * Starts a new day's record when the date changed, and marks today's coach lessons on the
     * content.
     */
    fun checkLessons() {
        val status = getStatus()
        // Saves the possibly new day's records before marking, so stale counts from an earlier day
        // are replaced in storage.
        preference?.coachStatus = status
        preference?.coachV3Status = getV3Status()
        val contentHolder: ContentHolder? = GlobalContext.get(GlobalContext.CONTENT_HOLDER)
        // Each lesson is set from today's stars: with 2 stars under m1/l1 that lesson becomes
        // played in coach with 2 stars, and every other lesson is reset to not played with 0,
        // which clears yesterday's marks.
        contentHolder?.getAllLessons()?.forEach { lesson ->
            val stars = status.lessonStars[key(lesson.moduleId, lesson.lessonId)]
            lesson.isPlayedInCoach = stars != null
            lesson.coachStarCount = stars ?: 0
        }
    }

    /**
     * Null ids turn into the text null; for example, module m1 with a null lesson gives m1/null.
     */
    private fun key(moduleId: String?, lessonId: String?): String = "$moduleId/$lessonId"

    fun getDailyLessonTarget(): Int = DailyGoalHelper().getDailyLesson()

    /**
     * Today's lessons of the v2 coach: today's played ones, then unplayed unlocked lessons up to the
     * daily goal.
     */
    fun getDailyLessons(): List<LocalLesson> {
        val contentHolder: ContentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER) ?: return emptyList()
        val status = getStatus()
        val all = contentHolder.getAllLessons() ?: return emptyList()
        // Played lessons come in content order, not play order.
        val played = all.filter { status.lessonStars.containsKey(key(it.moduleId, it.lessonId)) }
        val target = getDailyLessonTarget()
        // Fresh lessons fill the rest of the goal: with a target of 5 and 2 played, up to 3 are
        // added; with 6 played the count is clamped to 0 and only the played ones are returned.
        val fresh = all.filter { it.isUnlocked && !it.isPlayed && !played.contains(it) }
            .take((target - played.size).coerceAtLeast(0))
        return played + fresh
    }

    fun getDailyLessonsCount(): Int = getStatus().lessonStars.size

    fun getLessonsPlayedCount(): Int? = getStatus().lessonStars.size

    /**
     * A null modeId looks up the empty key; a mode with nothing played today gives null.
     */
    fun getLessonsPlayedCount(modeId: String?): Int? = getV3Status().modeLessonsPlayed[modeId ?: ""]

    fun onLessonPlayed(lessonId: String?, moduleId: String?, stars: Int) {
        val status = getStatus()
        val lessonKey = key(moduleId, lessonId)
        // Checked before the write, so replaying the same lesson on the same day counts only once
        // toward the mode.
        val firstTime = !status.lessonStars.containsKey(lessonKey)
        // Keeps the day's best stars: 2 then 1 stays 2, and 2 then 3 becomes 3.
        status.lessonStars[lessonKey] = maxOf(stars, status.lessonStars[lessonKey] ?: 0)
        preference?.coachStatus = status

        val modeId = currentModeId
        // Per-mode counts change only once startLesson has set a mode.
        if (modeId != null && firstTime) {
            val v3Status = getV3Status()
            v3Status.modeLessonsPlayed[modeId] = (v3Status.modeLessonsPlayed[modeId] ?: 0) + 1
            preference?.coachV3Status = v3Status
        }
        val contentHolder: ContentHolder? = GlobalContext.get(GlobalContext.CONTENT_HOLDER)
        contentHolder?.getLessonFromId(moduleId, lessonId)?.let {
            it.isPlayedInCoach = true
            it.coachStarCount = status.lessonStars[lessonKey] ?: stars
        }
    }

    /**
     * True once a day, while today's coach lessons are not done yet.
     */
    fun showCoachTrainReadyPopup(): Boolean {
        if (!isEnabled()) return false
        val status = getStatus()
        // Returns false when the popup was already shown today or the goal is met; for example, a
        // goal of 3 with 3 lessons played returns false.
        if (status.trainReadyPopupShown || status.lessonStars.size >= getDailyLessonTarget()) {
            return false
        }
        // Saved, so later calls return false until the day changes.
        status.trainReadyPopupShown = true
        preference?.coachStatus = status
        return true
    }

    /**
     * The selected state gets the active icon; the empty state set matches any state, and since
     * StateListDrawable uses the first match, it has to be added last.
     */
    fun getCoachTabIconStateList(context: Context): Drawable {
        val states = StateListDrawable()
        ContextCompat.getDrawable(context, R.drawable.coach_tab_icon_active)?.let {
            states.addState(intArrayOf(android.R.attr.state_selected), it)
        }
        ContextCompat.getDrawable(context, R.drawable.coach_tab_icon_inactive)?.let {
            states.addState(intArrayOf(), it)
        }
        return states
    }

    fun getCoachModes(context: Context?): List<CoachV3Mode> {
        // Without a modes entry the list is empty.
        val modes = getConfig()?.get("modes") ?: return emptyList()
        val type = object : TypeToken<List<CoachV3Mode>>() {}.type
        // Null entries in the parsed list are dropped.
        val list = (GsonFactory.get().fromJson<List<CoachV3Mode>>(modes, type) ?: emptyList()).filterNotNull()
        // Without a context, the English texts are looked up.
        val lang = if (context != null) LocaleHelper.getLanguage(context) else "en"
        // Localized texts sit under i18n, then the language, then the mode id; a missing level at
        // any point leaves the mode's own texts in place.
        val localized = getConfig()?.getAsJsonObject("i18n")?.getAsJsonObject(lang)
        list.forEach { mode ->
            localized?.getAsJsonObject(mode.modeId ?: "")?.let { texts ->
                texts.get("title")?.let { mode.i18nTtitle = it.asString }
                texts.get("description")?.let { mode.i18nDescription = it.asString }
            }
        }
        return list
    }

    fun getCoachMode(context: Context?, modeId: String?): CoachV3Mode? =
        getCoachModes(context).firstOrNull { it.modeId == modeId }

    fun getRecommendedMode(): CoachV3Mode? {
        val modes = getCoachModes(GlobalContext.getContext())
        val recommended = getV3Status().recommendedModeId
        // Prefers the stored recommended mode unless it is FTUE, then the first non-FTUE mode;
        // gives null when there are no modes or every mode is FTUE.
        return modes.firstOrNull { it.modeId == recommended && it.modeType != CoachSuportedMode.FTUE.type }
            ?: modes.firstOrNull { it.modeType != CoachSuportedMode.FTUE.type }
    }

    fun getRecommendedByValue(): String {
        val modeId = currentModeId
        // For example, mode m2 gives coach_m2, and no mode gives coach.
        return if (modeId.isNullOrEmpty()) "coach" else "coach_$modeId"
    }

    fun isFromD0D7(): Boolean {
        val modeId = currentModeId ?: return false
        // True only when the current mode's configured type is FTUE; an unknown mode gives false.
        return getCoachMode(GlobalContext.getContext(), modeId)?.modeType == CoachSuportedMode.FTUE.type
    }

    fun fetchCoachV3Lesson(activity: ScreenBase, mode: CoachV3Mode?, showProgress: Boolean, listener: LessonFetchListener?) {
        val modeId = mode?.modeId
        if (mode == null || modeId.isNullOrEmpty()) {
            listener?.onFailed("No Coach Mode")
            return
        }
        // The cache is cleared on a day change, so a new day always fetches again.
        if (fetchedDay != today()) {
            fetchedLessons.clear()
            fetchedDay = today()
        }
        // A cached list is returned at once with newSet false, with no dialog and no request.
        fetchedLessons[modeId]?.let {
            listener?.onFetched(toLocalLessons(it), false)
            return
        }
        val progressDialog: CustomProgressDialog? = if (showProgress) {
            AlertUtils.getCustomProgressDialog(activity, activity.getString(R.string.loading)).also { it.show() }
        } else null
        val params = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG)?.getString(RemoteConfigKeys.SERVER_RECOMMENDATION_PARAMS)
        val modeParams = JsonObject()
        modeParams.addProperty("mode_id", modeId)
        modeParams.addProperty("mode_type", mode.modeType ?: "")
        modeParams.addProperty("params", params ?: "")
        // Requests at least the daily goal; for example, a goal of 3 with 5 free-user lessons in
        // the mode requests 5.
        val count = maxOf(getDailyLessonTarget(), mode.freeUserLessons)
        GenericClientConfig.baseInterface(30).getRecommendationLessons(count, modeParams.toString())
            .enqueue(object : CustomCallback<List<RecommendedLesson>>() {
                override fun response(call: Call<List<RecommendedLesson>>, response: Response<List<RecommendedLesson>>) {
                    // The dialog is closed first in both outcomes, before the closed-screen check.
                    dismiss(activity, progressDialog)
                    // When the screen is closed, the listener is not called and the result is not
                    // cached.
                    if (activity.isActivityClosed) return
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        // Only a successful non-null body is cached and saved as the recommended
                        // mode that getRecommendedMode prefers.
                        fetchedLessons[modeId] = body
                        val v3Status = getV3Status()
                        v3Status.recommendedModeId = modeId
                        preference?.coachV3Status = v3Status
                        listener?.onFetched(toLocalLessons(body), true)
                    } else {
                        // The failure message carries the HTTP status, for example HTTP 500.
                        listener?.onFailed("HTTP ${response.code()}")
                    }
                }

                override fun failure(call: Call<List<RecommendedLesson>>, t: Throwable) {
                    dismiss(activity, progressDialog)
                    if (!activity.isActivityClosed) {
                        listener?.onFailed(t.message ?: "Request Failed")
                    }
                }
            })
    }

    private fun dismiss(activity: ScreenBase, progressDialog: CustomProgressDialog?) {
        // Closes the dialog only while it is showing and its screen is still open.
        if (progressDialog != null && progressDialog.isShowing() && !activity.isActivityClosed) {
            progressDialog.dismiss()
        }
    }

    private fun toLocalLessons(lessons: List<RecommendedLesson>): List<LocalLesson> {
        val contentHolder: ContentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER) ?: return emptyList()
        val status = getStatus()
        // Server lessons missing from the local content are dropped; the order follows the server
        // list.
        return lessons.mapNotNull { recommended ->
            contentHolder.getLessonFromId(recommended.moduleId, recommended.lessonId)?.also { lesson ->
                val stars = status.lessonStars[key(lesson.moduleId, lesson.lessonId)]
                // The played flag is set when either today's record or the server says played;
                // today's local stars win over the server's count.
                lesson.isPlayedInCoach = stars != null || recommended.isPlayed
                lesson.coachStarCount = stars ?: recommended.starsCount
            }
        }
    }

    fun startLesson(modeId: String?, lessonId: String?, moduleId: String?, activity: ScreenBase) {
        // Set before the lookup, so the mode is recorded even when the lesson then fails to start.
        currentModeId = modeId
        val contentHolder: ContentHolder? = GlobalContext.get(GlobalContext.CONTENT_HOLDER)
        val lesson = contentHolder?.getLessonFromId(moduleId, lessonId)
        if (lesson == null) {
            AlertUtils.showToast(activity.getString(R.string.failed_to_load_details_try_again))
            return
        }
        val themeId = contentHolder.getThemeIdFromModuleId(lesson.moduleId)
        // A fully downloaded lesson starts at once; otherwise it is downloaded first and started
        // on success.
        if (LevelUtils.isLessonDownloadedFully(lesson)) {
            LevelUtils.startLesson(activity, lesson, themeId, isFromD0D7(), true)
        } else {
            LevelUtils.downloadLesson(activity, lesson.lessonId, lesson.moduleId, true, object : SuccessFailureCallback {
                override fun onSuccess() {
                    LevelUtils.startLesson(activity, lesson, themeId, isFromD0D7(), true)
                }

                override fun onFailure() {
                    AlertUtils.showToast(activity.getString(R.string.failed_to_load_details_try_again))
                }
            })
        }
    }

    fun openModeLessonList(activity: ScreenBase, modeId: String?) {
        val intent = Intent(activity, CoachV3LessonListScreen::class.java)
        // The mode id is passed under the literal key coach.v3.mode and may be null.
        intent.putExtra("coach.v3.mode", modeId)
        activity.startActivity(intent)
    }

    companion object {
        /**
         * Creates the helper on first use and binds it in the global context, so all callers share
         * its cache and current mode.
         */
        fun getCoachHelper(): CoachHelper {
            var helper: CoachHelper? = GlobalContext.get(GlobalContext.COACH_HELPER)
            if (helper == null) {
                helper = CoachHelper()
                GlobalContext.bind(GlobalContext.COACH_HELPER, helper)
            }
            return helper
        }

        fun clearedStatus(): CoachStatus = CoachStatus()

        fun clearedV3Status(): CoachV3Status = CoachV3Status()
    }
}
