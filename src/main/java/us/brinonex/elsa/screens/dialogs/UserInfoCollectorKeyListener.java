/*
 * Dialog key listener that delegates each key event to the static
 * UserInfoCollectorPopupHandler.handleBackKey, passing along the completion listener captured at
 * construction; the handler's boolean decides whether the key is consumed.
 */
package us.brinonex.elsa.screens.dialogs;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class UserInfoCollectorKeyListener implements DialogInterface.OnKeyListener {
    private final UserInfoCollectorPopupHandler.UserInfoCollectionCompleteListener completeListener;

    public UserInfoCollectorKeyListener(UserInfoCollectorPopupHandler.UserInfoCollectionCompleteListener completeListener) {
        this.completeListener = completeListener;
    }

    @Override
    public final boolean onKey(DialogInterface di, int keyCode, KeyEvent event) {
        return UserInfoCollectorPopupHandler.handleBackKey(this.completeListener, di, keyCode, event);
    }
}
