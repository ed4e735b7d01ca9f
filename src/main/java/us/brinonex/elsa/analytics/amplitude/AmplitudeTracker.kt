/*
 * Forwards app analytics to the shared Amplitude SDK instance. The constructor initializes it with
 * the environment's API key and turns on foreground tracking. Each event method passes a
 * String-keyed map, or null, to logEvent, which converts it with toJson before handing it to the
 * SDK. setUserProfile and setDefaultProperties both start from the same app, environment, store
 * and OS properties. setUserProperties in setOnce mode keeps a per-key flag in private
 * SharedPreferences so that a key sent once is filtered out later. setUserProfile sets the SDK's
 * user id and recordLogoutEvent clears it, so events logged between those calls carry that id.
 */
package us.brinonex.elsa.analytics.amplitude

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.amplitude.api.Amplitude
import org.json.JSONObject
import us.brinonex.elsa.BuildConfig
import us.brinonex.elsa.analytics.AnalyticsEvent
import us.brinonex.elsa.config.AppConfig
import us.brinonex.elsa.prefs.model.BranchReferralDLInfo
import us.brinonex.elsa.user.UserProfile
import us.brinonex.elsa.user.UserProfileType

/**
 * Sends events and user properties to Amplitude. Events carry the AnalyticsEvent name; the
 * events that have no AnalyticsEvent constant use the literal names below.
 */
class AmplitudeTracker(context: Context?, application: Application?) {

    /**
     * The SDK's default shared instance, so every AmplitudeTracker created works on the same
     * client and the same user id.
     */
    private val amplitude = Amplitude.getInstance()

    /**
     * Remembers which user properties were already sent with setOnce, so they are sent only once.
     */
    private val setOncePrefs: SharedPreferences? = context?.getSharedPreferences("amplitude.tracker.set.once", Context.MODE_PRIVATE)

    /**
     * With a null context the SDK is not initialized here and setOncePrefs is null, so setOnce
     * calls fall back to sending every key each time; a null application only skips foreground
     * tracking.
     */
    init {
        if (context != null) {
            amplitude.initialize(context, AppConfig.APP_ENV_MODE.amplitudeAPIKey)
        }
        if (application != null) {
            amplitude.enableForegroundTracking(application)
        }
    }

    /**
     * Copies each entry and writes JSONObject.NULL for null values, because JSONObject.put with a
     * null value would remove the key instead of storing it. For example, {"Time" to null} becomes
     * {"Time":null}, and a null map gives an empty object.
     */
    private fun toJson(params: Map<String, Any?>?): JSONObject {
        val json = JSONObject()
        params?.forEach { (key, value) -> json.put(key, value ?: JSONObject.NULL) }
        return json
    }

    /**
     * Every event in this class ends up here; outOfSession defaults to false, so ordinary events
     * count toward the current session.
     */
    private fun logEvent(eventName: String, params: Map<String, Any?>?, outOfSession: Boolean = false) {
        amplitude.logEvent(eventName, toJson(params), outOfSession)
    }

    /**
     * Passes an empty map rather than null, so the event is sent with an empty property object and
     * inside the session.
     */
    fun recordEvent(event: AnalyticsEvent?) {
        recordEventWithParams(event, HashMap())
    }

    /**
     * isOutOfSessionEvent marks events that happen without the user opening the app (e.g. a
     * notification arriving), so they do not start or extend a session.
     */
    @JvmOverloads
    fun recordEventWithParams(event: AnalyticsEvent?, params: Map<String, Any?>?, isOutOfSessionEvent: Boolean = false) {
        // A null event is dropped without logging anything; otherwise the name sent is whatever
        // AnalyticsEvent.toString() returns.
        if (event == null) {
            return
        }
        logEvent(event.toString(), params, isOutOfSessionEvent)
    }

