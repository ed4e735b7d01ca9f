package us.brinonex.elsa.screens.home;

import android.view.View;

/**
 * Forwards each onClick event to the explore tab handler of a HomeScreenActivity.
 */
public final class HomeScreenExploreTabClickListener implements View.OnClickListener {

    private final HomeScreenActivity activity;

    /**
     * A null activity is accepted here and fails only when a click arrives, with
     * NullPointerException.
     */
    public HomeScreenExploreTabClickListener(HomeScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.onExploreTabClicked(view);
    }
}
