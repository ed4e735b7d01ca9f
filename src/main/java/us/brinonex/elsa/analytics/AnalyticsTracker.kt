/*
 * Collects the app's analytics behind one facade that forwards events and user properties to
 * Amplitude, AppsFlyer, Firebase and Crashlytics. Most record methods build a HashMap of
 * display-named parameters, adding keys only when inputs are present, and pass it to
 * recordEventWithParams, which sends it to all three event trackers. Several methods call only the
 * Amplitude tracker, or Amplitude plus AppsFlyer. The level methods read shared state from
 * GlobalContext (content holder, explore source, current learning path, runtime config), and one
 * of them writes the learning path back. User identity goes through updateUserProperties, which
 * the constructor runs with the stored profile.
 */
package us.brinonex.elsa.analytics

import android.app.Application
import android.content.Context
import android.os.Build
import com.PinkiePie
import com.google.firebase.crashlytics.FirebaseCrashlytics
import us.brinonex.elsa.analytics.amplitude.AmplitudeTracker
import us.brinonex.elsa.analytics.appsflyer.AppsFlyerTracker
import us.brinonex.elsa.analytics.firebase.FirebaseTracker
import us.brinonex.elsa.api.user.server.model.receive.lesson.ServerComputedAssessmentScore
import us.brinonex.elsa.api.user.server.model.receive.lesson.ServerComputedScore
import us.brinonex.elsa.content.holder.ContentHolder
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.global.RunTimeConfig
import us.brinonex.elsa.notification.NotificationInterval
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.prefs.model.BranchReferralDLInfo
import us.brinonex.elsa.screens.game.helper.server.handler.SpeechServerConnectionMode
import us.brinonex.elsa.screens.helper.TopicsScreenHelper
import us.brinonex.elsa.screens.iap.SubscriptionUtils
import us.brinonex.elsa.screens.onboarding.OnBoardingHandler
import us.brinonex.elsa.user.FacebookUserProfile
import us.brinonex.elsa.user.UserProfile
import us.brinonex.elsa.user.UserProfileType
import us.brinonex.elsa.utils.FloatUtils
import us.brinonex.elsa.utils.StringUtils

/**
 * The context must be non-null, because the AppsFlyer tracker is built through a non-null
 * assertion that throws otherwise. The application may be null as far as this class is concerned.
 */
class AnalyticsTracker(context: Context?, application: Application?) {

    private val amplitudeTracker = AmplitudeTracker(context, application)
    /**
     * With a null context, the let returns null and !! throws a NullPointerException during
     * construction.
     */
    private val appsFlyerTracker: AppsFlyerTracker = context?.let { AppsFlyerTracker(it, application) }!!
    private val firebaseTracker = FirebaseTracker(context)
    private val crashlytics = FirebaseCrashlytics.getInstance()

    /**
     * This runs after the property initializers above, so all trackers and the Crashlytics
     * instance exist before setUserProfile uses them.
     */
    init {
        // Prefers the shared Preference bound in GlobalContext and only builds a new one from the
        // context when none is bound.
        val prefs = GlobalContext.get<Preference>(GlobalContext.PREFS) ?: Preference(context)
        val profile = prefs.userProfile
        setUserProfile(profile)
    }

    /**
     * Each Crashlytics field is set only when its profile value is non-null. A null profile sets
     * nothing, and an earlier value is not cleared.
     */
    private fun setCrashlyticsUser(profile: UserProfile?) {
        profile?.userId?.let { value -> crashlytics.setUserId(value) }
        profile?.username?.let { value -> crashlytics.setCustomKey("user_name", value) }
        profile?.email?.let { value -> crashlytics.setCustomKey("email", value) }
    }

    /**
     * Sends OS release, device model and manufacturer to Amplitude only, not through
     * recordEventWithParams.
     */
    fun collectUserConfigStats() {
        val map = HashMap<String, Any?>()
        map["OS"] = Build.VERSION.RELEASE
        map["DeviceModel"] = Build.MODEL
        map["DeviceManufacturer"] = Build.MANUFACTURER

        amplitudeTracker.recordEventWithParams(AnalyticsEvent.INSTALL_METRICS, map)
    }

    fun recordAskElsaPracticeScreenEvent(userSearchedWord: String?) {
        amplitudeTracker.recordAskElsaPracticeScreenEvent(userSearchedWord)
    }

