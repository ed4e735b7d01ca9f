package us.brinonex.elsa.screens.home;

import android.view.View;

/**
 * Forwards each onClick event to the profile tab handler of a HomeScreenActivity.
 */
public final class HomeScreenProfileTabClickListener implements View.OnClickListener {

    private final HomeScreenActivity activity;

    /**
     * A null activity is not rejected here; the NullPointerException appears only once a click
     * arrives.
     */
    public HomeScreenProfileTabClickListener(HomeScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.onProfileTabClicked(view);
    }
}
