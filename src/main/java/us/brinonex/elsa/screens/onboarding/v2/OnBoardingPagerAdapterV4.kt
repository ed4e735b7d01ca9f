/*
 * The caller supplies the page count, and getItem maps the activity's V4 step constants to new
 * fragments. Only the current page is resumed, because of BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT.
 */
package us.brinonex.elsa.screens.onboarding.v2

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * V4 pages: native language, proficiency level, ten minutes a day.
 */
class OnBoardingPagerAdapterV4(fragmentManager: FragmentManager, private val pageCount: Int) :
    FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int = pageCount

    /**
     * Any position other than the two named constants, including one past the expected range,
     * gives the ten-minute page.
     */
    override fun getItem(position: Int): Fragment = when (position) {
        ElsaOnBoardingV2BaseScreenActivity.STEP_NATIVE_LANGUAGE_V4 -> SelectNativeLanguageFragment()
        ElsaOnBoardingV2BaseScreenActivity.PROFICIENCY_LEVEL_SCREEN_V4 -> ProficiencyLevelFragment()
        else -> JustTenMinuteADayFragment()
    }
}