    /**
     * Null or empty params send nothing. Without setOnce, or when there are no prefs, every key is
     * sent on each call. With setOnce, only keys not yet flagged are sent, and then they are
     * flagged. Example: a first call with {A, B} sends both and stores A and B; a later call with
     * {B, C} sends only C.
     */
    fun setUserProperties(params: Map<String, Any?>?, setOnce: Boolean) {
        if (params.isNullOrEmpty()) {
            return
        }
        if (!setOnce || setOncePrefs == null) {
            amplitude.setUserProperties(toJson(params))
            return
        }
        // Flags are keyed by property name only, so a new value for a key that is already flagged
        // is never sent again through setOnce.
        val notYetSent = params.filterKeys { !setOncePrefs.getBoolean(it, false) }
        if (notYetSent.isEmpty()) {
            return
        }
        amplitude.setUserProperties(toJson(notYetSent))
        // Only the keys just sent are flagged; apply() updates the prefs in memory at once and
        // writes them to disk in the background.
        val editor = setOncePrefs.edit()
        notYetSent.keys.forEach { editor.putBoolean(it, true) }
        editor.apply()
    }

    /**
     * Sets the user id only when it is non-empty; a null or empty userId leaves the id the SDK
     * already holds. The profile is then merged with the default properties and sent as one
     * property set. Null strings such as email go out as JSON null, whereas a null or empty
     * facebookId is left out altogether.
     */
    fun setUserProfile(userId: String?, userName: String?, email: String?, facebookId: String?, userType: String?,
                       nativeLanguage: String?, lessonFinishedCount: Int, daysSinceRegistered: Int, isElsaPro: Boolean?,
                       isReferral: Boolean?, isAssessmentFinished: Boolean?, assessmentScore: Int) {
        if (!userId.isNullOrEmpty()) {
            amplitude.setUserId(userId)
        }
        val properties = defaultProperties()
        properties["User Id"] = userId
        properties["User Name"] = userName
        properties["Email"] = email
        if (!facebookId.isNullOrEmpty()) {
            properties["Facebook Id"] = facebookId
        }
        properties["User Type"] = userType
        properties["Native Language"] = nativeLanguage
        // -1 and null mean "not known here"; those are left out so the stored value stays.
        if (lessonFinishedCount >= 0) {
            properties["Lessons Finished"] = lessonFinishedCount
        }
        if (daysSinceRegistered >= 0) {
            properties["Days Since Registered"] = daysSinceRegistered
        }
        isElsaPro?.let { properties["Elsa Pro"] = it }
        isReferral?.let { properties["Referral"] = it }
        isAssessmentFinished?.let { properties["Assessment Finished"] = it }
        // A score of 0 is sent; only values below 0 are left out.
        if (assessmentScore >= 0) {
            properties["Assessment Score"] = assessmentScore
        }
        amplitude.setUserProperties(toJson(properties))
    }

    /**
     * Sends only the app, environment, store and OS properties and leaves the user id as it is.
     */
    fun setDefaultProperties() {
        amplitude.setUserProperties(toJson(defaultProperties()))
    }

    /**
     * Builds a fresh mutable map on each call, so setUserProfile can add its keys without changing
     * what setDefaultProperties sends.
     */
    private fun defaultProperties(): HashMap<String, Any?> {
        val properties = HashMap<String, Any?>()
        properties["App Version"] = BuildConfig.VERSION_NAME
        properties["Environment"] = AppConfig.APP_ENV_MODE.toString()
        properties["Store"] = AppConfig.APP_STORE_TYPE.storeType
        properties["OS Version"] = Build.VERSION.RELEASE
        return properties
    }

    fun recordLogInEvent(userType: UserProfileType?) {
        logEvent("Login", hashMapOf("User Type" to userType?.toString()))
    }

    /**
     * The logout event is logged before the id is cleared, so it is still tied to the leaving
     * user; later events carry no user id.
     */
    fun recordLogoutEvent(userProfile: UserProfile?) {
        logEvent("Logout", hashMapOf("User Type" to userProfile?.userType?.toString()))
        amplitude.setUserId(null)
    }

    /**
     * Auto Sign Up is false when isAuto is null. The referral id and channel are added only when
     * referral info exists and reports a referral as available.
     */
    fun recordSignUpEvent(userProfileType: UserProfileType?, isAuto: Boolean?, referralDLInfo: BranchReferralDLInfo?) {
        val params = HashMap<String, Any?>()
        params["User Type"] = userProfileType?.toString()
        params["Auto Sign Up"] = isAuto ?: false
        if (referralDLInfo != null && referralDLInfo.isReferralAvailable) {
            params["Referral Id"] = referralDLInfo.referralId
            params["Referral Channel"] = referralDLInfo.channel
        }
        logEvent("Sign Up", params)
    }