    /**
     * Each score is rounded to two decimals and its key is added only when the rounded result is
     * non-null, so absent sub-scores leave no key.
     */
    fun recordAssessmentGameFinishEvent(serverScore: ServerComputedAssessmentScore?, assessmentId: String?, recommendedBy: String?) {
        val map = HashMap<String, Any?>()

        serverScore?.let { score ->
            FloatUtils.roundToDouble(score.eps?.global,2)?.let { map["EPS Global"] = it }
            FloatUtils.roundToDouble(score.eps?.assessment,2)?.let { map["EPS Assessment"] = it }
            FloatUtils.roundToDouble(score.ons?.assessment,2)?.let { map["ONS Assessment"] = it }
            FloatUtils.roundToDouble(score.ons?.global,2)?.let { map["ONS Global"] = it }
            FloatUtils.roundToDouble(score.sis?.assessment,2)?.let { map["SIS Assessment"] = it }
            FloatUtils.roundToDouble(score.sis?.global,2)?.let { map["SIS Global"] = it }
            FloatUtils.roundToDouble(score.fls?.assessment,2)?.let { map["FLS Assessment"] = it }
            FloatUtils.roundToDouble(score.fls?.global,2)?.let { map["FLS Global"] = it }
            FloatUtils.roundToDouble(score.wss?.global,2)?.let { map["WSS Global"] = it }
            FloatUtils.roundToDouble(score.lis?.global,2)?.let { map["LIS Global"] = it }
            // Difficulty is kept only when positive. For example, a difficulty of 0.0 rounds to
            // 0.0 and is left out.
            FloatUtils.roundToDouble(score.difficulty, 2)?.let { if(it > 0) { map["Difficulty"] = it }}
            FloatUtils.roundToDouble(score.ielts?.assessment, 2)?.let { map["IELTS Assessment"] = it }
            // Adds one key per skill-score entry. Unlike the keys above, the value is stored even
            // when rounding yields null, so a skill key can map to null.
            score.skillScores?.forEach { (key, value) ->
                map["\u0645\u0647\u0627\u0631\u062A ${key} Score".toString()] = FloatUtils.roundToDouble(value.assessment, 2)
            }
        }
        if (!assessmentId.isNullOrEmpty()) {
            map["Assessment Id"] = assessmentId
        }
        if (!recommendedBy.isNullOrEmpty()) {
            map["Recommended By"] = recommendedBy
        }
        recordEventWithParams(AnalyticsEvent.ON_ASSESSMENT_GAME_FINISHED, map)
    }

    /**
     * Goes to Amplitude and AppsFlyer only. Firebase gets events only through
     * recordEventWithParams.
     */
    fun recordEvent(event: AnalyticsEvent?) {
        amplitudeTracker.recordEvent(event)
        appsFlyerTracker.recordEvent(event)
    }

    @JvmOverloads
    fun recordEventWithParams(event: AnalyticsEvent?, params: Map<String, Any?>, isOutOfSessionEvent: Boolean = false) {
        amplitudeTracker.recordEventWithParams(event, params, isOutOfSessionEvent)
        appsFlyerTracker.recordEventWithParams(event, params)
        firebaseTracker.recordEventWithParams(event,params)
    }

    fun recordExploreScreenTopicSelectEvent(topicId: String?, imageLink: String?) {
        amplitudeTracker.recordExploreScreenTopicSelectEvent(topicId, imageLink)
    }

    fun recordInsufficientStorage(spaceAvailableInMb: String?) {
        amplitudeTracker.recordInsufficientStorage(spaceAvailableInMb)
    }

    fun recordLanguageSelectionEvent(selectedLanguage: String?) {
        amplitudeTracker.recordLanguageSelectionEvent(selectedLanguage)
    }

    /**
     * Short variant: it adds only non-empty ids and game type, and always sets Recommended By to
     * the literal "none".
     */
    fun recordLevelEndEvent(moduleId: String?, levelId: String?, gameType: String?) {
        val map = HashMap<String, Any?>()

        if (!moduleId.isNullOrEmpty()) {
            map["Module Id"] = moduleId
        }
        if (!levelId.isNullOrEmpty()) {
            map["Level Id"] = levelId
        }
        if (!gameType.isNullOrEmpty()) {
            map["Game Type"] = gameType
        }
        map["Recommended By"] = "None".lowercase()
        recordEventWithParams(AnalyticsEvent.LEVEL_END, map)
    }

