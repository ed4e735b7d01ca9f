/*
 * Runnable that shows contentView as a toast above anchorView through the PopUpHandler it holds;
 * speakNowPopup posts it to the UI thread.
 */
package us.brinonex.elsa.screens.game;

import android.view.View;

public final class SpeakNowPopupTask implements Runnable {
    private final PopUpHandler popUpHandler;
    private final View anchorView;
    private final View contentView;

    public SpeakNowPopupTask(PopUpHandler popUpHandler, View anchorView, View contentView) {
        this.popUpHandler = popUpHandler;
        this.anchorView = anchorView;
        this.contentView = contentView;
    }

    @Override
    public final void run() {
        this.popUpHandler.showToastAboveView(this.anchorView, this.contentView);
    }
}
