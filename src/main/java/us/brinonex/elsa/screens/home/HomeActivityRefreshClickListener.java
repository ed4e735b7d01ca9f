/*
 * Forwards every click on its view to HomeScreenActivity.onProgressTabClicked with the clicked
 * view; its only state is the activity passed in.
 */
package us.brinonex.elsa.screens.home;

import android.view.View;

public final class HomeActivityRefreshClickListener implements View.OnClickListener {
    private final HomeScreenActivity activity;

    public HomeActivityRefreshClickListener(HomeScreenActivity homeScreenActivity) {
        activity = homeScreenActivity;
    }

    @Override
    public final void onClick(View view) {
        activity.onProgressTabClicked(view);
    }
}
