package us.brinonex.elsa.utils;

import android.app.Activity;
import android.content.DialogInterface;

import us.brinonex.elsa.api.user.server.model.receive.LoginResult;

public final class LoginDialogClickListener implements DialogInterface.OnClickListener {

    private final LoginResult loginResult;
    private final String title;
    private final String message;
    private final Activity activity;

    public LoginDialogClickListener(LoginResult loginResult, String title, String message, Activity activity) {
        this.loginResult = loginResult;
        this.title = title;
        this.message = message;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Passes the stored login result, title, message and activity, plus the clicked dialog and
        // button index, unchanged to AlertUtils.onInformDialogClick; this listener holds no logic itself.
        AlertUtils.onInformDialogClick(this.loginResult, this.title, this.message, this.activity, dialogInterface, which);
    }
}
