/*
 * Finds the first lesson the user can play next and opens it, downloading it first when needed.
 * getNextPlayableLesson walks the themes in the order stored in preferences and, within each
 * theme, the modules in the order ContentHolder returns them, stopping at the first module that
 * reports a playable lesson. startNextLesson then either starts that lesson at once or downloads
 * it and starts it from the success callback. Both methods depend on the preference and content
 * holder objects registered in GlobalContext.
 */
package us.brinonex.elsa.screens.home

import us.brinonex.elsa.R
import us.brinonex.elsa.content.holder.ContentHolder
import us.brinonex.elsa.content.holder.LocalLesson
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.helper.SuccessFailureCallback
import us.brinonex.elsa.screens.level.LevelUtils
import us.brinonex.elsa.utils.AlertUtils

class NextPlayableLessonHelper {
    fun getNextPlayableLesson(): LocalLesson? {
        val prefs = GlobalContext.get<Preference>(GlobalContext.PREFS)
        val sortedThemes = prefs?.homeScreenSortedThemesInfo
        val holder = GlobalContext.get<ContentHolder>(GlobalContext.CONTENT_HOLDER)

        // Missing preferences, an empty theme list or no content holder all yield null, and
        // startNextLesson then does nothing.
        if (sortedThemes.isNullOrEmpty() || holder == null) {
            return null
        }

        for (theme in sortedThemes) {
            val themeId = theme.themeId
            val modules = holder.getModulesFromThemeId(themeId)
            for (module in modules) {
                val moduleId = module.moduleId
                val nextPlayableLesson = holder.returnNextPlayableLessonInModule(moduleId)
                if (nextPlayableLesson != null) {
                    // The lesson object is tagged with the theme it was found under, because
                    // startNextLesson passes that theme id on to LevelUtils.startLesson.
                    nextPlayableLesson.themeId = themeId
                    return nextPlayableLesson
                }
            }
        }
        return null
    }

    /**
     * Returns silently when no lesson is playable.
     */
    fun startNextLesson(activity: ScreenBase) {
        val nextPlayableLesson = getNextPlayableLesson() ?: return
        if (LevelUtils.isLessonDownloadedFully(nextPlayableLesson)) {
            LevelUtils.startLesson(activity, nextPlayableLesson, nextPlayableLesson.getThemeId(), false, false)
        } else {
            LevelUtils.downloadLesson(
                activity,
                nextPlayableLesson.lessonId,
                nextPlayableLesson.moduleId,
                false,
                object : SuccessFailureCallback {
                    override fun onFailure() {
                        // The download finishes asynchronously, so if the activity was closed in
                        // the meantime no toast is shown on it.
                        if (activity.isActivityClosed) {
                            return
                        }
                        AlertUtils.showToast(activity.getString(R.string.failed_to_load_details_try_again))
                    }

                    override fun onSuccess() {
                        // The same closed check keeps a lesson from being started from an activity
                        // that has already gone away.
                        if (activity.isActivityClosed) {
                            return
                        }
                        LevelUtils.startLesson(activity,
                            nextPlayableLesson,
                            nextPlayableLesson.themeId,
                            false,
                            false)
                    }
                })
        }
    }
}
