/*
 * Reads a raffle event flag from Firebase Remote Config once, at construction, and uses it to gate
 * draw fetching and event reporting. fetchLatestEventDetails loads a draw through the Firestore
 * client, stores it in raffleModel and raffleContent, and caches it as "<drawId>.json". On a
 * failed or unsuccessful call it reads that cached file instead. createShareLinkGenerator reads
 * those two fields, so share and invite buttons only get non-empty text and images after a draw
 * has loaded. Ticket fetches are not cached, and share and signup events post a body built by
 * generateHashBody whose responses are ignored.
 */
package us.brinonex.elsa.screens.level.raffle

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.UUID
import retrofit2.Call
import retrofit2.Response
import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsEvent
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.api.firebase.firestore.client.FirestoreClientConfig
import us.brinonex.elsa.api.firebase.firestore.model.raffle.RaffelHashBody
import us.brinonex.elsa.api.firebase.firestore.model.raffle.RaffleContent
import us.brinonex.elsa.api.firebase.firestore.model.raffle.RaffleModel
import us.brinonex.elsa.api.firebase.firestore.model.raffle.RaffleTickets
import us.brinonex.elsa.config.AppDirectoryPath
import us.brinonex.elsa.firebase.model.RaffleEventContent
import us.brinonex.elsa.firebase.model.RaffleEventModel
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.gson.GsonFactory
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.retrofit.CustomCallback
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.home.NextPlayableLessonHelper
import us.brinonex.elsa.screens.share.ShareLinkGenerator
import us.brinonex.elsa.screens.utils.RaffleEncryptionUtil
import us.brinonex.elsa.user.Language
import us.brinonex.elsa.utils.AlertUtils
import us.brinonex.elsa.utils.FileUtils
import us.brinonex.elsa.utils.LocaleHelper
import us.brinonex.elsa.utils.NetworkUtils
import us.brinonex.elsa.utils.StringRWUtils
import us.brinonex.elsa.utils.WriteUtils

class RaffleEventHelper {

    companion object {
        const val RAFFLE_TASK_SHARE = "raffle_task_share"

        /**
         * Returns the raw string of the "flag_raffle_event" key, or an empty string when no remote
         * config instance is registered in GlobalContext.
         */
        fun getJson(): String {
            val remoteConfig = GlobalContext.get<FirebaseRemoteConfig>(GlobalContext.FIREBASE_REMOTE_CONFIG)
            return remoteConfig?.getString("flag_raffle_event") ?: ""
        }
    }

    /**
     * Parsed once in init and never reassigned, so a helper keeps the flag as it was when the
     * helper was created.
     */
    val eventModel: RaffleEventModel?
    var raffleModel: RaffleModel? = null
    /**
     * Chosen by selectContent; stays null when no entry matches the display or default language.
     */
    var raffleContent: RaffleContent? = null

    /**
     * True only when the flag parsed to a model whose isEnabled is true; a missing or unparsable
     * flag leaves it false.
     */
    private val enabled: Boolean

    init {
        eventModel = getModel(getJson())
        enabled = eventModel?.isEnabled == true
    }

    fun isEnabled(): Boolean = enabled

    fun getModel(jsonString: String?): RaffleEventModel? {
        // The as? cast turns any result that is not a RaffleEventModel into null.
        return GsonFactory.fromJson("flag_raffle_event", jsonString, RaffleEventModel::class.java) as? RaffleEventModel
    }

    /**
     * The first entry matching the display language wins at once; otherwise the last entry
     * matching the default language is returned, else null. Example: contents [vi, en], display
     * "ja", default "en" gives the en entry.
     */
    fun getEventContent(activity: ScreenBase): RaffleEventContent? {
        val currentLanguageCode = LocaleHelper.getSelectedDisplayLanguageCode(activity)
        val defaultLanguageCode = Language.getDefaultLanguage().languageCode

        var defaultContent: RaffleEventContent? = null
        val contents = eventModel?.contents ?: emptyList()
        for (content in contents) {
            if (content.lang == currentLanguageCode) {
                return content
            }
            if (content.lang == defaultLanguageCode) {
                defaultContent = content
            }
        }
        return defaultContent
    }

