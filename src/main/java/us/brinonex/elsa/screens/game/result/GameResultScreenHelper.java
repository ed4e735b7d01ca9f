/*
 * Builds one analytics event from the ids and screen name of a result screen and hands it to the
 * globally registered tracker.
 */
package us.brinonex.elsa.screens.game.result;

import java.util.HashMap;
import java.util.Map;

import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.utils.StringUtils;

/**
 * Analytics for the buttons of the lesson result screens.
 */
public class GameResultScreenHelper {

    /**
     * Empty ids and screen names are left out of the event.
     */
    public void trackAnalyticEvent(AnalyticsEvent event, String moduleId, String lessonId, String screenName) {
        AnalyticsTracker tracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        // With no tracker registered or no event, nothing is recorded.
        if (tracker == null || event == null) {
            return;
        }

        Map<String, Object> params = new HashMap<>();
        // Each value goes in under its own key only when it is non-empty, so the event carries
        // between zero and three parameters.
        if (!StringUtils.isNullOrEmpty(moduleId)) {
            params.put("Module Id", moduleId);
        }
        if (!StringUtils.isNullOrEmpty(lessonId)) {
            params.put("\u0633\u0637\u062d Id", lessonId);
        }
        if (!StringUtils.isNullOrEmpty(screenName)) {
            params.put("Screen", screenName);
        }
        tracker.recordEventWithParams(event, params);
    }
}
