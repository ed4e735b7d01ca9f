/*
 * Click listener that calls the sign-in/sign-up activity's onForgotPasswordClick, passing the text
 * view chosen at construction first and the clicked view second.
 */
package us.brinonex.elsa.screens.login;

import android.view.View;
import android.widget.TextView;

public final class SignInSignUpTextClickListener implements View.OnClickListener {

    private final SignInSignUpScreenActivity activity;
    private final TextView textView;

    public SignInSignUpTextClickListener(SignInSignUpScreenActivity activity, final TextView textView) {
        this.activity = activity;
        this.textView = textView;
    }


    @Override
    public final void onClick(View v) {
        activity.onForgotPasswordClick(textView, v);
    }

}
