/*
 * Forwards every click on its view to HomeScreenActivity.onDictionaryTabClicked with the clicked
 * view; its only state is the activity passed in.
 */
package us.brinonex.elsa.screens.home;

import android.view.View;

public final class HomeActivityClickListener implements View.OnClickListener {
    private final HomeScreenActivity activity;

    public HomeActivityClickListener(HomeScreenActivity homeScreenActivity) {
        activity = homeScreenActivity;
    }

    @Override
    public final void onClick(View view) {
        activity.onDictionaryTabClicked(view);
    }
}
