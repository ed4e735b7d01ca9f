/*
 * Lets the user pick a daily practice commitment from up to three coach goals, then saves it and
 * moves onboarding forward. View setup fills one slot for each goal that DailyGoalHelper returns.
 * Clicking a slot stores that goal's minutes in selectedCommitment, highlights the slot, resets
 * the other two slots and enables continue. The saved preference then preselects a matching slot.
 * Continue records an analytics event, writes the commitment back to preferences and asks the host
 * activity to hide its progress bar and back arrow and show the next page.
 */
package us.brinonex.elsa.screens.onboarding.v2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsEvent
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.screens.helper.DailyGoalHelper
import us.brinonex.elsa.screens.onboarding.OnBoardingHandler

class PracticeGoalFragment : Fragment() {

    /**
     * Holds the minutes of the chosen goal, not a slot index. While it is null, continue ignores
     * clicks.
     */
    private var selectedCommitment: Int? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_practice_goal_v4_2, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val firstGoalItem: View = view.findViewById(R.id.first_goal_item)
        val firstGoalName: TextView = view.findViewById(R.id.first_goal_name)
        val firstGoalTime: TextView = view.findViewById(R.id.first_goal_time)
        val secondGoalItem: View = view.findViewById(R.id.second_goal_item)
        val secondGoalName: TextView = view.findViewById(R.id.second_goal_name)
        val secondGoalTime: TextView = view.findViewById(R.id.second_goal_time)
        val thirdGoalItem: View = view.findViewById(R.id.third_goal_item)
        val thirdGoalName: TextView = view.findViewById(R.id.third_goal_name)
        val thirdGoalTime: TextView = view.findViewById(R.id.third_goal_time)
        val continueButton: TextView = view.findViewById(R.id.continue_button)

        val coachDailyGoalModel = DailyGoalHelper().getCoachDailyGoalModel()
        // A slot is filled only when its goal exists. A null or empty list leaves all three slots
        // as the layout defines them, and a list of two goals fills only the first two slots.
        if (coachDailyGoalModel != null && coachDailyGoalModel.isNotEmpty()) {
            val firstGoal = coachDailyGoalModel[0]
            firstGoalItem.visibility = View.VISIBLE
            firstGoalName.text = getString(DailyGoalHelper.getGoalNameId(firstGoal.type))
            firstGoalTime.text = getString(R.string.minutes_day, firstGoal.learningCommitment.toString())
            firstGoalItem.setOnClickListener {
                selectedCommitment = firstGoal.learningCommitment
                firstGoalItem.setBackgroundResource(R.drawable.ftue_goal_selected_bg)
                setDefaultBackground(secondGoalItem)
                setDefaultBackground(thirdGoalItem)
                continueButton.isEnabled = true
            }
        }

        // The size check keeps get(1) from throwing on a one-item list; the same check guards
        // index 2 below.
        if ((coachDailyGoalModel?.size ?: 0) > 1) {
            coachDailyGoalModel?.get(1)?.let { secondGoal ->
                secondGoalItem.visibility =View.VISIBLE
                secondGoalName.text = getString(DailyGoalHelper.getGoalNameId(secondGoal.type))
                secondGoalTime.text = getString(R.string.minutes_day, secondGoal.learningCommitment.toString())
                secondGoalItem.setOnClickListener {
                    selectedCommitment = secondGoal.learningCommitment
                    secondGoalItem.setBackgroundResource(R.drawable.ftue_goal_selected_bg)
                    setDefaultBackground(firstGoalItem)
                    setDefaultBackground(thirdGoalItem)
                    continueButton.isEnabled = true
                }
            }
        }

        if ((coachDailyGoalModel?.size ?: 0) > 2) {
            coachDailyGoalModel?.get(2)?.let { thirdGoal ->
                thirdGoalItem.visibility =View.VISIBLE
                thirdGoalName.text = getString(DailyGoalHelper.getGoalNameId(thirdGoal.type))
                thirdGoalTime.text = getString(R.string.minutes_day, thirdGoal.learningCommitment.toString())
                thirdGoalItem.setOnClickListener {
                    selectedCommitment = thirdGoal.learningCommitment
                    thirdGoalItem.setBackgroundResource(R.drawable.ftue_goal_selected_bg)
                    setDefaultBackground(secondGoalItem)
                    setDefaultBackground(firstGoalItem)
                    continueButton.isEnabled = true
                }
            }
        }

        val prefs = GlobalContext.get<Preference>(GlobalContext.PREFS)
        // This runs before any click can happen, so the saved value becomes the starting
        // selection. A missing Preference makes it null.
        selectedCommitment = prefs?.learningCommitment

        // Highlighting picks the shown slot whose coach goal has the saved minutes value.
        // Any other saved value disables continue. Null leaves the button
        // as the layout set it.
        when(selectedCommitment) {
            null -> {}
            // Branches are tested in order with equals, so if two goals share the same minutes,
            // only the earlier slot is highlighted. A missing goal yields null, which cannot match
            // here because null was taken above. Preselection leaves the continue button's enabled
            // state as the layout set it.
            coachDailyGoalModel?.getOrNull(0)?.learningCommitment -> firstGoalItem.setBackgroundResource(R.drawable.ftue_goal_selected_bg)
            coachDailyGoalModel?.getOrNull(1)?.learningCommitment -> secondGoalItem.setBackgroundResource(R.drawable.ftue_goal_selected_bg)
            coachDailyGoalModel?.getOrNull(2)?.learningCommitment -> thirdGoalItem.setBackgroundResource(R.drawable.ftue_goal_selected_bg)
            else -> continueButton.isEnabled = false
        }

        // The analytics event is recorded before the host check, so it is logged under any host
        // activity. Saving and navigation happen only under ElsaOnBoardingV2BaseScreenActivity.
        continueButton.setOnClickListener {
            if (selectedCommitment == null) return@setOnClickListener

            recordLearningGoal(selectedCommitment)
            if (activity is ElsaOnBoardingV2BaseScreenActivity) {
                // selectedCommitment is a mutable property, so it is not smart-cast after the
                // earlier null check, which is why the -1 fallback is written here.
                prefs?.learningCommitment = selectedCommitment ?: -1
                (activity as ElsaOnBoardingV2BaseScreenActivity).hideProgressBarAndBackArrow()
                (activity as ElsaOnBoardingV2BaseScreenActivity).showNextPage()
            }
        }

    }

    /**
     * Sends ONBOARDING_QUESTION_ANSWERED with the chosen minutes as the answer, for example
     * Answer=10, alongside the fixed question, the screen id and the current onboarding version. A
     * null commitment or a missing tracker sends nothing.
     */
    private fun recordLearningGoal(commitment: Int?) {
        commitment?.let {
            val tracker = GlobalContext.get<AnalyticsTracker>(GlobalContext.ANALYTICS_TRACKER)
            val eventParam = HashMap<String, Any>()
            eventParam["Question"] = "Learning Goal"
            eventParam["Answer"] = it
            eventParam["Screen Id"] = "practicegoal"
            eventParam["Onboarding Version"] = OnBoardingHandler.getOnBoardingVersion()

            tracker?.recordEventWithParams(AnalyticsEvent.ONBOARDING_QUESTION_ANSWERED, eventParam)
        }
    }

    /**
     * Gives a slot the unselected background, so that only the clicked slot keeps the highlight.
     */
    private fun setDefaultBackground(view: View) {
      view.setBackgroundResource(R.drawable.ftue_why_english_list_bg)
    }

}
