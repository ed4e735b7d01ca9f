package us.brinonex.elsa.screens.game.curriculum.adapter

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import us.brinonex.elsa.api.content.server.model.SpeakingContent
import us.brinonex.elsa.screens.game.curriculum.GameV3Interface
import us.brinonex.elsa.screens.game.curriculum.fragment.ContinueFragment
import us.brinonex.elsa.screens.game.curriculum.fragment.DefinitionFragment
import us.brinonex.elsa.screens.game.curriculum.fragment.ExampleFragment
import us.brinonex.elsa.screens.game.curriculum.fragment.IPAFragment
import us.brinonex.elsa.screens.game.curriculum.fragment.IllustrationFragment
import us.brinonex.elsa.screens.game.helper.TranslationGenerateHelper

/**
 * The look-up pager of the V3 game screens. pages lists the page keys in order: the continue page
 * (when the user may move on), then the IPA, the English and mother-tongue meanings, the picture
 * and the example, each only when the exercise has it. Without content only the continue page
 * can be present.
 */
class ViewPagerAdapterGameScreenV3(
    activity: Activity,
    fragmentManager: FragmentManager,
    private val content: SpeakingContent?,
    val basePath: String?,
    private val imagePath: String?,
    private val imageLink: String?,
    lessonId: String?,
    moduleId: String?,
    canContinue: Boolean,
    private val gameV3Interface: GameV3Interface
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

    init {
        if (canContinue) {
            pages.add(PAGE_CONTINUE)
        }
        if (content != null) {
            val translation = TranslationGenerateHelper(activity, null, content, null).generateTranslationObject()
            transcript = content.transcription ?: ""
            desEn = translation.desEn ?: ""
            desMotherTongue = translation.desMotherTongue ?: ""
            langMotherTongue = translation.langMotherTongue ?: ""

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
            if (!content.example.isNullOrEmpty()) {
                pages.add(PAGE_EXAMPLE)
            }
        }
    }

    override fun getCount(): Int = pages.size

    override fun getItem(position: Int): Fragment {
        return when (pages[position]) {
            PAGE_TRANSCRIPT -> IPAFragment.newInstance(transcript, true, gameV3Interface)
            PAGE_DESCRIPTION_EN -> DefinitionFragment.newInstance(desEn, "en", true, gameV3Interface)
            PAGE_DESCRIPTION_MOTHER_TONGUE -> DefinitionFragment.newInstance(desMotherTongue, langMotherTongue, true, gameV3Interface)
            PAGE_ILLUSTRATION -> IllustrationFragment.newInstance((basePath ?: "") + (imagePath ?: ""), imageLink, true)
            PAGE_EXAMPLE -> ExampleFragment.newInstance(content?.example, true, gameV3Interface)
            else -> ContinueFragment.newInstance()
        }
    }

    companion object {
        const val PAGE_CONTINUE = "PAGE_CONTINUE"
        const val PAGE_TRANSCRIPT = "PAGE_TRANSCRIPT"
        const val PAGE_DESCRIPTION_EN = "PAGE_DESCRIPTION_EN"
        const val PAGE_ILLUSTRATION = "PAGE_ILLUSTRATION"
        const val PAGE_EXAMPLE = "PAGE_EXAMPLE"
        const val PAGE_DESCRIPTION_MOTHER_TONGUE = "PAGE_DESCRIPTION_MOTHER_TONGUE"
    }
}
