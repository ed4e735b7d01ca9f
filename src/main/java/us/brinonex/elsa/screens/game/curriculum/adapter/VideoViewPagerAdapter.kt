package us.brinonex.elsa.screens.game.curriculum.adapter

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import us.brinonex.elsa.R
import us.brinonex.elsa.api.content.server.model.SpeakingContent
import us.brinonex.elsa.screens.game.curriculum.fragment.YoutubeVideoFragment
import us.brinonex.elsa.screens.game.curriculum.helper.DisableVideoHelper

/**
 * Pages of an exercise's tutorial videos: the one in the user's language first, then the default
 * one when it differs. Videos switched off for the lesson give no pages. isDetailsPage is true
 * when the videos sit among the look-up pages, where they have no close button.
 */
class VideoViewPagerAdapter(
    private val activity: Activity,
    private val fragmentManager: FragmentManager,
    content: SpeakingContent?,
    videoPathI18n: String?,
    videoPath: String?,
    lessonId: String?,
    moduleId: String?,
    private val isDetailsPage: Boolean
) : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val videoPaths: List<String>

    var youtubeVideoI18nFragment: YoutubeVideoFragment? = null
        private set
    var youtubeVideoFragment: YoutubeVideoFragment? = null
        private set

    private val hasI18nVideo: Boolean

    init {
        val paths = ArrayList<String>()
        if (!DisableVideoHelper().isVideoDisabled(moduleId, lessonId)) {
            if (!videoPathI18n.isNullOrEmpty()) {
                paths.add(videoPathI18n)
            }
            if (!videoPath.isNullOrEmpty() && videoPath != videoPathI18n) {
                paths.add(videoPath)
            }
        }
        hasI18nVideo = paths.isNotEmpty() && !videoPathI18n.isNullOrEmpty()
        videoPaths = paths
    }

    override fun getCount(): Int = videoPaths.size

    override fun getItem(position: Int): Fragment {
        val fragment = YoutubeVideoFragment.newInstance(videoPaths[position], !isDetailsPage)
        if (hasI18nVideo && position == 0) {
            youtubeVideoI18nFragment = fragment
        } else {
            youtubeVideoFragment = fragment
        }
        if (position == 0) {
            fragment.initPlayer()
        }
        return fragment
    }

    /**
     * Starts the player of the page now shown and pauses the other one.
     */
    fun initYouTubePlayer(position: Int) {
        val selected = getFragmentAt(position)
        for (fragment in listOfNotNull(youtubeVideoI18nFragment, youtubeVideoFragment)) {
            if (fragment === selected) {
                fragment.initPlayer()
            } else {
                fragment.pauseVideo()
            }
        }
    }

    fun getTextAttr(position: Int): String {
        return if (position in videoPaths.indices) activity.getString(R.string.video_tutorial) else ""
    }

    /**
     * Releases the players and drops the pages from the fragment manager, so the next exercise's
     * adapter creates fresh pages instead of finding these by tag.
     */
    fun clearYoutubeVideoFragment() {
        val transaction = fragmentManager.beginTransaction()
        for (fragment in listOfNotNull(youtubeVideoI18nFragment, youtubeVideoFragment)) {
            fragment.releasePlayer()
            transaction.remove(fragment)
        }
        transaction.commitAllowingStateLoss()
        youtubeVideoI18nFragment = null
        youtubeVideoFragment = null
    }

    private fun getFragmentAt(position: Int): YoutubeVideoFragment? {
        return if (hasI18nVideo && position == 0) youtubeVideoI18nFragment
        else if (position in videoPaths.indices) youtubeVideoFragment else null
    }
}
