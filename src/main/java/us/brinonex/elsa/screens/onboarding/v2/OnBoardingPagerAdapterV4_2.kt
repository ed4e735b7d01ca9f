/*
 * Holds the V4_2 pager adapter together with two of its question pages. Both question fragments
 * inflate the same question layout, set their own question text, and fill the list from an enum's
 * string ids. A tap stores the answer in the global Preference and then calls showNextPage on the
 * host activity. If the preferences are missing, nothing is stored but the page still advances.
 */
package us.brinonex.elsa.screens.onboarding.v2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import us.brinonex.elsa.R
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.screens.onboarding.LearningPurpose

/**
 * V4_2 pages: introduction, why English, native language, proficiency level, practice goal, ten
 * minutes a day.
 */
class OnBoardingPagerAdapterV4_2(fragmentManager: FragmentManager, private val pageCount: Int) :
    FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * The caller supplies the page count; the mapping in getItem does not enforce it.
     */
    override fun getCount(): Int = pageCount

    /**
     * Each call creates a new fragment; FragmentPagerAdapter only calls getItem for a page that is
     * not already in the fragment manager. Unmatched positions fall back to the ten-minute page.
     */
    override fun getItem(position: Int): Fragment = when (position) {
        ElsaOnBoardingV2BaseScreenActivity.INTRODUCTION_SCREEN_POSITION -> ElsaIntroductionFragmentV4_2()
        ElsaOnBoardingV2BaseScreenActivity.WHY_ENGLISH_SCREEN_POSITION -> WhyEnglishFragment()
        ElsaOnBoardingV2BaseScreenActivity.NATIVE_LANGUAGE_SCREEN_POSITION -> SelectNativeLanguageFragment()
        ElsaOnBoardingV2BaseScreenActivity.PROFICIENCY_LEVEL_SCREEN_POSITION -> ProficiencyLevelFragment()
        ElsaOnBoardingV2BaseScreenActivity.PRACTICE_GOAL_SCREEN_POSITION -> PracticeGoalFragment()
        else -> JustTenMinuteADayFragment()
    }
}

/**
 * "Why are you learning English?" page: the chosen purpose is stored, then the next page shows.
 */
class WhyEnglishFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_onboarding_question, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The layout is shared with the proficiency page, so the question text is set here.
        view.findViewById<android.widget.TextView>(R.id.tv_question).setText(R.string.why_are_you_learning_english)
        // The values() order fixes both the row order and the index used on a tap, so the two stay
        // in step.
        val purposes = LearningPurpose.values()
        val listView = view.findViewById<ListView>(R.id.lv_answers)
        listView.adapter = ArrayAdapter(requireContext(), R.layout.onboarding_answer_item, R.id.tv_answer,
            purposes.map { getString(it.stringId) })
        listView.setOnItemClickListener { _, _, position, _ ->
            GlobalContext.get<Preference>(GlobalContext.PREFS)?.learningPurpose = purposes[position].value
            (activity as? ElsaOnBoardingV2BaseScreenActivity)?.showNextPage()
        }
    }
}

/**
 * Self-declared proficiency page: the chosen level is stored, then the next page shows.
 */
class ProficiencyLevelFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_onboarding_question, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<android.widget.TextView>(R.id.tv_question).setText(R.string.how_good_is_your_english)
        // Rows follow declaration order, so positions 0, 1 and 2 give levels 1, 2 and 3; tapping
        // the second row stores INTERMEDIATE's level 2.
        val levels = Proficiency.values()
        val listView = view.findViewById<ListView>(R.id.lv_answers)
        listView.adapter = ArrayAdapter(requireContext(), R.layout.onboarding_answer_item, R.id.tv_answer,
            levels.map { getString(it.stringId) })
        listView.setOnItemClickListener { _, _, position, _ ->
            val prefs = GlobalContext.get<Preference>(GlobalContext.PREFS)
            val level = levels[position].level
            // The level is stored twice: once as the self-declared level and once inside the
            // onboarding user status.
            prefs?.setSelfDeclaredProficiencyLevel(level)
            // The status is read, updated and assigned back to the preferences. When no status
            // exists, this step is skipped.
            prefs?.onBoardingUserStatus?.let { status ->
                status.setProficiency(level)
                prefs.onBoardingUserStatus = status
            }
            (activity as? ElsaOnBoardingV2BaseScreenActivity)?.showNextPage()
        }
    }
}
