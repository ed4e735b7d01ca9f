/*
 * Picks one of two topics-tab screens when constructed and forwards later calls to it. The choice
 * comes from the flag_topics_tab remote-config JSON and from whether the content holder has
 * categories. One root view is inflated for that choice and handed to the chosen screen, and
 * getView, initViews and populateData all branch on the same stored flag.
 */
package us.brinonex.elsa.screens.helper

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.content.holder.ContentHolder
import us.brinonex.elsa.firebase.model.IntonationModel
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.gson.GsonFactory
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.home.CategoryTopicsScreen
import us.brinonex.elsa.screens.home.ExploreScreen

/**
 * Topics screen handling class to handle multiple versions
 * Currently we have two versions v1, and v2, based on flag the appropriate version of topics screens will be shown.
 */
class TopicsScreensHandler(activity: ScreenBase, analyticsTracker: AnalyticsTracker?) {
    private var exploreScreen: ExploreScreen? = null
    private var categoryScreen: CategoryTopicsScreen? = null
    private val rootView: View
    private val isV2Layout: Boolean

    init {
        val versionInstance = GsonFactory.fromJson("flag_topics_tab", getJson(), IntonationModel::class.java) as? IntonationModel
        val contentHolder: ContentHolder? = GlobalContext.get<ContentHolder>(GlobalContext.CONTENT_HOLDER)
        // Both conditions must hold, so a v2 flag with null or empty categories still falls back
        // to the v1 layout.
        isV2Layout = versionInstance?.verson == TOPICS_TAB_V2 && contentHolder?.categories?.isNotEmpty() == true
        val inflatedResId = if (isV2Layout) R.layout.home_topics_screen else R.layout.home_explore_screen_new
        // The decor view is passed only so layout parameters resolve; with attachToRoot false the
        // view is not added, and the caller places what getView returns.
        rootView = LayoutInflater.from(activity).inflate(inflatedResId, activity.window.decorView as ViewGroup, false)

        // Exactly one screen is created and the other stays null, which is why the delegating
        // methods use safe calls.
        if (isV2Layout) {
            categoryScreen = CategoryTopicsScreen(activity, rootView, analyticsTracker)
        } else {
            exploreScreen = ExploreScreen(activity, rootView, analyticsTracker)
        }
    }

    companion object {
         const val TOPICS_TAB_V1 = "v1"
         const val TOPICS_TAB_V2 = "v2"

        fun getJson(): String {
            val remoteConfig = GlobalContext.get<FirebaseRemoteConfig>(GlobalContext.FIREBASE_REMOTE_CONFIG)
            // When no remote config is registered, a v1 JSON string is returned so parsing still
            // has input.
            return remoteConfig?.getString("flag_topics_tab") ?: "{\"version\":\"v1\"}"
        }
    }

    fun getVersion(): String {
        return if (isV2Layout) TOPICS_TAB_V2 else TOPICS_TAB_V1
    }

    fun getView(): View {
        return rootView
    }

    fun initViews() {
        if (isV2Layout) {
            categoryScreen?.initViews()
        } else {
            exploreScreen?.initViews()
        }
    }

    /**
     * Both flags reach only the v2 screen; the v1 path ignores them.
     */
    fun populateData(isUpdate: Boolean = false, trackScreenShown: Boolean = false) {
        if (isV2Layout) {
            categoryScreen?.populateAllContents(isUpdate, trackScreenShown)
        } else {
            exploreScreen?.populateDataToListViews()
        }
    }
}
