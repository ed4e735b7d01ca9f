/*
 * Hands each click to HomeScreenActivity.onWeeklyChallengeHudClicked with the EventHud captured at
 * construction and the clicked view, so the handler receives the exact EventHud this listener was
 * built with.
 */
package us.brinonex.elsa.screens.home;

import android.view.View;

import us.brinonex.elsa.firebase.model.EventHud;

public final class HomeEventHudClickListener implements View.OnClickListener {
    private final HomeScreenActivity activity;
    private final EventHud eventHud;

    public HomeEventHudClickListener(HomeScreenActivity homeScreenActivity,
                                     EventHud hud) {
        activity = homeScreenActivity;
        eventHud = hud;
    }

    @Override
    public final void onClick(View view) {
        activity.onWeeklyChallengeHudClicked(eventHud, view);
    }
}
