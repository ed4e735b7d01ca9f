/*
 * Sends each click to DictionaryScreen.onSuggestionClicked with the string captured at
 * construction and the clicked view; that string is fixed for the life of the listener instance.
 */
package us.brinonex.elsa.screens.home;

import android.view.View;

public final class HomePlanetClickListener implements View.OnClickListener {
    private final DictionaryScreen screen;
    private final String planetName;

    public HomePlanetClickListener(DictionaryScreen screen,
                                   String planetName) {
        this.screen = screen;
        this.planetName = planetName;
    }

    @Override
    public final void onClick(View view) {
        screen.onSuggestionClicked(planetName, view);
    }
}
