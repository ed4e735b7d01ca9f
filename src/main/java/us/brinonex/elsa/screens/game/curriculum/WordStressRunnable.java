/*
 * Wraps the word stress screen's showAudioLoadingDialog call in a Runnable, so each run shows that
 * dialog.
 */
package us.brinonex.elsa.screens.game.curriculum;

public final class WordStressRunnable implements Runnable {
    private final WordStressGameScreen screen;

    public WordStressRunnable(WordStressGameScreen screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        this.screen.showAudioLoadingDialog();
    }
}
