/*
 * Forwards every click on its view to HomeScreenActivity.onCoachTabClicked with the clicked view;
 * its only state is the activity passed in.
 */
package us.brinonex.elsa.screens.home;

import android.view.View;

public final class HomeActivityJoinClickListener implements View.OnClickListener {
    private final HomeScreenActivity activity;

    public HomeActivityJoinClickListener(HomeScreenActivity homeScreenActivity) {
        activity = homeScreenActivity;
    }

    @Override
    public final void onClick(View view) {
        activity.onCoachTabClicked(view);
    }
}
