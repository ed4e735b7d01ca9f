/*
 * Sends a short allow list of level, question, assessment and promo code events to Firebase
 * Analytics, filtering each event's params and converting them into a Bundle.
 * recordEventWithParams rejects events outside allowedEvents and names the event through
 * EventNormalizer. It then keeps allowed params, snake-cases their keys and copies only String,
 * Boolean, Int, Float, Double and Long values, stopping at 25 entries. setCustomUserProperty and
 * setUserProperties write user-level data directly. Every public method does nothing when no
 * Context was given, because the FirebaseAnalytics instance is then null.
 */
package us.brinonex.elsa.analytics.firebase

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

import java.util.ArrayList
import java.util.HashMap

import us.brinonex.elsa.analytics.AnalyticsEvent
import us.brinonex.elsa.config.AppConfig
import us.brinonex.elsa.utils.ListUtils
import us.brinonex.elsa.utils.StringUtils

/**
 * Firebase analytic tracker
 */
class FirebaseTracker(context: Context?) {
    private val firebaseAnalytics = context?.let { FirebaseAnalytics.getInstance(it) }
    private val allowedEvents = buildAllowedEvents()
    private val allowedParams = buildAllowedParams()

    private fun buildAllowedEvents(): List<AnalyticsEvent> {
        val allowedEvents = ArrayList<AnalyticsEvent>()
        allowedEvents.add(AnalyticsEvent.LEVEL_START)
        allowedEvents.add(AnalyticsEvent.LEVEL_END)
        allowedEvents.add(AnalyticsEvent.LEVEL_QUIT)
        allowedEvents.add(AnalyticsEvent.QUESTION_PLAYED)
        allowedEvents.add(AnalyticsEvent.ON_ASSESSMENT_GAME_FINISHED)
        allowedEvents.add(AnalyticsEvent.PROMO_CODE_REDEMPTION_SUCCESSFUL)
        return allowedEvents
    }

    private fun logEvent(event: String?, bundle: Bundle?) {
        firebaseAnalytics!!.logEvent(event!!, bundle)
    }

    /**
     * Returns true, so the param is kept, for a null event or key, for an event with no entry in
     * allowedParams, and for an empty list. Only QUESTION_PLAYED has a list, so its keys must
     * match an entry exactly before normalisation: "Level Id" passes but "level_id" does not.
     */
    private fun isParamAllowed(event: AnalyticsEvent?, key: String?): Boolean {
        if (event == null || key == null) {
            return true
        }
        if (!allowedParams.containsKey(event)) {
            return true
        }
        val allowed = if (allowedParams.containsKey(event)) allowedParams[event] else null
        return if (ListUtils.isNullOrEmpty(allowed)) {
            true
        } else allowed!!.contains(key)
    }

    /**
     * Keys are stored in the caller's spelling, with spaces and capitals, because isParamAllowed
     * compares them against the raw param keys.
     */
    private fun buildAllowedParams() : Map<AnalyticsEvent, List<String>> {
        // Maps the allow list params for the events
        val allowedParams = HashMap<AnalyticsEvent, List<String>>()
        var params: MutableList<String>
        params = ArrayList()
        params.add("Question")
        params.add("Number Of Try")
        params.add("Question Id")
        params.add("Level Id")
        params.add("Module Id")
        params.add("Game Type")
        params.add("Question Type")
        params.add("User Playback Count")
        params.add("Next Action")
        params.add("Translation Played Count")
        params.add("Highest NS Exercise")
        params.add("Highest ONS Exercise")
        params.add("Highest Score")
        params.add("Favorite Added")
        params.add("Avg SNR")
        params.add("Avg Norm Response Time")
        params.add("Auto Hint Played Count")
        params.add("Hint Played Count")
        params.add("Auto Hint Seen Count")
        params.add("Hint Seen Count")
        params.add("Network Type")
        params.add("Number Of Timeout")
        params.add("Native Speaker Play Count")
        params.add("Has Manual Feedback")
        params.add("Feedback")

        allowedParams[AnalyticsEvent.QUESTION_PLAYED] = params

        return allowedParams
    }

    fun recordEventWithParams(event: AnalyticsEvent?, params: Map<String, Any?>) {
        if (!allowedEvents.contains(event)) {
            return
        }

        if (firebaseAnalytics == null) {
            return
        }

        // A new normalizer is built on each call and rebuilds its override maps. Event names come
        // from an override where one is set (ON_ASSESSMENT_GAME_FINISHED becomes
        // assessment_finished) and otherwise from normalize applied to the event's string form.
        val normalizer = EventNormalizer()
        val eventName = normalizer.normalizeAnalyticEvent(event)
        try {
            val bundle = Bundle()
            for (entry in params.entries) {
                val key = entry.key
                val value = entry.value

                // Only 25 params are sent in an event, skip the params that exceed the count
                if (bundle.size() >= 25) {
                    // Only entries actually put into the bundle count toward the cap, so params
                    // skipped below use no slots, and which params are kept depends on the map's
                    // iteration order.
                    break
                }

                // Check if the param is allowed in the event
                if (!isParamAllowed(event, key)) {
                    continue
                }

                // Converts the param key to snake_case.
                val normalizedKey = normalizer.normalize(key)

                // normalize maps "Promo Code" to transaction_id and otherwise lowercases and
                // replaces spaces, e.g. "Number Of Try" becomes number_of_try; an empty result is
                // skipped.
                if (StringUtils.isNullOrEmpty(normalizedKey)) {
                    continue
                }

                // Null values and any other type, such as a list or a nested map, fall through
                // without being added and do not count toward the 25.
                when (value) {
                    is String -> {
                        bundle.putString(normalizedKey, value)
                    }
                    is Boolean -> {
                        bundle.putBoolean(normalizedKey, value)
                    }
                    is Int -> {
                        bundle.putInt(normalizedKey, value)
                    }
                    is Float -> {
                        bundle.putFloat(normalizedKey, value)
                    }
                    is Double -> {
                        bundle.putDouble(normalizedKey, value)
                    }
                    is Long -> {
                        bundle.putLong(normalizedKey, value)
                    }
                }
            }
            // The event is logged even when every param was filtered out, in which case the bundle
            // is empty.
            logEvent(eventName, bundle)
        } catch (ex: Exception) {
            // Tracking failures are ignored
        }
    }

    fun setCustomUserProperty(key: String?, property: String?) {
        if (firebaseAnalytics == null) {
            return
        }
        val normalizer = EventNormalizer()
        // normalizeUserProperty lowercases the key and turns hyphens, commas and spaces into
        // underscores, e.g. "Native-Lang" becomes native_lang. A null or empty key becomes an
        // empty string rather than null.
        val normalizedKey = normalizer.normalizeUserProperty(key) ?: return
        firebaseAnalytics.setUserProperty(normalizedKey, property)
    }

    fun setUserProperties(userId: String?) {
        // If firebase is not available, don't bother doing anything
        if (firebaseAnalytics == null) {
            return
        }
        firebaseAnalytics.setUserId(userId)
        // The environment property holds the string form of AppConfig.APP_ENV_MODE and is
        // rewritten together with the user id on each call.
        firebaseAnalytics.setUserProperty("environment", AppConfig.APP_ENV_MODE.toString())
    }

}