    fun recordTimeSpendOnScreen(screenIdentifier: String?, time: Int?) {
        logEvent("Time Spent On Screen", hashMapOf("Screen" to screenIdentifier, "Time" to time))
    }

    fun recordLanguageSelectionEvent(selectedLanguage: String?) {
        logEvent("Language Selected", hashMapOf("Language" to selectedLanguage))
    }

    fun recordLocalNotificationAdded(notificationText: String?, notificationTime: String?, interval: String?) {
        logEvent("Local Notification Added", hashMapOf("Text" to notificationText, "Time" to notificationTime, "Interval" to interval))
    }

    /**
     * Goes through recordEventWithParams, so the event name comes from the AnalyticsEvent constant
     * and a null constant would be dropped.
     */
    fun recordOnBoardingGameStartEvent(orderId: Int?) {
        recordEventWithParams(AnalyticsEvent.START_ON_BOARDING_GAME, hashMapOf("Order Id" to orderId))
    }

    fun recordOnBoardingGameFinishEvent(orderId: Int?) {
        recordEventWithParams(AnalyticsEvent.FINISH_ON_BOARDING_GAME, hashMapOf("Order Id" to orderId))
    }

    fun recordAskElsaPracticeScreenEvent(userSearchedWord: String?) {
        logEvent("Ask Elsa Practice Screen", hashMapOf("Word" to userSearchedWord))
    }

    fun recordExploreScreenTopicSelectEvent(topicId: String?, imageLink: String?) {
        recordEventWithParams(AnalyticsEvent.TOPICS_SCREEN_TOPIC_SELECT, hashMapOf("Topic Id" to topicId, "Image Link" to imageLink))
    }

    fun recordInsufficientStorage(spaceAvailableInMb: String?) {
        logEvent("Insufficient Storage", hashMapOf("Space Available In MB" to spaceAvailableInMb))
    }

    fun recordPracticeScreenPlanetSelectEvent(skillId: String?) {
        logEvent("Practice Screen Planet Select", hashMapOf("Skill Id" to skillId))
    }

    /**
     * The null map makes toJson produce an empty property object.
     */
    fun recordReminderCancelled() {
        logEvent("Reminder Cancelled", null)
    }

    fun recordWordADayChallengeEvent(isChallengeAccepted: Boolean?, count: Int?) {
        logEvent("Word A Day Challenge", hashMapOf("Challenge Accepted" to isChallengeAccepted, "Count" to count))
    }

    /**
     * All ten values are sent as given; null values become JSON null rather than being left out.
     */
    fun recordWordADayGamePlayed(challenge: String?, gameType: String?, currentDay: String?, isChallengeCompleted: Boolean?,
                                 starsAchieved: Int?, totalStarCount: Int?, numberOfTry: Int?, nativeSpeakerPlayCount: Int?,
                                 userPlaybackCount: Int?, highestNativeSpeakerPercentage: Float?) {
        val params = HashMap<String, Any?>()
        params["Challenge"] = challenge
        params["Game Type"] = gameType
        params["Current Day"] = currentDay
        params["Challenge Completed"] = isChallengeCompleted
        params["Stars Achieved"] = starsAchieved
        params["Total Star Count"] = totalStarCount
        params["Number Of Try"] = numberOfTry
        params["Native Speaker Play Count"] = nativeSpeakerPlayCount
        params["User Playback Count"] = userPlaybackCount
        params["Highest Native Speaker Percentage"] = highestNativeSpeakerPercentage
        logEvent("Word A Day Game Played", params)
    }

    /**
     * Average Upload Speed is left out when it is null or negative, while every other field is
     * sent even when null; lessonId is sent under the key Level Id.
     */
    fun trackRecordingStopped(mode: String?, reason: String?, streamID: String?, averageUploadSpeed: Int?,
                              moduleId: String?, lessonId: String?, exerciseId: String?, sentence: String?) {
        val params = HashMap<String, Any?>()
        params["Mode"] = mode
        params["Reason"] = reason
        params["Stream Id"] = streamID
        if (averageUploadSpeed != null && averageUploadSpeed >= 0) {
            params["Average Upload Speed"] = averageUploadSpeed
        }
        params["Module Id"] = moduleId
        params["Level Id"] = lessonId
        params["Exercise Id"] = exerciseId
        params["Sentence"] = sentence
        logEvent("Recording Stopped", params)
    }
}
