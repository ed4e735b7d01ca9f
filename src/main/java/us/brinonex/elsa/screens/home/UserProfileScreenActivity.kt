/*
 * Shows the user profile in its own activity. onCreate inflates the layout, passes the profile
 * view and the analytics tracker to a UserProfileScreen, initializes it and shows a back button
 * that finishes the activity. When the edit-profile request comes back OK, onActivityResult asks
 * that same UserProfileScreen to refresh.
 */
package us.brinonex.elsa.screens.home

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.screens.base.ScreenBase

class UserProfileScreenActivity : ScreenBase() {

    /**
     * Set in onCreate; null before that, so the safe call below skips the refresh.
     */
    private var userProfileScreen: UserProfileScreen? = null

    override fun getScreenIdentifier(): String {
        return "Elsa User Profile Screen"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Refreshes only for the edit-profile request code with RESULT_OK; cancelled or unrelated
        // results leave the screen unchanged.
        if (requestCode == UserProfileScreen.EDIT_PROFILE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            userProfileScreen?.updateScreen()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_user_profile_screen)
        val screen = findViewById<View>(R.id.profile_screen)

        // Removes all padding from the profile container.
        findViewById<RelativeLayout>(R.id.profile_screen_layout).setPadding(0, 0, 0, 0)

        val tracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) as AnalyticsTracker?
        userProfileScreen = UserProfileScreen(this, screen, tracker)
        userProfileScreen?.initViews()

        val backButton = findViewById<ImageView>(R.id.back_button)
        // The back button is made visible explicitly here.
        backButton.visibility = View.VISIBLE

        backButton.setOnClickListener {
            finish()
        }
    }
}
