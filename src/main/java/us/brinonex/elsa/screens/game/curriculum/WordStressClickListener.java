/*
 * Forwards each click to the held WordStressGameScreen's onFavButtonClick, passing along the view
 * that was clicked.
 */
package us.brinonex.elsa.screens.game.curriculum;

import android.view.View;

public final class WordStressClickListener implements View.OnClickListener {
    private final WordStressGameScreen screen;

    public WordStressClickListener(WordStressGameScreen screen) {
        this.screen = screen;
    }

    @Override
    public final void onClick(View it) {
        this.screen.onFavButtonClick(it);
    }
}
