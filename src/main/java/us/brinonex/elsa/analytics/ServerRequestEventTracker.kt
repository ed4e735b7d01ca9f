package us.brinonex.elsa.analytics

import kotlin.jvm.JvmOverloads

import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.utils.NetworkUtils
import us.brinonex.elsa.utils.StringUtils

/**
 * Call onStart and then onFinish to track time taken to get a response from the server.
 * Note: The call to onStart() should immediately follow the server request. The call to onFinish is after the server response.
 */
class ServerRequestEventTracker @JvmOverloads constructor(private val method: String,
                                                          private val endpoint: String,
                                                          var extraParams: Map<String, Any>? = HashMap()) {
    /**
     * Stays 0 until onStart runs. Calling onFinish first makes Response Time the whole epoch time
     * in milliseconds rather than a duration.
     */
    private var startTime: Long = 0
    /**
     * Read once at construction. If it is null, neither method records anything, though onStart
     * still sets startTime.
     */
    private val analyticsTracker: AnalyticsTracker? = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER)

    /**
     * Replaces the whole map rather than merging into it. It affects only events recorded after
     * the call.
     */
    fun setExtaParams(extraParams: Map<String, Any>) {
        this.extraParams = extraParams
    }

    // Record server request start.
    @JvmOverloads
    fun onStart(startTrackEvent: Boolean = true) {
        // Set before the startTrackEvent check, so onFinish still times the request when the start
        // event is skipped. This is wall clock time: a clock change between the two calls skews
        // the result, possibly below zero.
        startTime = System.currentTimeMillis()

        if (startTrackEvent && analyticsTracker != null) {
            val eventParams = HashMap<String, Any>()

            if (!StringUtils.isNullOrEmpty(method)) {
                eventParams["Method"] = method
            }

            if (!StringUtils.isNullOrEmpty(endpoint)) {
                eventParams["Endpoint"] = endpoint
            }

            // Network type.
            eventParams["Network Type"] = NetworkUtils.getNetworkType()

            // Record the extra params, if any.
            if (extraParams != null && !extraParams!!.isEmpty()) {
                // Copied after the fixed keys, so an extra key such as "Method" or "Network Type"
                // overwrites the built-in value.
                for ((key, value) in extraParams!!) {
                    eventParams[key] = value
                }
            }

            analyticsTracker.recordEventWithParams(AnalyticsEvent.SERVER_REQUEST_START, eventParams)
        }
    }

    // Record server request finish.
    @JvmOverloads
    fun onFinish(status: String = "OK", reason: String? = "", returnCode: Int = -1) {
        if (analyticsTracker == null) {
            return
        }

        // Calculate server response time.
        val elapsedTime = System.currentTimeMillis() - startTime

        val eventParams = HashMap<String, Any>()

        if (!StringUtils.isNullOrEmpty(method)) {
            eventParams["Method"] = method
        }

        if (!StringUtils.isNullOrEmpty(endpoint)) {
            eventParams["Endpoint"] = endpoint
        }

        // Check if the request was successful or not.
        if (!StringUtils.isNullOrEmpty(status)) {
            eventParams["Status"] = status
        }

        // If request status is "not ok", then set the status reason, if available.
        if (!StringUtils.isNullOrEmpty(reason)) {
            // The default "" leaves Reason out of the event.
            eventParams["Reason"] = reason!!
        }

        // Set the return code, if available.
        if (returnCode != -1) {
            // -1 is the "no code" marker, so a real return code of -1 is never reported.
            eventParams["Return Code"] = returnCode
        }

        // Response time.
        eventParams["Response Time"] = elapsedTime

        // Network type.
        eventParams["Network Type"] = NetworkUtils.getNetworkType()

        // Record the extra params, if any.
        if (extraParams != null && !extraParams!!.isEmpty()) {
            // Here too extras overwrite fixed keys, including "Response Time" and "Status".
            for ((key, value) in extraParams!!) {
                eventParams[key] = value
            }
        }

        analyticsTracker.recordEventWithParams(AnalyticsEvent.SERVER_REQUEST_FINISH, eventParams)
    }
}