    /**
     * Full variant. A coach count of -1 means unknown and its key is omitted. Lesson data comes
     * from the content holder, and explore details are added only when isFromExplore is true.
     */
    fun recordLevelEndEvent(moduleId: String?, levelId: String?, serverScore: ServerComputedScore?,
                            recommendedBy: String?, coachLessonCount: Int, coachLessonFinishedCount: Int, isFromExplore: Boolean, isZoomCall: Boolean) {
        val contentHolder = GlobalContext.get<ContentHolder>(GlobalContext.CONTENT_HOLDER)
        val localLesson = contentHolder?.getLessonFromId(moduleId, levelId)

        val map = HashMap<String, Any?>()
        map["Module Id"] = moduleId
        map["Level Id"] = levelId
        if (isFromExplore) {
            // SubTab and Section are added only if an explore source is bound and the field is
            // non-empty.
            GlobalContext.get<TopicsScreenHelper.ExploreSource>(GlobalContext.EXPLORE_SOURCE)?.let { source ->
                if (!source.subTab.isNullOrEmpty()) {
                    map["SubTab"] = source.subTab
                }
                if (!source.sectionName.isNullOrEmpty()) {
                    map["Section"] = source.sectionName
                }
            }
        }
        // Reads and may update the shared current learning path. For example, with the path
        // "Coach" and recommendedBy "Coach", the event reports "Continued Lesson From Coach". Any
        // other recommendedBy, including null, becomes the new path.
        val currLearningPath = GlobalContext.get<String>(GlobalContext.CURRENT_LEARNING_PATH)
        var updatedRecommendedBy = recommendedBy
        if (!currLearningPath.isNullOrEmpty() && (currLearningPath == recommendedBy)) {
            updatedRecommendedBy = "Continued Lesson From $recommendedBy"
        } else {
            GlobalContext.bind(GlobalContext.CURRENT_LEARNING_PATH, recommendedBy)
        }
        // A null or empty recommender is reported as "none".
        map["Recommended By"] = if (updatedRecommendedBy.isNullOrEmpty()) "None".lowercase() else updatedRecommendedBy
        if (coachLessonCount != -1) {
            map["Lessons From Recommender"] = coachLessonCount
        }
        if (coachLessonFinishedCount != -1) {
            map["Coach Lessons Played Today"] = coachLessonFinishedCount
        }
        if (SubscriptionUtils.isSubscriptionExpired()) {
            map["Is Subscription Expired"] = true
        }
        // If the content holder has no lesson for these ids, Game Type, Score and Total Score are
        // all omitted.
        localLesson?.let {
            // A zoom call overrides the lesson's own game type with "zoom_call". Otherwise the
            // lesson's gameType must be non-null or !! throws.
            val gameType = when(isZoomCall) {
                true -> "zoom_call"
                else -> it.gameType!!.gameType
            }
            map["Game Type"] = gameType
            map["Score"] = it.lessonScore
            map["Total Score"] = contentHolder?.totalLessonScore
        }

        // Same rounding rule as the assessment event: each key is added only when its rounded
        // value is non-null, and Difficulty only when it is positive.
        serverScore?.let { score ->
            FloatUtils.roundToDouble(score.eps,2)?.let { map["EPS Global"] = it }
            FloatUtils.roundToDouble(score.epsUser?.lesson,2)?.let { map["EPS Lesson"] = it }
            FloatUtils.roundToDouble(score.ons?.lesson,2)?.let { map["ONS Lesson"] = it }
            FloatUtils.roundToDouble(score.ons?.global,2)?.let { map["ONS Global"] = it }
            FloatUtils.roundToDouble(score.onsUser?.lesson,2)?.let { map["ONS Lesson User"] = it }
            FloatUtils.roundToDouble(score.nsLesson?.lesson,2)?.let { map["NS Lesson"] = it }
            FloatUtils.roundToDouble(score.nsUser?.lesson,2)?.let { map["NS Lesson User"] = it }
            FloatUtils.roundToDouble(score.wss?.lesson,2)?.let { map["WSS Lesson"] = it }
            FloatUtils.roundToDouble(score.wssTarget?.lesson,2)?.let { map["WSS Target Lesson"] = it }
            FloatUtils.roundToDouble(score.wss?.global,2)?.let { map["WSS Global"] = it }
            FloatUtils.roundToDouble(score.sis?.lesson,2)?.let { map["SIS Lesson"] = it }
            FloatUtils.roundToDouble(score.sis?.global,2)?.let { map["SIS Global"] = it }
            FloatUtils.roundToDouble(score.lis?.lesson,2)?.let { map["LIS Lesson"] = it }
            FloatUtils.roundToDouble(score.lis?.global,2)?.let { map["LIS Global"] = it }
            FloatUtils.roundToDouble(score.fls?.lesson,2)?.let { map["FLS Lesson"] = it }
            FloatUtils.roundToDouble(score.fls?.global,2)?.let { map["FLS Global"] = it }
            FloatUtils.roundToDouble(score.lnk?.lesson,2)?.let { map["LNK Lesson"] = it }
            FloatUtils.roundToDouble(score.difficulty, 2)?.let { if(it > 0) { map["Difficulty"] = it }}
        }
        recordEventWithParams(AnalyticsEvent.LEVEL_END, map)
    }

