/*
 * Builds the word stress details pager by putting the video page key into pages before the shared
 * look-up code appends its keys, so the video, when there is one, sits at position 0. getItem,
 * getTextAttr and initYouTubePlayer all read that same pages list to decide what a position holds.
 * The video fragment made in getItem is kept so that initYouTubePlayer can start or pause it as
 * the user swipes, and clearYoutubeVideoFragment releases its player. The look-up pages get no
 * GameV3Interface, so they show the plain, uncut style.
 */
package us.brinonex.elsa.screens.game.curriculum.adapter

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import us.brinonex.elsa.R
import us.brinonex.elsa.api.content.server.model.SpeakingContent
import us.brinonex.elsa.screens.game.curriculum.fragment.YoutubeVideoFragment

/**
 * The details pager under a word stress exercise: the tutorial video (in the user's language when
 * there is one), then the look-up pages. Pages without content are left out, so there are at most
 * six.
 */
class ViewPagerAdapter(
    private val activity: Activity,
    fragmentManager: FragmentManager,
    content: SpeakingContent?,
    basePath: String?,
    imagePath: String?,
    imageLink: String?,
    videoPathI18n: String?,
    videoPath: String?,
    lessonId: String?,
    moduleId: String?,
    private val isDetailsPage: Boolean
) : LookUpPagerAdapter(fragmentManager, basePath, imagePath, imageLink, null) {

    /**
     * Only one video page exists. A non-empty i18n path wins; otherwise the default path is used.
     * For example, an empty i18n path and a default path "abc" give "abc".
     */
    private val videoPath: String
    private val isI18nVideo: Boolean

    var youtubeVideoFragment: YoutubeVideoFragment? = null
        private set
    var youtubeVideoI18nFragment: YoutubeVideoFragment? = null
        private set

    init {
        isI18nVideo = !videoPathI18n.isNullOrEmpty()
        this.videoPath = if (isI18nVideo) videoPathI18n!! else videoPath ?: ""
        if (this.videoPath.isNotEmpty()) {
            // Added before addLookUpPages so that it takes index 0. When both video paths are
            // empty there is no video page, and the look-up pages start at 0.
            pages.add(PAGE_VIDEO)
        }

        addLookUpPages(activity, content)
    }

    override fun getItem(position: Int): Fragment {
        return when (pages[position]) {
            PAGE_VIDEO -> {
                val fragment = YoutubeVideoFragment.newInstance(videoPath, !isDetailsPage)
                // Exactly one of the two fields is set, chosen by which path was used.
                // initYouTubePlayer uses whichever one is non-null.
                if (isI18nVideo) youtubeVideoI18nFragment = fragment else youtubeVideoFragment = fragment
                // Position 0 is the page the pager shows first, so its player is requested as soon
                // as the page is built; initPlayer holds that request until the view exists.
                if (position == 0) {
                    fragment.initPlayer()
                }
                fragment
            }
            else -> getLookUpItem(pages[position])
        }
    }

    fun getTextAttr(position: Int): String {
        // A position outside the list gives an empty label instead of throwing.
        if (position !in pages.indices) {
            return ""
        }
        return when (pages[position]) {
            PAGE_VIDEO -> activity.getString(R.string.video_tutorial)
            PAGE_TRANSCRIPT -> activity.getString(R.string.test_ipa)
            PAGE_DESCRIPTION_EN, PAGE_DESCRIPTION_MOTHER_TONGUE -> activity.getString(R.string.test_definition)
            PAGE_ILLUSTRATION -> activity.getString(R.string.test_illustration)
            else -> activity.getString(R.string.test_example)
        }
    }

    /**
     * Starts the video when its page is shown and pauses it on any other page.
     */
    fun initYouTubePlayer(position: Int) {
        // Does nothing before getItem has built the video page, or after clearYoutubeVideoFragment
        // has dropped it.
        val videoFragment = youtubeVideoI18nFragment ?: youtubeVideoFragment ?: return
        if (position in pages.indices && pages[position] == PAGE_VIDEO) {
            videoFragment.initPlayer()
        } else {
            videoFragment.pauseVideo()
        }
    }

    /**
     * Only the players are released and the references dropped; the fragments are left in the
     * fragment manager.
     */
    fun clearYoutubeVideoFragment() {
        youtubeVideoI18nFragment?.releasePlayer()
        youtubeVideoFragment?.releasePlayer()
        youtubeVideoI18nFragment = null
        youtubeVideoFragment = null
    }

    companion object {
        private const val PAGE_VIDEO = "PAGE_VIDEO"
    }
}
