/*
 * Hands each click to HomeScreenActivity.onCoachContinueClicked with the Dialog captured at
 * construction and the clicked view, so the handler receives the specific dialog this listener was
 * built for.
 */
package us.brinonex.elsa.screens.home;

import android.app.Dialog;
import android.view.View;

public final class HomeDialogClickListener implements View.OnClickListener {
    private final HomeScreenActivity activity;
    private final Dialog dialog;

    public HomeDialogClickListener(HomeScreenActivity homeScreenActivity,
                                   Dialog dialog) {
        activity = homeScreenActivity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        activity.onCoachContinueClicked(dialog, view);
    }
}