    fun fetchLatestEventDetails(activity: ScreenBase, drawId: String?, showProgress: Boolean, listener: FetchListener?) {
        // Fails at once, with no network call or dialog, for a null or empty draw id or a disabled
        // event.
        if (drawId.isNullOrEmpty() || !enabled) {
            listener?.onFailure()
            return
        }

        // The dialog is always built but shown only on request; the isShowing checks below make
        // dismissal harmless when it was never shown.
        val progressDialog = AlertUtils.getCustomProgressDialog(activity, activity.getString(R.string.loading))
        if (showProgress) {
            progressDialog.show()
        }

        val call = FirestoreClientConfig.getFirestoreClientInterface().activeDraw(drawId)
        call.enqueue(object : CustomCallback<RaffleModel>() {
            override fun response(call: Call<RaffleModel>?, response: Response<RaffleModel>?) {
                // On a closed screen the callback returns before any dismissal, and the listener
                // is never called.
                if (activity.isActivityClosed) return
                if (progressDialog.isShowing) progressDialog.dismiss()

                // The listener is notified before the draw is written to disk, and the file name
                // must match the one loadJsonFromCache reads.
                if (response?.isSuccessful == true && response.body() != null) {
                    raffleModel = response.body()
                    raffleContent = selectContent(activity, raffleModel)
                    listener?.onSuccess(raffleModel, raffleContent)

                    val drawFile = FileUtils.createNewFile(AppDirectoryPath.APP_JSON_DIRECTORY_PATH, "$drawId.json")
                    WriteUtils.writeResponseStringToDisk(GsonFactory.get().toJson(raffleModel), drawFile)
                } else {
                    loadJsonFromCache(activity, drawId, listener)
                }
            }

            override fun failure(call: Call<RaffleModel>?, t: Throwable?) {
                if (activity.isActivityClosed) return
                if (progressDialog.isShowing) progressDialog.dismiss()

                NetworkUtils.isNetworkAvailable(true)
                loadJsonFromCache(activity, drawId, listener)
            }
        })
    }

    // Falls back to the draw JSON last written to disk.
    private fun loadJsonFromCache(activity: ScreenBase, drawId: String, listener: FetchListener?) {
        // Built from the same directory and "<drawId>.json" name that fetchLatestEventDetails
        // writes.
        val drawFile = File("${AppDirectoryPath.APP_JSON_DIRECTORY_PATH}${File.separator}$drawId.json")
        if (drawFile.exists()) {
            val jsonStr = StringRWUtils.readJsonString(drawFile.absolutePath)
            val type = object : TypeToken<RaffleModel>() {}.type
            // A parse failure overwrites any earlier model with null, and the elvis branch then
            // reports failure.
            raffleModel = GsonFactory.fromJson(jsonStr, type) as? RaffleModel

            raffleModel?.let {
                raffleContent = selectContent(activity, it)
                listener?.onSuccess(it, raffleContent)
            } ?: listener?.onFailure()
        } else {
            listener?.onFailure()
        }
    }

    /**
     * Uses the same matching as getEventContent, but over the draw's own contents: the display
     * language first, then the last default-language entry.
     */
    private fun selectContent(activity: ScreenBase, raffleModel: RaffleModel?): RaffleContent? {
        val currentLanguageCode = LocaleHelper.getSelectedDisplayLanguageCode(activity)
        val defaultLanguageCode = Language.getDefaultLanguage().languageCode

        var defaultContent: RaffleContent? = null
        val contents = raffleModel?.contents ?: emptyList()
        for (content in contents) {
            if (content.lang == currentLanguageCode) return content
            if (content.lang == defaultLanguageCode) defaultContent = content
        }
        return defaultContent
    }

    /**
     * Tickets are neither cached nor stored on the helper, so any failure goes straight to
     * onFailure.
     */
    fun fetchTickets(activity: ScreenBase, drawId: String?, callback: TicketFetchListener?) {
        if (drawId.isNullOrEmpty()) {
            callback?.onFailure()
            return
        }

        val progressDialog = AlertUtils.getCustomProgressDialog(activity, activity.getString(R.string.loading))
        // The progress dialog appears only when there is a callback to report to.
        if (callback != null) progressDialog.show()

        FirestoreClientConfig.getFirestoreClientInterface().getTickets(drawId).enqueue(object : CustomCallback<RaffleTickets>() {
            override fun response(call: Call<RaffleTickets>?, response: Response<RaffleTickets>?) {
                if (activity.isActivityClosed) return
                if (progressDialog.isShowing) progressDialog.dismiss()
                if (response?.isSuccessful == true && response.body() != null) {
                    callback?.onSuccess(response.body())
                } else {
                    callback?.onFailure()
                }
            }

            override fun failure(call: Call<RaffleTickets>?, t: Throwable?) {
                if (activity.isActivityClosed) return
                if (progressDialog.isShowing) progressDialog.dismiss()
                callback?.onFailure()
            }
        })
    }

    /**
     * Matches taskType against the enum constants' toString() values; a string matching none of
     * them does nothing.
     */
    fun onButtonPressed(activity: ScreenBase, taskType: String) {
        when (taskType) {
            RaffleTaskTypeEnum.COMPLETE_LESSON.toString() -> {
                NextPlayableLessonHelper().startNextLesson(activity)
                trackAnalytics(AnalyticsEvent.RAFFLE_SCREEN_ACTION, "GO: Lessons")
            }
            RaffleTaskTypeEnum.SHARE.toString() -> {
                // Share and invite read raffleModel and raffleContent from the last fetch or cache
                // load, so before one they produce empty text, image and feature id.
                createShareLinkGenerator(activity, false).share()
                trackAnalytics(AnalyticsEvent.RAFFLE_SCREEN_ACTION, "GO: Share")
            }
            RaffleTaskTypeEnum.INVITE.toString() -> {
                createShareLinkGenerator(activity, true).share()
                trackAnalytics(AnalyticsEvent.RAFFLE_SCREEN_ACTION, "GO: Invite")
            }
            RaffleTaskTypeEnum.UPGRADE.toString() -> {
            }
        }
    }