    /**
     * Short variant: it adds only non-empty ids and game type, with no recommender or score data.
     */
    fun recordLevelStartEvent(moduleId: String?, levelId: String?, gameType: String?) {
        val map = HashMap<String, Any?>()

        if (!moduleId.isNullOrEmpty()) {
            map["Module Id"] = moduleId
        }
        if (!levelId.isNullOrEmpty()) {
            map["Level Id"] = levelId
        }
        if (!gameType.isNullOrEmpty()) {
            map["Game Type"] = gameType
        }
        recordEventWithParams(AnalyticsEvent.LEVEL_START, map)
    }

    /**
     * Unlike the short variant, Module Id and Level Id are always put, even when null. The other
     * optional strings are added only when non-empty.
     */
    fun recordLevelStartEvent(moduleId: String?, levelId: String?, percentage: String?, level: String?, recommendedBy: String?) {
        val contentHolder = GlobalContext.get<ContentHolder>(GlobalContext.CONTENT_HOLDER)
        val localLesson = contentHolder?.getLessonFromId(moduleId, levelId)

        val map = HashMap<String, Any?>()
        map["Module Id"] = moduleId
        map["Level Id"] = levelId
        if (!StringUtils.isNullOrEmpty(recommendedBy)) {
            map["Recommended By"] = recommendedBy
        }
        if (!StringUtils.isNullOrEmpty(percentage)) {
            map["Level EPS"] = percentage
        }
        if (!StringUtils.isNullOrEmpty(level)) {
            map["Level EPS Label"] = level
        }
        if (SubscriptionUtils.isSubscriptionExpired()) {
            map["Is Subscription Expired"] = true
        }
        // The lesson's gameType must be non-null here, because !! throws otherwise.
        localLesson?.let {
            map["Game Type"] = it.gameType!!.gameType
            map["Score"] = it.lessonScore
            map["Total Score"] = contentHolder?.totalLessonScore
        }
        recordEventWithParams(AnalyticsEvent.LEVEL_START, map)
    }

    /**
     * Nothing is recorded when interval is null. Otherwise its interval value is passed to
     * Amplitude.
     */
    fun recordLocalNotificationAdded(notificationText: String?, notificationTime: String?, interval: NotificationInterval?) {
        interval?.let { amplitudeTracker.recordLocalNotificationAdded(notificationText, notificationTime, it.interval) }
    }

    /**
     * User properties are refreshed before the login event, so the event goes out with the new
     * identity. A null profile resets Amplitude to default properties and records no login event.
     */
    fun recordLoginEvent(userProfile: UserProfile?) {
        setUserProfile(userProfile)
        userProfile?.let {
            val userType = userProfile.userType
            amplitudeTracker.recordLogInEvent(userType)
        }
    }

    @JvmOverloads
    fun recordLoginFailure(userType: String?, reason: String?, inFacebookWindow: Boolean = false) {
        val map = HashMap<String, Any?>()
        map["User Type"] = userType

        if(!StringUtils.isNullOrEmpty(reason)) {
            map["Reason"] = reason
        }

        map["InFacebookWindow"] = inFacebookWindow.toString()
        amplitudeTracker.recordEventWithParams(AnalyticsEvent.LOGIN_FAILURE, map)
    }

    fun recordLogoutEvent(userProfile: UserProfile?) {
        amplitudeTracker.recordLogoutEvent(userProfile)
    }

