package us.brinonex.elsa.screens.home;

import android.view.View;

/**
 * Forwards each onClick event to the weekly challenge handler of a HomeScreenActivity.
 */
public final class HomeScreenActivityClickListener implements View.OnClickListener {

    private final HomeScreenActivity activity;

    /**
     * No null check here; a null activity fails only on the first click, with
     * NullPointerException.
     */
    public HomeScreenActivityClickListener(HomeScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.onWeeklyChallengeGoClicked(view);
    }
}
