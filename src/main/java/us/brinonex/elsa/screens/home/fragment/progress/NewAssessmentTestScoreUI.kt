package us.brinonex.elsa.screens.home.fragment.progress

import us.brinonex.elsa.R

/**
 * The assessment tab in the triangle design; also the page of NewAssessmentScreenActivity.
 */
class NewAssessmentTestScoreUI : AssessmentFragment() {
    override val layoutId: Int
        get() = R.layout.fragment_new_assessment_test_score
}