    /**
     * Pairs the user id with a fresh random UUID, so each share sends a distinct key. Both
     * callbacks are empty, so the result is never reported.
     */
    fun onEventShared() {
        if (!enabled) return

        // Without a stored profile the user id falls back to an empty string.
        val shareBody = generateHashBody(
            GlobalContext.get<Preference>(GlobalContext.PREFS)?.userProfile?.userId ?: "",
            UUID.randomUUID().toString()
        )
        FirestoreClientConfig.getFirestoreClientInterface().onShared(shareBody).enqueue(object : CustomCallback<Void>() {
            override fun response(call: Call<Void>?, response: Response<Void>?) {}
            override fun failure(call: Call<Void>?, t: Throwable?) {}
        })
    }

    fun onEventSignup(userId: String?, deviceId: String?) {
        // Skipped when either id is missing or the event is disabled; the device id becomes the
        // key half of the hash body.
        if (userId.isNullOrEmpty() || deviceId.isNullOrEmpty() || !enabled) return

        val inviteBody = generateHashBody(userId, deviceId)
        FirestoreClientConfig.getFirestoreClientInterface().onInvited(inviteBody).enqueue(object : CustomCallback<Void>() {
            override fun response(call: Call<Void>?, response: Response<Void>?) {}
            override fun failure(call: Call<Void>?, t: Throwable?) {}
        })
    }

    private fun createShareLinkGenerator(activity: ScreenBase, isInvite: Boolean): ShareLinkGenerator {
        val userProfile = GlobalContext.get<Preference>(GlobalContext.PREFS)?.userProfile
        val userId = userProfile?.userId ?: ""
        val userName = userProfile?.username ?: ""

        // Each value comes from either the invite fields or the share fields, and each falls back
        // to an empty string when its source is null.
        val text = if (isInvite) raffleContent?.inviteText.orEmpty() else raffleContent?.shareText.orEmpty()
        val subject = if (isInvite) raffleContent?.inviteEmailSubject.orEmpty() else raffleContent?.shareEmailSubject.orEmpty()
        val image = if (isInvite) raffleModel?.inviteTaskImage.orEmpty() else raffleModel?.shareTaskImage.orEmpty()
        val featureId = if (isInvite) raffleModel?.inviteFeatureId.orEmpty() else raffleModel?.shareFeatureId.orEmpty()

        val additionalData = hashMapOf<String, String>()
        // Only share links carry the "task" marker; invite links omit it.
        if (!isInvite) additionalData["task"] = RAFFLE_TASK_SHARE
        additionalData["action"] = "goto"
        additionalData["location"] = "topic"
        // topic_id is added only when the event model has a topic id.
        eventModel?.topicId?.let { additionalData["topic_id"] = it }
        additionalData["user_id"] = userId
        additionalData["user_name"] = userName
        // The dollar sign is escaped so Kotlin keeps it literally in the key instead of
        // interpolating.
        additionalData["\$og_image_url"] = image
        additionalData["\$og_description"] = text

        return ShareLinkGenerator(activity, featureId, text, subject, additionalData)
    }

    fun trackAnalytics(analyticsEvent: AnalyticsEvent, buttonPressed: String?) {
        // Does nothing when no tracker is registered; an empty or null button label sends the
        // event with an empty parameter map.
        val tracker = GlobalContext.get<AnalyticsTracker>(GlobalContext.ANALYTICS_TRACKER) ?: return
        val params = hashMapOf<String, String>()
        if (!buttonPressed.isNullOrEmpty()) params["Button Pressed"] = buttonPressed
        tracker.recordEventWithParams(analyticsEvent, params)
    }

    fun trackUserProperty(ticketsEarned: Int?) {
        // A null count or a missing tracker leaves the user property unset.
        ticketsEarned ?: return
        val tracker = GlobalContext.get<AnalyticsTracker>(GlobalContext.ANALYTICS_TRACKER) ?: return
        tracker.setUserProperty("Raffle Tickets Earned", ticketsEarned)
    }

    /**
     * Sends the plain "userId@key" string together with the output of
     * RaffleEncryptionUtil.encrypt; for example, userId "u1" and key "d9" give "u1@d9".
     */
    fun generateHashBody(userId: String, key: String): RaffelHashBody {
        val originalValue = "${userId}@${key}"
        val encryptedValue = RaffleEncryptionUtil.encrypt(originalValue)
        return RaffelHashBody(originalValue, encryptedValue)
    }

    /**
     * onSuccess receives the model and content that were just stored on the helper, where the
     * content may be null when no language matched.
     */
    interface FetchListener {
        fun onSuccess(raffleModel: RaffleModel?, raffleContent: RaffleContent?)
        fun onFailure()
    }

    /**
     * onSuccess receives the response body of the ticket request.
     */
    interface TicketFetchListener {
        fun onSuccess(tickets: RaffleTickets?)
        fun onFailure()
    }
}
