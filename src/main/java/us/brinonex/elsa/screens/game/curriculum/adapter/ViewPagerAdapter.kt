package us.brinonex.elsa.screens.game.curriculum.adapter

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import us.brinonex.elsa.R
import us.brinonex.elsa.api.content.server.model.SpeakingContent
import us.brinonex.elsa.screens.game.curriculum.fragment.DefinitionFragment
import us.brinonex.elsa.screens.game.curriculum.fragment.ExampleFragment
import us.brinonex.elsa.screens.game.curriculum.fragment.IPAFragment
import us.brinonex.elsa.screens.game.curriculum.fragment.IllustrationFragment
import us.brinonex.elsa.screens.game.curriculum.fragment.YoutubeVideoFragment
import us.brinonex.elsa.screens.game.helper.TranslationGenerateHelper

/**
 * The details pager under a word stress exercise: the tutorial video (in the user's language when
 * there is one), the IPA, the English and mother-tongue meanings, the picture and the example.
 * Pages without content are left out, so there are at most six.
 */
class ViewPagerAdapter(
    private val activity: Activity,
    fragmentManager: FragmentManager,
    private val content: SpeakingContent?,
    private val basePath: String?,
    private val imagePath: String?,
    private val imageLink: String?,
    videoPathI18n: String?,
    videoPath: String?,
    lessonId: String?,
    moduleId: String?,
    private val isDetailsPage: Boolean
) : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val pages = ArrayList<String>()
    private val videoPath: String
    private val isI18nVideo: Boolean
    private var transcript = ""
    private var desEn = ""
    private var desMotherTongue = ""
    private var langMotherTongue = ""
    private var example = ""

    var youtubeVideoFragment: YoutubeVideoFragment? = null
        private set
    var youtubeVideoI18nFragment: YoutubeVideoFragment? = null
        private set

    init {
        isI18nVideo = !videoPathI18n.isNullOrEmpty()
        this.videoPath = if (isI18nVideo) videoPathI18n!! else videoPath ?: ""
        if (this.videoPath.isNotEmpty()) {
            pages.add(PAGE_VIDEO)
        }

        if (content != null) {
            val translation = TranslationGenerateHelper(activity, null, content, null).generateTranslationObject()
            transcript = content.transcription ?: ""
            desEn = translation.desEn ?: ""
            desMotherTongue = translation.desMotherTongue ?: ""
            langMotherTongue = translation.langMotherTongue ?: ""
            example = content.example ?: ""
        }

        if (transcript.isNotEmpty()) {
            pages.add(PAGE_TRANSCRIPT)
        }
        if (desEn.isNotEmpty()) {
            pages.add(PAGE_DESCRIPTION_EN)
        }
        if (desMotherTongue.isNotEmpty()) {
            pages.add(PAGE_DESCRIPTION_MOTHER_TONGUE)
        }
        if (!imagePath.isNullOrEmpty() || !imageLink.isNullOrEmpty()) {
            pages.add(PAGE_ILLUSTRATION)
        }
        if (example.isNotEmpty()) {
            pages.add(PAGE_EXAMPLE)
        }
    }

    override fun getCount(): Int = pages.size

    override fun getItem(position: Int): Fragment {
        return when (pages[position]) {
            PAGE_VIDEO -> {
                val fragment = YoutubeVideoFragment.newInstance(videoPath, !isDetailsPage)
                if (isI18nVideo) youtubeVideoI18nFragment = fragment else youtubeVideoFragment = fragment
                if (position == 0) {
                    fragment.initPlayer()
                }
                fragment
            }
            PAGE_TRANSCRIPT -> IPAFragment.newInstance(transcript)
            PAGE_DESCRIPTION_EN -> DefinitionFragment.newInstance(desEn, "en")
            PAGE_DESCRIPTION_MOTHER_TONGUE -> DefinitionFragment.newInstance(desMotherTongue, langMotherTongue)
            PAGE_ILLUSTRATION -> IllustrationFragment.newInstance((basePath ?: "") + (imagePath ?: ""), imageLink, false)
            else -> ExampleFragment.newInstance(example)
        }
    }

    fun getTextAttr(position: Int): String {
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
        val videoFragment = youtubeVideoI18nFragment ?: youtubeVideoFragment ?: return
        if (position in pages.indices && pages[position] == PAGE_VIDEO) {
            videoFragment.initPlayer()
        } else {
            videoFragment.pauseVideo()
        }
    }

    fun clearYoutubeVideoFragment() {
        youtubeVideoI18nFragment?.releasePlayer()
        youtubeVideoFragment?.releasePlayer()
        youtubeVideoI18nFragment = null
        youtubeVideoFragment = null
    }

    companion object {
        private const val PAGE_VIDEO = "PAGE_VIDEO"
        private const val PAGE_TRANSCRIPT = "PAGE_TRANSCRIPT"
        private const val PAGE_DESCRIPTION_EN = "PAGE_DESCRIPTION_EN"
        private const val PAGE_DESCRIPTION_MOTHER_TONGUE = "PAGE_DESCRIPTION_MOTHER_TONGUE"
        private const val PAGE_ILLUSTRATION = "PAGE_ILLUSTRATION"
        private const val PAGE_EXAMPLE = "PAGE_EXAMPLE"
    }
}
