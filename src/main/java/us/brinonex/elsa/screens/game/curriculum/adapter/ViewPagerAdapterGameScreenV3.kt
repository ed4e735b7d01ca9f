package us.brinonex.elsa.screens.game.curriculum.adapter

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import us.brinonex.elsa.api.content.server.model.SpeakingContent
import us.brinonex.elsa.screens.game.curriculum.GameV3Interface
import us.brinonex.elsa.screens.game.curriculum.fragment.ContinueFragment

/**
 * The look-up pager of the V3 game screens: the continue page (when the user may move on), then
 * the look-up pages. Without content only the continue page can be present.
 */
class ViewPagerAdapterGameScreenV3(
    activity: Activity,
    fragmentManager: FragmentManager,
    content: SpeakingContent?,
    basePath: String?,
    imagePath: String?,
    imageLink: String?,
    lessonId: String?,
    moduleId: String?,
    canContinue: Boolean,
    gameV3Interface: GameV3Interface
) : LookUpPagerAdapter(fragmentManager, basePath, imagePath, imageLink, gameV3Interface) {

    init {
        if (canContinue) {
            pages.add(PAGE_CONTINUE)
        }
        if (content != null) {
            addLookUpPages(activity, content)
        }
    }

    override fun getItem(position: Int): Fragment =
        if (pages[position] == PAGE_CONTINUE) ContinueFragment.newInstance() else getLookUpItem(pages[position])

    companion object {
        const val PAGE_CONTINUE = "PAGE_CONTINUE"
    }
}