    /**
     * Always records NOTIFICATION_RECEIVED as an out-of-session event, with an empty map when
     * params are null or empty.
     */
    fun recordNotificationReceivedEvent(notificationParams: Map<String, Any>?) {
        val map = HashMap<String, Any?>()

        notificationParams?.let { params ->
            if (params.isNotEmpty()) {
                // A missing key yields an empty value that the checks below drop. A present key is
                // cast to String.
                val notificationType = if (params.containsKey("action")) params["action"] as String else ""
                val notificationModuleId = if (params.containsKey("module_id")) params["module_id"] as String else ""
                val notificationText = if (params.containsKey("notification_text")) params["notification_text"] as String else ""
                val notificationLocation = if (params.containsKey("location")) params["location"] as String else ""

                if(!StringUtils.isNullOrEmpty(notificationType)) {
                    map["Type"] = notificationType
                }

                if(!StringUtils.isNullOrEmpty(notificationText)) {
                    map["Text"] = notificationText
                }

                if(!StringUtils.isNullOrEmpty(notificationModuleId)) {
                    map["Module Id"] = notificationModuleId
                }

                if(!StringUtils.isNullOrEmpty(notificationLocation)) {
                    map["Location"] = notificationLocation
                }
            }
        }
        recordEventWithParams(AnalyticsEvent.NOTIFICATION_RECEIVED, map, true)
    }


    /**
     * Goes to Amplitude and AppsFlyer but not Firebase. Screen Id is put even when null.
     */
    fun recordOnBoardingEvent(event: AnalyticsEvent?, screenId: String?) {
        val map = HashMap<String, Any?>()
        map["Screen Id"] = screenId
        map["Onboarding Version"] = OnBoardingHandler.getOnBoardingVersion()
        amplitudeTracker.recordEventWithParams(event, map)
        appsFlyerTracker.recordEventWithParams(event, map)
    }

    fun recordOnBoardingGameFinishEvent(orderId: Int?) {
        amplitudeTracker.recordOnBoardingGameFinishEvent(orderId)
    }

    fun recordOnBoardingGameStartEvent(orderId: Int?) {
        amplitudeTracker.recordOnBoardingGameStartEvent(orderId)
    }

    fun recordPracticeScreenPlanetSelectEvent(skillId: String?) {
        amplitudeTracker.recordPracticeScreenPlanetSelectEvent(skillId)
    }

    fun recordReminderCancelled() {
        amplitudeTracker.recordReminderCancelled()
    }

    /**
     * Amplitude records the sign-up with its details, while AppsFlyer gets only the profile type
     * as a registration.
     */
    fun recordSignUpEvent(userProfileType: UserProfileType?, isAuto: Boolean?, referralDLInfo: BranchReferralDLInfo?) {
        amplitudeTracker.recordSignUpEvent(userProfileType, isAuto, referralDLInfo)
        appsFlyerTracker.recordRegistration(userProfileType)
    }

    @JvmOverloads
    fun recordSignUpFailure(userType: String?, reason: String?, inFacebookWindow: Boolean = false) {
        val map = HashMap<String, Any?>()
        map["User Type"] = userType

        if(!StringUtils.isNullOrEmpty(reason)) {
            map["Reason"] = reason
        }

        map["InFacebookWindow"] = inFacebookWindow.toString()
        amplitudeTracker.recordEventWithParams(AnalyticsEvent.SIGN_UP_FAILURE, map)
    }

    fun recordTimeSpendOnScreen(screenIdentifier: String?, time: Int?) {
        amplitudeTracker.recordTimeSpendOnScreen(screenIdentifier, time)
    }

    fun recordWordADayChallengeEvent(isChallengeAccepted: Boolean?, count: Int?) {
        amplitudeTracker.recordWordADayChallengeEvent(isChallengeAccepted, count)
    }

    fun recordWordADayGamePlayed(challenge: String?, gameType: String?, currentDay: String?, isChallengeCompleted: Boolean?,
                                 starsAchieved: Int?, totalStarCount: Int?, numberOfTry: Int?, nativeSpeakerPlayCount: Int?,
                                 userPlaybackCount: Int?, highestNativeSpeakerPercentage: Float?) {
        amplitudeTracker.recordWordADayGamePlayed(challenge, gameType, currentDay, isChallengeCompleted, starsAchieved,
            totalStarCount, numberOfTry, nativeSpeakerPlayCount, userPlaybackCount, highestNativeSpeakerPercentage)
    }

