/*
 * Yes/no handler for a download prompt: yes calls the owner's downloadLesson again with every
 * value held by the given DownloadCompleteListener; no does nothing.
 */
package us.brinonex.elsa.screens.dialogs;

import us.brinonex.elsa.utils.AlertUtils;

class DownloadConfirmCallback implements AlertUtils.YesNoCallBack {
    final DownloadCompleteListener listener;

    DownloadConfirmCallback(DownloadCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    public void onYesButtonPress() {
        this.listener.owner.downloadLesson(this.listener.lesson, this.listener.themeId, this.listener.list, this.listener.path, this.listener.dialog);
    }

    @Override
    public void onNoButtonPress() {

    }
}
