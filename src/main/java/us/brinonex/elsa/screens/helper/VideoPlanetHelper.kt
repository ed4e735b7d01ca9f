/*
 * Parses the planet's video list once, in init, from the theme's first "planet_videos" element.
 * When the element or JSON is missing, or nothing parses, the list is empty, so both getters
 * return an empty list rather than null. isDeviceSupported does not depend on the theme; it needs
 * the Remote Config flag and Android 5.0 (Lollipop) or newer.
 */
package us.brinonex.elsa.screens.helper

import android.os.Build
import com.google.gson.reflect.TypeToken
import us.brinonex.elsa.api.content.server.model.PlanetVideoModel
import us.brinonex.elsa.api.content.server.model.Theme
import us.brinonex.elsa.firebase.RemoteConfigKeys
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.gson.GsonFactory

/**
 * Reads a planet's videos from the theme's "planet_videos" interface element. Videos typed
 * "intro" make up the introduction list.
 */
class VideoPlanetHelper(theme: Theme?) {
    private val videos: List<PlanetVideoModel>

    init {
        val json = theme?.userInterfaceElements?.firstOrNull { it?.screenId == SCREEN_ID }?.json
        val type = object : TypeToken<List<PlanetVideoModel>>() {}.type
        videos = if (json.isNullOrEmpty()) emptyList()
        else (GsonFactory.fromJson(SCREEN_ID, json, type) as List<*>?)?.filterIsInstance<PlanetVideoModel>() ?: emptyList()
    }

    /**
     * An exact, case-sensitive match on "intro", so "Intro" is left out.
     */
    fun getPlanetIntroVideo(): List<PlanetVideoModel> = videos.filter { it.type == INTRO_TYPE }

    fun getPlanetAllVideos(): List<PlanetVideoModel> = videos

    fun isDeviceSupported(): Boolean {
        // A missing Remote Config object counts as the flag being off.
        val enabled = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG)?.getBoolean(RemoteConfigKeys.FLAG_VIDEO_PLANET) ?: false
        return enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
    }

    companion object {
        const val SCREEN_ID = "planet_videos"
        const val INTRO_TYPE = "intro"
    }
}
