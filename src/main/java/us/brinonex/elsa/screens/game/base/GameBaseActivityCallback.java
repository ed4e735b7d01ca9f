package us.brinonex.elsa.screens.game.base;

/**
 * Called when a game screen's intro or outro audio has finished.
 */
public interface GameBaseActivityCallback {

    void onFinished();
}
