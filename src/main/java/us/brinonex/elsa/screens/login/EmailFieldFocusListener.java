/*
 * Focus-change listener that forwards every focus gain or loss to the registration activity's
 * validateEmail. It passes the email field given at construction, then the view and its focus
 * state.
 */
package us.brinonex.elsa.screens.login;

import android.view.View;
import android.widget.EditText;

public final class EmailFieldFocusListener implements View.OnFocusChangeListener {

    private final EmailRegistrationScreenActivity activity;
    private final EditText emailField;

    public EmailFieldFocusListener(EmailRegistrationScreenActivity activity, final EditText emailField) {
        this.activity = activity;
        this.emailField = emailField;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        activity.validateEmail(emailField, v, hasFocus);
    }

}
