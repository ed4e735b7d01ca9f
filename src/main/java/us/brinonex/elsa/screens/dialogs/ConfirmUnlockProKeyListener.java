/*
 * Dialog key listener that forwards every key event, with the dialog and key code, to the owning
 * popup's onDialogKey and returns that result as its consumed flag.
 */
package us.brinonex.elsa.screens.dialogs;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class ConfirmUnlockProKeyListener implements DialogInterface.OnKeyListener {
    private final PopupConfirmUnlockPro owner;

    public ConfirmUnlockProKeyListener(PopupConfirmUnlockPro owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
        return this.owner.onDialogKey(dialogInterface, i, keyEvent);
    }
}
