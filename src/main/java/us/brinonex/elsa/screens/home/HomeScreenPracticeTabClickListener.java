package us.brinonex.elsa.screens.home;

import android.view.View;

/**
 * Forwards each onClick event to the practice tab handler of a HomeScreenActivity.
 */
public final class HomeScreenPracticeTabClickListener implements View.OnClickListener {

    private final HomeScreenActivity activity;

    /**
     * The strong reference keeps this activity reachable for as long as any view holds this
     * listener.
     */
    public HomeScreenPracticeTabClickListener(HomeScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.onPracticeTabClicked(view);
    }
}
