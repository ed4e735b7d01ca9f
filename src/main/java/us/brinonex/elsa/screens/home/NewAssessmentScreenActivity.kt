/*
 * Hosts the assessment score screen: on creation it inflates its layout, places a
 * NewAssessmentTestScoreUI fragment into the rl_container view, and makes the back arrow act like
 * the system back action.
 */
package us.brinonex.elsa.screens.home

import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import us.brinonex.elsa.R
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.home.fragment.progress.NewAssessmentTestScoreUI
import us.brinonex.elsa.screens.utils.addFragment

class NewAssessmentScreenActivity : ScreenBase() {

    private var backButton: ImageView? = null

    override fun getScreenIdentifier(): String {
        return "Assessment Screen"
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_assessment_screen)

        val container = findViewById<RelativeLayout>(R.id.rl_container)
        // The view is kept nullable, and the safe call below means a layout without iv_back just
        // leaves back navigation to the system button.
        backButton = findViewById(R.id.iv_back)

        // Load the assessment test score page.
        val newAssessmentTestScoreUI = NewAssessmentTestScoreUI()
        addFragment(newAssessmentTestScoreUI, supportFragmentManager, R.id.rl_container)

        backButton?.setOnClickListener {
            onBackPressed()
        }
    }
}
