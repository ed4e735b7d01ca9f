/*
 * Forwards a fixed set of purchase, upgrade and registration events to the AppsFlyer SDK, and only
 * in the production environment. Each recording call goes through recordEventWithParams, which
 * checks the production flag and the event list before sending the lowercased event name with its
 * params. recordRegistration adds the registration method as a param. startTracking sets the
 * customer user id on the shared SDK instance before calling PinkiePie.DianePie.
 */
package us.brinonex.elsa.analytics.appsflyer

import android.app.Application
import android.content.Context

import com.PinkiePie
import com.appsflyer.AppsFlyerLib

import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

import us.brinonex.elsa.analytics.AnalyticsEvent
import us.brinonex.elsa.config.AppConfig
import us.brinonex.elsa.config.AppEnvMode
import us.brinonex.elsa.user.UserProfileType
import us.brinonex.elsa.utils.StringUtils

class AppsFlyerTracker(private val context: Context?, private val application: Application?) {

    private val appsFlyerLib: AppsFlyerLib = AppsFlyerLib.getInstance()

    companion object {
        @get:JvmStatic
        val isEnabled = AppConfig.APP_ENV_MODE == AppEnvMode.PROD
        private val trackedEvents = buildTrackedEvents()

        private fun buildTrackedEvents(): List<AnalyticsEvent> {
            val trackedEvents = ArrayList<AnalyticsEvent>()
            trackedEvents.add(AnalyticsEvent.GET_ELSA_PRO_BUTTON_PRESS)
            trackedEvents.add(AnalyticsEvent.HOME_SCREEN_BANNER_PRESS)
            trackedEvents.add(AnalyticsEvent.UPGRADE_TO_PRO_POPUP_SHOWN)
            trackedEvents.add(AnalyticsEvent.ON_PURCHASE_BUTTON_PRESS)
            trackedEvents.add(AnalyticsEvent.ON_PURCHASE_SUCCESSFUL)
            trackedEvents.add(AnalyticsEvent.ON_PURCHASE_FAILED)
            trackedEvents.add(AnalyticsEvent.SENDING_PURCHASE_SUCCESS_REQUEST_TO_SERVER)
            trackedEvents.add(AnalyticsEvent.SERVER_ACCEPTED_PURCHASE_REQUEST)
            trackedEvents.add(AnalyticsEvent.SERVER_REJECTED_PURCHASE_REQUEST)
            trackedEvents.add(AnalyticsEvent.AF_COMPLETE_REGISTRATION)
            return trackedEvents
        }
    }

    /**
     * A null event, or any event not in trackedEvents, returns false, so the event is dropped
     * without notice.
     */
    private fun isTrackable(event: AnalyticsEvent?): Boolean {
        return !trackedEvents.isEmpty() && trackedEvents.contains(event)
    }

    fun recordEvent(event: AnalyticsEvent?) {
        this.recordEventWithParams(event, HashMap())
    }

    fun recordEventWithParams(event: AnalyticsEvent?, params: Map<String, Any?>) {
        if (!isEnabled || !isTrackable(event)) {
            return
        }
        // The name is lowercased with the root locale so the result does not depend on the device
        // language, e.g. ON_PURCHASE_SUCCESSFUL is sent as on_purchase_successful.
        event?.name?.lowercase(Locale.ROOT)?.let {
            appsFlyerLib.trackEvent(context, it, params)
        }
    }

    fun recordRegistration(userProfileType: UserProfileType?) {
        // A null profile type, or any type other than FACEBOOK_USER, is reported as email.
        val registrationMethod = if (userProfileType == UserProfileType.FACEBOOK_USER) "facebook" else "email"
        recordEventWithParams(AnalyticsEvent.AF_COMPLETE_REGISTRATION, hashMapOf("af_registration_method" to registrationMethod))
    }

    fun startTracking(userId: String?) {
        // Nothing is set outside production, when no application was given, or when the user id is
        // null or empty.
        if (!isEnabled || this.application == null ||
                StringUtils.isNullOrEmpty(userId)) {
            return
        }
        appsFlyerLib.setCustomerUserId(userId)
        PinkiePie.DianePie()
    }
}
