package us.brinonex.elsa.analytics.firebase

import java.util.HashMap
import java.util.Locale

import us.brinonex.elsa.analytics.AnalyticsEvent
import us.brinonex.elsa.utils.StringUtils

class EventNormalizer {
    private val eventNameOverrides = buildEventNameOverrides()
    private val propertyNameOverrides = buildPropertyNameOverrides()

    private fun buildEventNameOverrides(): Map<AnalyticsEvent, String> {
        val overrides = HashMap<AnalyticsEvent, String>()
        // if the built-in event name does not match with the expect firebase event name,
        // define override value here
        overrides[AnalyticsEvent.ON_ASSESSMENT_GAME_FINISHED] = "assessment_finished"

        // used predefined event name
        overrides[AnalyticsEvent.PROMO_CODE_REDEMPTION_SUCCESSFUL] = "ecommerce_purchase"
        return overrides
    }


    private fun buildPropertyNameOverrides() : Map<String, String> {
        val overrides = HashMap<String, String>()
        // if the built-in property name does not match with the expect firebase parameter name,
        // define override value here
        overrides["Promo Code"] = "transaction_id"

        return overrides
    }

    /**
     * Returns "" for null or empty input; callers treat that as "skip this key".
     */
    fun normalize(entry: String?): String? {
        if (entry == null || entry.isEmpty()) {
            return ""
        }

        // Overrides are matched before lowercasing, so the key must match exactly: "Promo Code"
        // gives "transaction_id", but "promo code" gives "promo_code".
        if (propertyNameOverrides.containsKey(entry)) {
            return propertyNameOverrides[entry]
        }

        // Only spaces are replaced, e.g. "Number Of Try" becomes "number_of_try"; hyphens stay.
        return entry
                .lowercase(Locale.ROOT)
                .replace(" ".toRegex(), "_")
    }

    fun normalizeAnalyticEvent(event: AnalyticsEvent?): String? {
        if (event == null) {
            return ""
        }
        // An override wins over the generated name.
        return if (eventNameOverrides.containsKey(event)) {
            eventNameOverrides[event]
        } else normalize(event.toString())
    }

    fun normalizeUserProperty(entry: String?): String? {
        if (StringUtils.isNullOrEmpty(entry)) {
            return ""
        }

        // Unlike normalize, this also replaces hyphens and commas, e.g. "Sign-up, Date" becomes
        // "sign_up__date".
        return entry
                ?.lowercase(Locale.ROOT)
                ?.replace("[-, ]".toRegex(), "_")
    }


}
