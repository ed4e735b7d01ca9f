package us.brinonex.elsa.screens.helper;

import android.app.Activity;

import java.util.ArrayList;

import us.brinonex.elsa.R;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.prefs.model.LessonData;
import us.brinonex.elsa.prefs.model.LessonSessionDataHolder;

/**
 * Tracks the lessons finished within a session and keeps the session data in prefs.
 */
public class LessonSessionHandler {
    /**
     * Read once, when the handler is created.
     */
    private final Preference preference = GlobalContext.get(GlobalContext.PREFS);
    private LessonSessionDataHolder sessionDataHolder;

    private LessonSessionHandler() {
        // Prevent instantiation from outside of this class
    }

    /**
     * This method is used to clean session-data from memory and prefs.
     */
    private void clearSessionData() {
        sessionDataHolder = null;
        preference.updateLessionSessionDataHolder(sessionDataHolder);
    }

    /**
     * This method is used to finish the current screen.
     *
     * @param activity         activity instance of current screen to be closed.
     * @param isPlaySlideAnimation boolean to specify animation needs to be used for next screen transition.
     */
    private static void finishActivity(Activity activity, boolean isPlaySlideAnimation) {
        activity.finish();

        // Play the slide transition.
        if (isPlaySlideAnimation) {
            activity.overridePendingTransition(R.anim.flip_in_from_right, R.anim.flip_out_to_left);
        }
    }

    /**
     * Looks first in memory, then in prefs. If neither has a session, a new one is created with
     * the current millis as token and an empty lesson list. It is persisted at once so the token
     * stays the same across reads.
     */
    private LessonSessionDataHolder getOrCreateSessionData() {
        if (sessionDataHolder == null) {
            sessionDataHolder = preference.getLessonSessionDataHolder();
            if (sessionDataHolder == null) {
                sessionDataHolder = new LessonSessionDataHolder(String.valueOf(System.currentTimeMillis()), (new ArrayList<>()));
                preference.updateLessionSessionDataHolder(sessionDataHolder);
            }
        }
        return sessionDataHolder;
    }

    /**
     * Goes through the globally registered handler, and does nothing when none is registered.
     */
    private static void finishCurrentSession() {
        LessonSessionHandler sessionHandler = GlobalContext.get(GlobalContext.LESSON_SESSION_HANDLER);
        if (sessionHandler != null) {
            sessionHandler.markSessionFinished();
        }
    }

    /**
     * A finished session is kept until onStart or init clears it. Lessons reported before then are
     * still added to it.
     */
    private void markSessionFinished() {
        LessonSessionDataHolder currentSessionData = getOrCreateSessionData();
        currentSessionData.setSessionFinished(true);
        preference.updateLessionSessionDataHolder(currentSessionData);
    }

    private void clearSessionIfFinished() {
        // In case the session was finished previously then we can clear and start a new one.
        if (getOrCreateSessionData().isSessionFinished()) {
            clearSessionData();
        }
    }

    /**
     * Creates the handler and starts with a cleared session.
     * @return Instance of class LessonSessionHandler
     */
    public static LessonSessionHandler init() {
        // Discards any stored session, even an unfinished one.
        LessonSessionHandler sessionHandler = new LessonSessionHandler();
        // Start a new session
        sessionHandler.clearSessionData();
        return sessionHandler;
    }

    /**
     * Clears the session if it was finished before.
     */
    public static void onStart() {
        LessonSessionHandler sessionHandler = GlobalContext.get(GlobalContext.LESSON_SESSION_HANDLER);
        if (sessionHandler != null) {
            sessionHandler.clearSessionIfFinished();
        }
    }

    /**
     * Ends the session and finishes the activity without animation.
     *
     * @param activity the activity which is finishing.
     */
    public static void quitAndShowNextScreen(Activity activity) {
        quitAndShowNextScreen(activity, false);
    }


    /**
     * Marks the session as finished and finishes the activity.
     * @param activity the activity which is finishing.
     * @param playSlideAnimation whether to play slide animation when the screen gets finished.
     */
    public static void quitAndShowNextScreen(Activity activity, boolean playSlideAnimation) {
        // The session is marked finished before the activity closes, so the next onStart begins a
        // new session.
        finishCurrentSession();
        finishActivity(activity, playSlideAnimation);
    }

    public String getSessionToken() {
        return getOrCreateSessionData().getSessionToken();
    }

    /**
     * Every call appends, duplicates included, and rewrites the whole holder in prefs.
     */
    public void onLessonFinished(String lessonId,
                                 String lessonName,
                                 String sessionResult) {
        LessonSessionDataHolder currentSessionData = getOrCreateSessionData();
        currentSessionData.getLessonData().add(new LessonData(lessonId, lessonName, sessionResult));
        preference.updateLessionSessionDataHolder(currentSessionData);
    }
}
