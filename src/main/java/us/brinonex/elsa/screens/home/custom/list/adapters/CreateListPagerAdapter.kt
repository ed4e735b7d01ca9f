/*
 * Supplies a fixed number of create-list pages to a ViewPager and records which page is primary,
 * so the host can read it through currentFragment. Only the current page is resumed, because the
 * adapter uses BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT.
 */
package us.brinonex.elsa.screens.home.custom.list.adapters

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import us.brinonex.elsa.screens.home.custom.list.AddPhrasesFragment
import us.brinonex.elsa.screens.home.custom.list.CreateNameFragment
import us.brinonex.elsa.screens.home.custom.list.SelectCategoryTagFragment

/**
 * Pages of the create-list flow: the list name, its category, then its phrases. The page being
 * shown is kept as currentFragment.
 */
class CreateListPagerAdapter(fragmentManager: FragmentManager, private val pageCount: Int) :
    FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    var currentFragment: Fragment? = null
        private set

    override fun getCount(): Int = pageCount

    /**
     * Every position from 2 up yields AddPhrasesFragment, so a pageCount above 3 repeats that
     * page.
     */
    override fun getItem(position: Int): Fragment = when (position) {
        0 -> CreateNameFragment()
        1 -> SelectCategoryTagFragment()
        else -> AddPhrasesFragment()
    }

    /**
     * The pager calls this when it settles on a primary page; currentFragment is updated before
     * the superclass runs, so it already points at the new page.
     */
    override fun setPrimaryItem(container: ViewGroup, position: Int, item: Any) {
        if (currentFragment !== item) {
            currentFragment = item as? Fragment
        }
        super.setPrimaryItem(container, position, item)
    }
}
