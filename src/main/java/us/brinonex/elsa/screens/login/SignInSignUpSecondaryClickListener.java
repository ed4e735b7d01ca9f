/*
 * Click listener that forwards each tap, with the clicked view, to the sign-in/sign-up activity's
 * onSkipClick handler.
 */
package us.brinonex.elsa.screens.login;

import android.view.View;

public final class SignInSignUpSecondaryClickListener implements View.OnClickListener {

    private final SignInSignUpScreenActivity activity;

    public SignInSignUpSecondaryClickListener(SignInSignUpScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.onSkipClick(v);
    }

}