    /**
     * Nothing is set unless both key and value are non-empty.
     */
    fun setFirebaseUserProperty(key: String?, value: String?) {
        if (!key.isNullOrEmpty() && !value.isNullOrEmpty()) {
            firebaseTracker.setCustomUserProperty(key,value)
        }
    }

    /**
     * Uses -1 for unknown counts and null for unknown flags, matching the defaults of the full
     * updateUserProperties.
     */
    fun setUserProfile(userProfile: UserProfile?) {
        updateUserProperties(userProfile, -1, -1, null, null, -1)
    }

    /**
     * Wraps the single pair in a map and sets it with setOnce false. A null or empty key, or a
     * null value, is ignored.
     */
    fun setUserProperty(key: String?, value: Any?) {
        if (!key.isNullOrEmpty() && value != null) {
            val map = HashMap<String, Any>()
            map[key] = value
            updateUserProperties(map)
        }
    }

    /**
     * Records load time once per recorded launch start. For example, a start of 1000, now 4500 and
     * a download time of 1200 give a total of 3500, network 1200 and non-network 2300. A
     * non-positive download time counts as 0.
     */
    fun trackAppLoadTimeEvent() {
        val runTimeConfig = GlobalContext.get<RunTimeConfig>(GlobalContext.RUN_TIME_CONFIG)
        runTimeConfig?.let {
            if (runTimeConfig.appLaunchStartTimeMillis > 0) {
                val totalLoadingTime = System.currentTimeMillis() - it.appLaunchStartTimeMillis
                val map = HashMap<String, Any?>()
                map["Total Loading Time"] = totalLoadingTime
                val networkTime = if (it.contentDownloadTimeMillis > 0) it.contentDownloadTimeMillis else 0L
                map["Network Time"] = networkTime
                map["Non-network Time"] = totalLoadingTime - networkTime
                recordEventWithParams(AnalyticsEvent.APP_LOAD_TIME, map)
                // Zeroing the start time stops later calls from recording again until a new
                // positive start time is set.
                it.appLaunchStartTimeMillis = 0
            }
        }
    }

    fun trackRecordingStopped(mode: SpeechServerConnectionMode?, reason: String?, streamID: String?,
                              averageUploadSpeed: Int?, moduleId: String?, lessonId: String?, exerciseId: String?,
                              sentence: String?) {
        // A null mode is passed as the string "null", since toString is called on the nullable
        // value.
        amplitudeTracker.trackRecordingStopped(mode.toString(), reason, streamID, averageUploadSpeed, moduleId, lessonId, exerciseId, sentence)
    }

    fun trackRecordingStopped(mode: SpeechServerConnectionMode?, reason: String?, streamID: String?,
                              moduleId: String?, levelId: String?, exerciseId: String?, sentence: String?) {
        // Passes -1 as averageUploadSpeed when no upload speed is available.
        trackRecordingStopped(mode, reason, streamID, -1, moduleId,levelId, exerciseId, sentence)
    }

    @JvmOverloads
    fun updateUserProperties(params: Map<String, Any?>, setOnce: Boolean = false) {
        amplitudeTracker.setUserProperties(params, setOnce)
    }

    /**
     * With a profile, it sets Amplitude, Firebase and Crashlytics user data. With a null profile,
     * only Amplitude default properties are set.
     */
    fun updateUserProperties(userProfile: UserProfile?, lessonFinishedCount: Int, daysSinceRegistered: Int, isElsaPro: Boolean?, isAssessmentFinished: Boolean?, assessmentScore: Int) {
        userProfile?.let {
            // A Facebook profile is cast to FacebookUserProfile to pass its facebookId. Every
            // other type passes an empty id.
            val isFacebookUser = userProfile.userType === UserProfileType.FACEBOOK_USER
            amplitudeTracker.setUserProfile(it.userId, it.username, it.email,
                    if (isFacebookUser) (userProfile as FacebookUserProfile).facebookId else "",
                    it.userType.toString(), it.nativeLanguage, lessonFinishedCount, daysSinceRegistered,
                    isElsaPro, userProfile.isReferral, isAssessmentFinished, assessmentScore)
            it.userId
            PinkiePie.DianePie()
            firebaseTracker.setUserProperties(it.userId)
            setCrashlyticsUser(userProfile)
        } ?: amplitudeTracker.setDefaultProperties()
    }

    companion object
}
