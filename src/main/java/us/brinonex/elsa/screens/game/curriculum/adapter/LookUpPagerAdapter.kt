package us.brinonex.elsa.screens.game.curriculum.adapter

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import us.brinonex.elsa.api.content.server.model.SpeakingContent
import us.brinonex.elsa.screens.game.curriculum.GameV3Interface
import us.brinonex.elsa.screens.game.curriculum.fragment.DefinitionFragment
import us.brinonex.elsa.screens.game.curriculum.fragment.ExampleFragment
import us.brinonex.elsa.screens.game.curriculum.fragment.IPAFragment
import us.brinonex.elsa.screens.game.curriculum.fragment.IllustrationFragment
import us.brinonex.elsa.screens.game.helper.TranslationGenerateHelper

/**
 * The look-up pages that the exercise pagers share: the IPA, the English and mother-tongue
 * meanings, the picture and the example, each only when the exercise has it. pages lists the page
 * keys in order. With a GameV3Interface the pages are shown as on the V3 screens, where long text
 * is cut with a "... More" link.
 */
abstract class LookUpPagerAdapter(
    fragmentManager: FragmentManager,
    val basePath: String?,
    private val imagePath: String?,
    private val imageLink: String?,
    private val gameV3Interface: GameV3Interface?
) : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    val pages: MutableList<String> = ArrayList()
    var transcript: String = ""
        private set
    var desEn: String = ""
        private set
    var desMotherTongue: String = ""
        private set
    var langMotherTongue: String = ""
        private set
    private var example = ""

    protected fun addLookUpPages(activity: Activity, content: SpeakingContent?) {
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

    /**
     * The fragment of a look-up page; any key that is not one of the others is the example.
     */
    protected fun getLookUpItem(page: String): Fragment {
        val isGameV3 = gameV3Interface != null
        return when (page) {
            PAGE_TRANSCRIPT -> IPAFragment.newInstance(transcript, isGameV3, gameV3Interface)
            PAGE_DESCRIPTION_EN -> DefinitionFragment.newInstance(desEn, "en", isGameV3, gameV3Interface)
            PAGE_DESCRIPTION_MOTHER_TONGUE -> DefinitionFragment.newInstance(desMotherTongue, langMotherTongue, isGameV3, gameV3Interface)
            PAGE_ILLUSTRATION -> IllustrationFragment.newInstance((basePath ?: "") + (imagePath ?: ""), imageLink, isGameV3)
            else -> ExampleFragment.newInstance(example, isGameV3, gameV3Interface)
        }
    }

    companion object {
        const val PAGE_TRANSCRIPT = "PAGE_TRANSCRIPT"
        const val PAGE_DESCRIPTION_EN = "PAGE_DESCRIPTION_EN"
        const val PAGE_DESCRIPTION_MOTHER_TONGUE = "PAGE_DESCRIPTION_MOTHER_TONGUE"
        const val PAGE_ILLUSTRATION = "PAGE_ILLUSTRATION"
        const val PAGE_EXAMPLE = "PAGE_EXAMPLE"
    }
}
