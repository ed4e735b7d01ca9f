/*
 * Forwards every click on its view to HomeScreenActivity.onD0PopupClicked with the clicked view,
 * holding only the activity reference given at construction.
 */
package us.brinonex.elsa.screens.home;

import android.view.View;

public final class HomeActivityActionClickListener implements View.OnClickListener {
    private final HomeScreenActivity activity;

    public HomeActivityActionClickListener(HomeScreenActivity homeScreenActivity) {
        activity = homeScreenActivity;
    }

    @Override
    public final void onClick(View view) {
        activity.onD0PopupClicked(view);
    }
}
